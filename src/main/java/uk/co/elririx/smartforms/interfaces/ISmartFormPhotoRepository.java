/*
 * Photo storage for form questions, built on the gallery's image-provider contract. Photos are
 * saved and deleted per form and question, with deletion keyed by UUID. Retained photos are listed
 * from a retention record, and a file-provider namespace is exposed for photo files.
 */
package uk.co.elririx.smartforms.interfaces;

import java.util.List;
import java.util.UUID;

import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;
import uk.co.elririx.dynamicviewbuilder.views.PhotoGallery;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormRetention;

public interface ISmartFormPhotoRepository extends PhotoGallery.ImageProvider {
    //region Photo Methods

    void deleteSmartFormPhoto(SmartForm form, SmartFormQuestion question, UUID reference);

    void saveSmartFormPhoto(SmartForm form, SmartFormQuestion question, PhotoGallery.ImageData photo);

    List<GalleryPhoto> getRetainedPhotos(SmartFormRetention retention, SmartForm form, SmartFormQuestion question);

    String getPhotoFileProviderNamespace();

    //endregion
}
