/*
 * Keeps a form's answers in a map keyed by question reference, validates them against each
 * question's rule, and serializes them to JSON. Photo answers are PhotoMetaDataCollection values:
 * each is rebuilt from whatever the map holds, changed, and stored back. Validation walks the
 * form's questions in order and returns readable error messages; for failing input questions it
 * also marks the question's index on the presenter. Display strings come from a StringProvider,
 * which the Resources constructor backs with a placeholder fallback.
 */
package uk.co.elririx.smartforms.containers;

import android.content.res.Resources;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import uk.co.elririx.smartforms.R;
import uk.co.elririx.smartforms.SmartFormPresenter;
import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;
import uk.co.elririx.smartforms.model.PhotoMetaData;
import uk.co.elririx.smartforms.model.QuestionTypes;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormPhotoValidation;
import uk.co.elririx.smartforms.model.SmartFormQuestion;

public class SmartFormAnswers {


    /**
     * Supplies display text for a string resource id, so the class can take strings from somewhere
     * other than Android Resources.
     */
    @FunctionalInterface
    public interface StringProvider {
        CharSequence getString(int id);
    }

    private final StringProvider m_strings;
    private final ISmartFormsLogger m_logger;

    /**
     * Keys are question references. A later answer for the same reference replaces the earlier
     * one, and a stored null still counts as answered.
     */
    private Map<String,Object> m_answers = new HashMap<>();

    public SmartFormAnswers(Resources resources, ISmartFormsLogger logger) {
        this.m_logger = logger;
        // Null resources, or an id with no resource, give the placeholder "**"; only the
        // missing-id case is logged.
        m_strings = (id) -> {
            if (resources == null) {
                return "**";
            }

            try {
                return resources.getText(id);
            }
            catch (Resources.NotFoundException e) {
                logError(e, "Error getting string resource: " + id);
            }

            return "**";
        };
    }

    public SmartFormAnswers(StringProvider provider, ISmartFormsLogger logger) {
        this.m_logger = logger;
        m_strings = provider;
    }

    public void clearAnswers() {
        m_answers.clear();
    }

    public boolean hasAnswers() {
        return !m_answers.isEmpty();
    }

    public boolean hasAnswerForQuestion(SmartFormQuestion question) {
        return this.hasAnswerForQuestion(question.Reference);
    }

    public boolean hasAnswerForQuestion(String reference) {
        return m_answers.containsKey(reference);
    }

    public Object getAnswer(SmartFormQuestion question) {
        return this.getAnswer(question.Reference);
    }

    public Object getAnswer(String key) {
        return m_answers.get(key);
    }

    public void addPhotoMetaData(SmartFormQuestion question, PhotoMetaData photoData) {
        // Whatever is stored is converted to a collection, including nothing or a retention
        // wrapper; the photo is added and the collection is stored back in place of the previous
        // answer.
        PhotoMetaDataCollection existing = PhotoMetaDataCollection.CreateFrom(m_answers.get(question.Reference));
        existing.add(photoData);

        addAnswerToHash(question, existing);
    }

    public void addPhotoMetaData(SmartFormQuestion question, PhotoMetaDataCollection metaData) {
        addAnswerToHash(question, metaData);
    }

    public void removePhotoMetaDataFromQuestionAnswer(SmartFormQuestion question, UUID photoId) {
        PhotoMetaDataCollection existing = PhotoMetaDataCollection.CreateFrom(m_answers.get(question.Reference));

        // An unknown photo id leaves the collection unchanged, but it is still stored back.
        existing.remove(photoId);
        addAnswerToHash(question, existing);
    }

    /**
     * A null question is ignored; otherwise the answer is stored under its reference and logged at
     * debug level with the question name.
     */
    public void addAnswerToHash(SmartFormQuestion question, Object result) {
        if(question == null) {
            return;
        }

        m_answers.put(question.Reference, result);
        m_logger.debug(this.getClass().getSimpleName(), String.format("%s = %s", question.Name, result));
    }

    /**
     * Returns an empty list when the form is null or has validation turned off. Questions without
     * validation, or of other types, are skipped.
     */
    public List<String> validateAnswers(SmartForm form, SmartFormPresenter presenter) {
        List<String> errors = new ArrayList<>();

        if(form == null){
            return errors;
        }

        if(!form.EnableValidation){
            return errors;
        }

        for (int i = 0; i < form.Questions.length; i++) {
            SmartFormQuestion question = form.Questions[i];

            if(question.Type == QuestionTypes.TYPE_INPUT.value && question.hasValidation()) {
                // A missing or null answer is validated as the empty string.
                String response = "";

                if(m_answers.containsKey(question.Reference)) {
                    Object responseObject = m_answers.get(question.Reference);
                    if(responseObject != null) {
                        response = responseObject.toString();
                    }
                }

                // Pattern.matches needs the whole response to match: with the rule "\\d+", "12"
                // passes and "12a" fails.
                if (!Pattern.matches(question.Validation, response)) {
                    errors.add(String.format("%s %s",
                            getString(R.string.invalid).toString(),
                            question.Description == null || question.Description.length() == 0 ? question.Name
                                    : question.Description));

                    // The question's array index tells the presenter which question to mark.
                    presenter.setError(String.format("%s\r\n%s",
                            getString(R.string.error).toString(),
                            question.Description), i);
                }
            }
            else if(question.Type == QuestionTypes.TYPE_PHOTO.value && question.hasValidation()) {
                try {
                    SmartFormPhotoValidation photoValidation = SmartFormPhotoValidation.getValidation(question.Validation);
                    PhotoMetaDataCollection collection = PhotoMetaDataCollection.CreateFrom(m_answers.get(question.Reference));
                    boolean minimumMet;
                    boolean maxViolation = false;

                    // With no photos, the minimum is met only when it is zero, and the maximum is
                    // checked only when at least one photo exists. Example: with minimum 2 and
                    // maximum 4, three photos pass, five fail on the maximum, and one fails on the
                    // minimum.
                    if(collection.count() > 0) {

                        int count = collection.count();
                        minimumMet = count >= photoValidation.getMinimumPhotos();
                        maxViolation = count > photoValidation.getMaximumPhotos();
                    } else {
                        minimumMet = photoValidation.getMinimumPhotos() == 0;
                    }

                    if (!minimumMet) {
                        errors.add(String.format(getString(R.string.requiredPhotos).toString(),
                                photoValidation.getMinimumPhotos(), question.Name));
                    }
                    if(maxViolation) {
                        errors.add(String.format(Locale.getDefault(), "Maximum photos is %d", photoValidation.getMaximumPhotos()));
                    }
                } catch (NumberFormatException e) {
                    // A photo rule that cannot be parsed is only logged, and the question adds no
                    // error.
                    logError(e, "Could not parse photo validation as a number specifying required amount to capture");
                }
            } else if(question.Type == QuestionTypes.TYPE_DROPDOWN.value && question.hasValidation()) {

                String response = "";

                if(m_answers.containsKey(question.Reference)) {
                    Object responseObject = m_answers.get(question.Reference);
                    if(responseObject != null) {
                        response = responseObject.toString();
                    }
                }

                // The rule is a comma-separated list of flags. Only "required" has an effect, and
                // it fails when the stored answer parses to DROPDOWN_INDEX_NOT_SELECTED.
                String[] validations = question.Validation.split(",");

                for(String validation : validations) {
                    switch (validation) {
                        case "required": {
                            try {
                                int index = Integer.parseInt(response);

                                if(index == DropDownAdapter.DROPDOWN_INDEX_NOT_SELECTED) {
                                    errors.add("Select an item from " + question.Name);
                                }
                            } catch (Exception e) {
                                // An answer that does not parse as an int, including a missing
                                // one, is only logged and adds no error.
                                logError(e, "Could not parse answer as an int " + response);
                            }
                        }
                    }
                }
            }
        }
        return errors;
    }

    public String json() {
        // serializeNulls keeps answers stored as null in the output, as keys with null values.
        return new GsonBuilder().serializeNulls().create().toJson(m_answers);
    }

    private void logError(Throwable exception, String message) {
        m_logger.error(this.getClass().getSimpleName(), exception, message);
    }

    private CharSequence getString(int id) {
        return m_strings.getString(id);
    }
}
