/*
 * Extends the general form repository with file-system locations. These cover the root, per-form
 * and photo directories, the photo files of one photo question, a temporary photo directory, and
 * the UUID recovered from a photo file.
 */
package uk.co.elririx.smartforms.interfaces;

import java.io.File;
import java.util.UUID;

import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;

public interface ISmartFormFileSystemRepository
        extends ISmartFormRepository {

    File getSmartFormDir(SmartForm smartForm);

    File getSmartFormsRootDir();

    File getSmartFormPhotosDir(SmartForm smartForm);

    File[] getSmartFormPhotoQuestionPhotos(SmartForm smartForm, SmartFormQuestion smartFormQuestion);

    File getTemporaryPhotoDir();

    UUID getUuidOfPhotoFile(File photoFile);
}
