package uk.co.elririx.smartforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.model.PhotoMetaData;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormPhotoValidation;
import uk.co.elririx.smartforms.repository.SmartFormDefaultFileSystemRepository;
import uk.co.elririx.smartforms.repository.SmartFormRetentionCoordinator;
import uk.co.elririx.smartforms.utils.DefaultDebugLog;

// The rules a submitted form rests on: each question's validation, and the answers a form retains for the next one.
@RunWith(RobolectricTestRunner.class)
public class SmartFormRulesTest {
	private static final String FORM_JSON = "{'Reference':'8bb69aa0-0316-4dac-a71a-e7cc2992a1f7','Name':'Joint record','EnableValidation':true,'Questions':["
			+ "{'Reference':'c203553c-178a-4184-86bf-bbe14a4b96d2','Name':'Site reference','Validation':'[^\\n]+','Type':1,'SecondsRetention':3600},"
			+ "{'Reference':'776ea112-84cd-478d-b9b6-eb721c3408ec','Name':'Ambient temperature','Validation':'^[0-9]*$','Type':1},"
			+ "{'Reference':'037d5610-a7d6-4f72-b3f0-981546e5a3f5','Name':'Weather','Validation':'required','Type':2,'Options':[{'Id':1,'Name':'Dry'}]},"
			+ "{'Reference':'7f92a3b4-80d1-43c4-8f76-c08192a3b4c7','Name':'Joint photos','Validation':'{\"minimumPhotos\":1,\"maximumPhotos\":2}','Type':4}]}";

	private final Context context = RuntimeEnvironment.getApplication();
	private final SmartForm form = new Gson().fromJson(FORM_JSON, SmartForm.class);
	private final SmartFormPresenter presenter = new SmartFormPresenter(null, "yyyy-MM-dd", null, null, new DefaultDebugLog());

	@Test
	public void eachQuestionsValidationRefusesItsWrongAnswers() {
		SmartFormAnswers answers = answers("", "12a", (long) Integer.MAX_VALUE, 0);
		List<String> errors = answers.validateAnswers(form, presenter);
		assertEquals(Arrays.asList("Invalid: Site reference", "Invalid: Ambient temperature", "Select an item from Weather",
				"At least 1 photos are required for Joint photos"), errors);

		assertEquals(Arrays.asList("Maximum photos is 2"), answers("SITE-1", "12", 1L, 3).validateAnswers(form, presenter));
		assertEquals(0, answers("SITE-1", "", 1L, 2).validateAnswers(form, presenter).size());

		form.EnableValidation = false;
		assertEquals(0, answers.validateAnswers(form, presenter).size());
	}

	@Test
	public void photoLimitsAreReadFromJsonOrABareMinimum() {
		SmartFormPhotoValidation json = SmartFormPhotoValidation.getValidation("{\"maximumPhotos\":6}");
		SmartFormPhotoValidation bare = SmartFormPhotoValidation.getValidation("3");
		SmartFormPhotoValidation unreadable = SmartFormPhotoValidation.getValidation("three");
		assertEquals(Arrays.asList(0, 6, 3, 7, 0, 4), Arrays.asList(json.getMinimumPhotos(), json.getMaximumPhotos(),
				bare.getMinimumPhotos(), bare.getMaximumPhotos(), unreadable.getMinimumPhotos(), unreadable.getMaximumPhotos()));
	}

	// Only questions with a retention keep their answer for the next form, until it expires; Clear drops them.
	@Test
	public void retainedAnswersReachTheNextFormUntilTheyExpire() {
		SmartFormRetentionCoordinator submitted = coordinator();
		submitted.loadContainerForNewInstance(form);
		submitted.saveAnswers(form, answers("SITE-1", "12", 1L, 0));

		SmartFormRetentionContainer next = coordinator().loadContainerForNewInstance(form);
		assertEquals("SITE-1", next.getRetainedValueForQuestion(form.Questions[0]).Value);
		assertNull(next.getRetainedValueForQuestion(form.Questions[1]));

		next.Values[0].ValidTo = new Date(System.currentTimeMillis() - 1000);
		assertNull(next.getRetainedValueForQuestion(form.Questions[0]));
		next.removeExpiredValues();
		assertEquals(0, next.Values.length);

		coordinator().clearSmartFormTapped(form);
		assertNull(coordinator().loadContainerForNewInstance(form).Values);
	}

	private SmartFormRetentionCoordinator coordinator() {
		SmartFormDefaultFileSystemRepository repository = new SmartFormDefaultFileSystemRepository(context, context.getFilesDir(), "smartform",
				new DefaultDebugLog(), null, "com.dalrelor.bdi");
		return new SmartFormRetentionCoordinator(context, repository, new DefaultDebugLog());
	}

	private SmartFormAnswers answers(String site, String temperature, long weather, int photos) {
		SmartFormAnswers answers = new SmartFormAnswers(context.getResources(), new DefaultDebugLog());
		answers.addAnswerToHash(form.Questions[0], site);
		answers.addAnswerToHash(form.Questions[1], temperature);
		answers.addAnswerToHash(form.Questions[2], weather);
		for (int i = 0; i < photos; i++) {
			PhotoMetaData photo = new PhotoMetaData();
			photo.reference = UUID.randomUUID();
			answers.addPhotoMetaData(form.Questions[3], photo);
		}
		return answers;
	}
}
