/*
 * Callbacks that a form view sends to its presenter. Drop-down selections, text edits and
 * editable-item picks are keyed by question index. Submit, clear and cancel taps carry the whole
 * form. Photo capture, deletion and existing-photo loading are reported per question, and
 * date/time picks arrive through the inherited listener.
 */
package uk.co.elririx.smartforms.interfaces;

import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.UUID;

import uk.co.elririx.dynamicviewbuilder.interfaces.DateTimePickerValueSelectedListener;
import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;
import uk.co.elririx.dynamicviewbuilder.views.PhotoGallery;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormRetention;

public interface ISmartFormPresenterDelegate
        extends
            DateTimePickerValueSelectedListener
{
    /**
     * questionIndex identifies the question, and the remaining arguments follow Android's
     * AdapterView item-selection callback.
     */
    void onItemSelected(int questionIndex, AdapterView<?> parent, View view, int position, long id);
    void onSubmitTapped(SmartForm smartForm);
    void onClearSmartFormTapped(SmartForm smartForm);
    void onCancelTapped(SmartForm smartForm);
    void afterTextChanged(int questionIndex, Editable s);
    void onEditableItemSelected(int questionIndex, String item);
    void onPhotoQuestionDeleted(SmartForm smartForm, SmartFormQuestion smartFormQuestion, UUID reference);
    void onExistingPhotosLoaded(SmartFormQuestion smartFormQuestion, List<GalleryPhoto> existingImages, SmartFormRetention retention);
    void onPhotoQuestionCaptured(SmartForm smartForm, SmartFormQuestion smartFormQuestion, PhotoGallery.ImageData imageData);
}
