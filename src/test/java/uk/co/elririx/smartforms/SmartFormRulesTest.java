/*
 * Parses one four-question form from JSON and checks SmartFormAnswers validation against it,
 * SmartFormPhotoValidation's limits, retained answers stored through
 * SmartFormRetentionCoordinator, and the editable drop-down repository. It then builds the
 * DynamicViewBuilder views on a FragmentActivity. answers() fills a SmartFormAnswers for the same
 * four questions, and coordinator() makes a new coordinator over the app's files dir, so separate
 * coordinators read what an earlier one stored.
 */
package uk.co.elririx.smartforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixrerix.widget.MultiSpinner;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.dynamicviewbuilder.DynamicViewBuilder;
import uk.co.elririx.dynamicviewbuilder.adapters.GalleryPhotoAdapter;
import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;
import uk.co.elririx.dynamicviewbuilder.views.DateTimePicker;
import uk.co.elririx.dynamicviewbuilder.views.DropDown;
import uk.co.elririx.dynamicviewbuilder.views.Input;
import uk.co.elririx.dynamicviewbuilder.views.MultipleChoiceDropDown;
import uk.co.elririx.dynamicviewbuilder.views.PhotoGallery;
import uk.co.elririx.smartforms.containers.DropDownAdapter;
import uk.co.elririx.smartforms.containers.EditableDropDownAdapter;
import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.model.DropDownItem;
import uk.co.elririx.smartforms.model.PhotoMetaData;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormPhotoValidation;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.repository.EditableDropDownDefaultRepository;
import uk.co.elririx.smartforms.repository.SmartFormCacheRetentionContainerRepository;
import uk.co.elririx.smartforms.repository.SmartFormDefaultFileSystemRepository;
import uk.co.elririx.smartforms.repository.SmartFormDefaultKeyValueStore;
import uk.co.elririx.smartforms.repository.SmartFormRetentionCoordinator;
import uk.co.elririx.smartforms.utils.DefaultDebugLog;

// The rules a submitted form rests on: each question's validation, and the answers a form retains for the next one.
@RunWith(RobolectricTestRunner.class)
public class SmartFormRulesTest {
	/**
	 * The questions are a site text with a 3600-second retention, a digits-only temperature, a
	 * required weather choice with the single option id 1, and photos with a minimum of 1 and a
	 * maximum of 2. The single quotes are accepted because Gson's fromJson reads strings
	 * leniently.
	 */
	private static final String FORM_JSON = "{'Reference':'8bb69aa0-0316-4dac-a71a-e7cc2992a1f7','Name':'Joint record','EnableValidation':true,'Questions':["
			+ "{'Reference':'c203553c-178a-4184-86bf-bbe14a4b96d2','Name':'Site reference','Validation':'[^\\n]+','Type':1,'SecondsRetention':3600},"
			+ "{'Reference':'776ea112-84cd-478d-b9b6-eb721c3408ec','Name':'Ambient temperature','Validation':'^[0-9]*$','Type':1},"
			+ "{'Reference':'037d5610-a7d6-4f72-b3f0-981546e5a3f5','Name':'Weather','Validation':'required','Type':2,'Options':[{'Id':1,'Name':'Dry'}]},"
			+ "{'Reference':'7f92a3b4-80d1-43c4-8f76-c08192a3b4c7','Name':'Joint photos','Validation':'{\"minimumPhotos\":1,\"maximumPhotos\":2}','Type':4}]}";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so setting EnableValidation to false affects only
	 * the test that does it.
	 */
	private final SmartForm form = new Gson().fromJson(FORM_JSON, SmartForm.class);
	/**
	 * The presenter is built with the date format "yyyy-MM-dd".
	 */
	private final SmartFormPresenter presenter = new SmartFormPresenter(null, "yyyy-MM-dd", null, null, new DefaultDebugLog());

	@Test
	public void eachQuestionsValidationRefusesItsWrongAnswers() {
		// Each answer is wrong for its own question: the site is empty, "12a" has a letter, the
		// weather id Integer.MAX_VALUE is not an option, and there are no photos where at least 1
		// is needed.
		SmartFormAnswers answers = answers("", "12a", (long) Integer.MAX_VALUE, 0);
		List<String> errors = answers.validateAnswers(form, presenter);
		assertEquals(Arrays.asList("Invalid: Site reference", "Invalid: Ambient temperature", "Select an item from Weather",
				"At least 1 photos are required for Joint photos"), errors);

		// Three photos go over the maximum of 2, and all the other answers pass.
		assertEquals(Arrays.asList("Maximum photos is 2"), answers("SITE-1", "12", 1L, 3).validateAnswers(form, presenter));
		// An empty temperature passes, because ^[0-9]*$ allows zero digits, and two photos is at
		// the maximum.
		assertEquals(0, answers("SITE-1", "", 1L, 2).validateAnswers(form, presenter).size());

		form.EnableValidation = false;
		// With validation off, the same four wrong answers give no errors.
		assertEquals(0, answers.validateAnswers(form, presenter).size());
	}

	@Test
	public void photoLimitsAreReadFromJsonOrABareMinimum() {
		SmartFormPhotoValidation json = SmartFormPhotoValidation.getValidation("{\"maximumPhotos\":6}");
		SmartFormPhotoValidation bare = SmartFormPhotoValidation.getValidation("3");
		SmartFormPhotoValidation unreadable = SmartFormPhotoValidation.getValidation("three");
		// JSON with only a maximum gives a minimum of 0 and a maximum of 6. The bare "3" gives 3
		// and 7, and the unreadable "three" gives 0 and 4.
		assertEquals(Arrays.asList(0, 6, 3, 7, 0, 4), Arrays.asList(json.getMinimumPhotos(), json.getMaximumPhotos(),
				bare.getMinimumPhotos(), bare.getMaximumPhotos(), unreadable.getMinimumPhotos(), unreadable.getMaximumPhotos()));
	}

	// Only questions with a retention keep their answer for the next form, until it expires; Clear drops them.
	@Test
	public void retainedAnswersReachTheNextFormUntilTheyExpire() {
		SmartFormRetentionCoordinator submitted = coordinator();
		// The container is loaded before saveAnswers, in the same order the coordinator is used
		// for a new form.
		submitted.loadContainerForNewInstance(form);
		submitted.saveAnswers(form, answers("SITE-1", "12", 1L, 0));

		// A new coordinator has to read the retained answer from storage, so this checks it was
		// saved there.
		SmartFormRetentionContainer next = coordinator().loadContainerForNewInstance(form);
		assertEquals("SITE-1", next.getRetainedValueForQuestion(form.Questions[0]).Value);
		// Temperature has no retention, so nothing is kept for it.
		assertNull(next.getRetainedValueForQuestion(form.Questions[1]));

		next.Values[0].ValidTo = new Date(System.currentTimeMillis() - 1000);
		// Setting ValidTo one second in the past hides the value even before it is removed.
		assertNull(next.getRetainedValueForQuestion(form.Questions[0]));
		next.removeExpiredValues();
		// removeExpiredValues drops the expired value, leaving an empty array.
		assertEquals(0, next.Values.length);

		coordinator().clearSmartFormTapped(form);
		// After a clear, the next form's container has null Values, not an empty array.
		assertNull(coordinator().loadContainerForNewInstance(form).Values);

		// An answer saved again after its value expired replaces it; the cache purge keeps values still valid.
		SmartFormRetentionContainer again = new SmartFormRetentionContainer();
		again.saveAnswerForQuestion(form.Questions[0], answers("SITE-1", "12", 1L, 0));
		again.Values[0].ValidTo = new Date(System.currentTimeMillis() - 1000);
		// The second save finds the first value expired and replaces it, so SITE-2 is the one read
		// back.
		again.saveAnswerForQuestion(form.Questions[0], answers("SITE-2", "12", 1L, 0));
		assertEquals("SITE-2", again.getRetainedValueForQuestion(form.Questions[0]).Value);
		SmartFormRetentionContainer cached = new SmartFormCacheRetentionContainerRepository.CacheContainer();
		cached.saveAnswerForQuestion(form.Questions[0], answers("SITE-1", "12", 1L, 0));
		cached.removeExpiredValues();
		// The value is still valid, so the cache container's purge keeps it.
		assertEquals(1, cached.Values.length);
	}

	// Items the user adds belong to their own question, keep unique ids after a delete, and an empty list still
	// reads its "Add..." row.
	@Test
	public void addedDropDownItemsKeepToTheirQuestionWithUniqueIds() {
		// Editable items are kept in a key-value store over the "dropdowns" preferences.
		EditableDropDownDefaultRepository repository = new EditableDropDownDefaultRepository(
				new SmartFormDefaultKeyValueStore(context.getSharedPreferences("dropdowns", Context.MODE_PRIVATE)));
		SmartFormQuestion site = form.Questions[0];
		// Before any item is added, position 0 still reads an item, the "Add..." row.
		assertNotNull(EditableDropDownAdapter.Create(context, form, site, repository).getDataItem(Object.class, 0, "Id"));

		repository.saveItem(form, site, "Tent");
		repository.saveItem(form, site, "Gazebo");
		repository.saveItem(form, site, "Van");
		// Deletes the item with id 1 from the three just added.
		repository.deleteItem(repository.getItem(form, site, 1));
		DropDownItem added = repository.saveItem(form, site, "Awning");
		// The id given to Awning after the delete finds Awning, not one of the remaining items.
		assertEquals("Awning", repository.getItem(form, site, added.id).title);
		// The weather question sees none of the site question's items; its list holds a single
		// entry.
		assertEquals(1, repository.getEditableDropDownItems(form, form.Questions[2]).size());
	}

	// The form's views: the builder's order and results, an input's prompt, optional listeners, errors where they
	// show, a recycled photo cell, and a date picker open when the screen is rebuilt.
	@Test
	public void theFormViewsKeepOrderPromptErrorsAndListeners() throws Exception {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity activity = controller.get();
		// The builder is created with request code 666.
		DynamicViewBuilder builder = new DynamicViewBuilder(activity, 666, false);
		// The builder does not handle code 666 with null data, while the gallery below does.
		assertFalse(builder.onActivityResult(666, Activity.RESULT_OK, null));
		Input site = input(activity, 1), temperature = input(activity, 2), weather = input(activity, 3);
		builder.addItem(site);
		builder.addItem(temperature);
		// 9 is no item's id, and after the move the list is still site, temperature, weather.
		builder.addItemAfter(9, weather);
		builder.moveItemAfter(temperature, weather);
		assertEquals(Arrays.asList(site, temperature, weather), builder.getItems());
		// The prompt set on the builder is shown as the text field's hint.
		assertEquals("Degrees C", ((EditText) site.getContainerView().findViewById(R.id.editText)).getHint().toString());

		PhotoGallery gallery = new PhotoGallery.Builder(activity, 4, inflate(activity, R.layout.layout_smartform_photo_gallery), "com.dalrelor.bdi.fileprovider")
				.setDeletePhotoListener((id, uuid) -> { }).setPhotos(new ArrayList<>()).create();
		// The gallery accepts a result with null data when it has no photos.
		assertTrue(gallery.onActivityResult(666, Activity.RESULT_OK, null));
		gallery.setError("Take a photo");
		assertEquals("Take a photo", gallery.getError().toString());

		// A hand-built row: a TextView with the title id at index 0 and a MultiSpinner with the
		// spinner id at index 1, the ids that MultipleChoiceDropDown is given.
		LinearLayout kit = new LinearLayout(activity);
		kit.addView(new TextView(activity), 0);
		kit.getChildAt(0).setId(R.id.title);
		kit.addView(new MultiSpinner(activity), 1);
		kit.getChildAt(1).setId(R.id.spinner);
		new MultipleChoiceDropDown(activity, 5, kit, null, R.id.title, R.id.spinner, "Kit", options(activity), null, null);
		// Clicking the spinner opens its dialog with null listeners; it is then dismissed.
		kit.getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		View weatherRow = inflate(activity, R.layout.layout_smartform_dropdown);
		activity.setContentView(weatherRow);
		DropDown dropDown = new DropDown.Builder(activity, 6, weatherRow).setSpinnerAdapter(options(activity)).create();
		shadowOf(Looper.getMainLooper()).idle();
		// The error can only be shown on the selected view, so an item is selected first and the
		// looper idled.
		dropDown.setSelectedItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		dropDown.setError("Select an item");
		assertEquals("Select an item", String.valueOf(((TextView) ((Spinner) weatherRow.findViewById(R.id.spinner)).getSelectedView()).getError()));

		File photo = new File(activity.getCacheDir(), "joint.jpg");
		// A one-byte file for the first photo. The second photo's file is never created.
		Files.write(photo.toPath(), new byte[]{1});
		GalleryPhotoAdapter photos = new GalleryPhotoAdapter(activity, 0, Arrays.asList(new GalleryPhoto(UUID.randomUUID(), photo.getPath()),
				new GalleryPhoto(UUID.randomUUID(), new File(activity.getCacheDir(), "gone.jpg").getPath())), null);
		// The cell built for position 0 is reused for position 1, whose file is missing, so no
		// image may be left in the cell.
		View cell = photos.getView(1, photos.getView(0, null, kit), kit);
		assertNull(((ImageView) cell.findViewById(R.id.grid_photo_image)).getDrawable());

		DateTimePicker.DatePickerFragment.newInstance(DateTimePicker.DateTimePickerMode.Date, null, null, null)
				.show(activity.getSupportFragmentManager(), "DateTimePicker");
		shadowOf(Looper.getMainLooper()).idle();
		// recreate rebuilds the activity while the date picker is showing, and no fragment with
		// that tag may be there afterwards.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("DateTimePicker"));
	}

	private static View inflate(Activity activity, int layout) {
		// With a null root, the layout's own params are not applied, and the view is attached
		// nowhere.
		return LayoutInflater.from(activity).inflate(layout, null);
	}

	private static Input input(Activity activity, int id) {
		// Each input gets the same prompt, "Degrees C".
		return new Input.Builder(activity, id, inflate(activity, R.layout.layout_smartform_input)).setPrompt("Degrees C").create();
	}

	private static DropDownAdapter options(Activity activity) {
		// Three options with ids 1, 2 and 3, so setSelectedItem(2) above picks an item that
		// exists.
		return DropDownAdapter.Create(activity, Arrays.asList(DropDownAdapter.createMap(1, "Dry"), DropDownAdapter.createMap(2, "Wet"),
				DropDownAdapter.createMap(3, "Windy")));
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
		// Weather is answered with an option id, as a long.
		answers.addAnswerToHash(form.Questions[2], weather);
		for (int i = 0; i < photos; i++) {
			PhotoMetaData photo = new PhotoMetaData();
			photo.reference = UUID.randomUUID();
			// Each photo gets a random reference, so the count of photos is all that the
			// validation can see.
			answers.addPhotoMetaData(form.Questions[3], photo);
		}
		return answers;
	}
}
