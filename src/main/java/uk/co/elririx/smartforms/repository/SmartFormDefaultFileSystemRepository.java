/*
 * Manages a form's files under a root directory, with one folder per form reference. Each form
 * folder holds a smartform-retention.json of retained answers and a photos folder with one
 * subfolder per question reference. A camera capture goes to a temp file in the cache directory,
 * exposed through a FileProvider URI. saveSmartFormPhoto then compresses that file into the
 * question folder under the image's UUID, or copies it if compression fails. Retained photos are
 * listed only while their retention value exists and has not expired; otherwise the question's
 * photo folder is deleted. Most directory getters call mkdirs, so the paths they return are ready
 * to write into.
 */
package uk.co.elririx.smartforms.repository;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;
import uk.co.elririx.dynamicviewbuilder.views.PhotoGallery;
import uk.co.elririx.smartforms.containers.SmartFormAnswers;
import uk.co.elririx.smartforms.containers.SmartFormRetentionContainer;
import uk.co.elririx.smartforms.interfaces.ISmartFormFileSystemRepository;
import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;
import uk.co.elririx.smartforms.model.QuestionTypes;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormResult;
import uk.co.elririx.smartforms.model.SmartFormRetention;

/**
 * A default implementation of ISmartFormFileSystemRepository
 */
public class SmartFormDefaultFileSystemRepository implements ISmartFormFileSystemRepository {

    /**
     * Saved photos are named "<uuid>.jpg", and getUuidOfPhotoFile reads the UUID back out of that
     * name.
     */
    private static final String PHOTO_EXTENSION = ".jpg";

    /**
     * The root directory is created on demand by getSmartFormsRootDir, not by the constructors.
     */
    private File root;
    private ISmartFormsLogger logger;
    private ISmartFormImageCompressor compressor;

    /**
     * A default Gson instance; retention JSON is read back as the base SmartFormRetentionContainer
     * type.
     */
    private Gson gson = new Gson();

    /**
     * Used as the tag for error logs; the debug line in getTempImage uses its own fixed tag
     * instead.
     */
    private String loggerTag = "SmartFormFSRepositoryDev";

    private Context context;

    /**
     * The namespace of the FileProvider used to procude URIs for photo questions
     */
    private String photoFileProviderNamespace;

    public String getLoggerTag() {
        return loggerTag;
    }

    public void setLoggerTag(String loggerTag) {
        this.loggerTag = loggerTag;
    }

    /**
     * The namespace gets ".fileprovider" appended, so "com.example.app" becomes
     * "com.example.app.fileprovider". FileProvider.getUriForFile needs this to match an authority
     * declared for a FileProvider in the app manifest.
     */
    public SmartFormDefaultFileSystemRepository(Context context, File root, ISmartFormsLogger logger, ISmartFormImageCompressor compressor, String fileProviderNamespace) {
        this.context = context;
        this.root = root;
        this.logger = logger;
        this.compressor = compressor;
        this.photoFileProviderNamespace = String.format("%s.fileprovider", fileProviderNamespace); // <applicationId>.fileprovider
    }

    public SmartFormDefaultFileSystemRepository(Context context, File rootCache, String rootDirectoryName, ISmartFormsLogger logger, ISmartFormImageCompressor compressor, String fileProviderNamespace) {
        // The root becomes rootCache/smartforms/rootDirectoryName; for example, rootDirectoryName
        // "drafts" gives rootCache/smartforms/drafts.
        this(context,
                new File(new File(rootCache, "smartforms"), rootDirectoryName),
                logger,
                compressor,
                fileProviderNamespace
        );
    }

    /**
     * Return files that have been captured for a particular Smartform
     *
     * @param result the smartform result containing the smartform
     */
    public SmartFormCapturedPhoto[] getCapturedPhotos(SmartFormResult result) {
        // Photos are grouped by question in the form's question order; within a question they keep
        // the order that listFiles gives.
        List<SmartFormCapturedPhoto> photos = new ArrayList<>();
        for (SmartFormQuestion q : result.SmartForm.Questions) {
            // photo question
            if (q.Type == QuestionTypes.TYPE_PHOTO.value) {
                // Listing a question's photos also creates that question's folder if it is absent.
                for (File f : getSmartFormPhotoQuestionPhotos(result.SmartForm, q)) {
                    photos.add(new SmartFormCapturedPhoto(q, f));
                }
            }
        }
        return photos.toArray(new SmartFormCapturedPhoto[0]);
    }

    @Override
    public void saveSmartFormPhoto(SmartForm smartForm, SmartFormQuestion question, PhotoGallery.ImageData image) {
        File questionDir = getSmartFormPhotoQuestionDir(smartForm, question);
        // The destination is named by the image's UUID, so saving the same image again overwrites
        // the earlier file.
        final File file = new File(questionDir, image.getUuid().toString() + PHOTO_EXTENSION);
        final File inFile = new File(image.getPath());

        try {
            // The temp file is deleted here only on the fallback path below.
            compressAndSave(inFile, file);
        } catch (IOException ex) {
            logger.error(loggerTag, ex, "Could not compress temp file at " + inFile.getPath() + " to file at " + file.getPath());
            // Fallback to not compressing...
            try {
                // copyFile deletes any file already at the destination, including partial output
                // left by a failed compression.
                copyFile(inFile, file);
                if (inFile.exists()) {
                    inFile.delete();
                }
            } catch (IOException ex2) {
                // If the copy also fails, no photo is saved and the temp file stays where it is.
                logger.error(loggerTag, ex2, "Could not rename temp file at " + inFile.getPath() + " to file at " + file.getPath());
            }
        }
    }

    @Override
    public void deleteSmartFormPhoto(SmartForm smartForm, SmartFormQuestion question, UUID uuid) {
        final File file = new File(getSmartFormPhotoQuestionDir(smartForm, question), uuid.toString() + PHOTO_EXTENSION);
        // delete also returns false when the file does not exist, so deleting a missing photo logs
        // an error too.
        if (!file.delete()) {
            logger.error(loggerTag, null, "Could not delete photo file at " + file.getPath());
        }
    }

    @Override
    public List<GalleryPhoto> getRetainedPhotos(SmartFormRetention retainedValue,
                                                SmartForm form, SmartFormQuestion question) {

        // Make sure we get a new list for each question, otherwise the underlying gallery
        // becomes reused across questions.
        final List<GalleryPhoto> photos = new ArrayList<>();

        // A missing or expired retention value means the photos on disk are stale, so the
        // question's folder is deleted and an empty list returned.
        if (retainedValue == null || retainedValue.hasExpired()) {
            File photoQuestionDir = getSmartFormPhotoQuestionDir(form, question);
            if (photoQuestionDir.exists()) {
                deleteRecursive(photoQuestionDir);
            }
            return photos;
        }
        for (File f : getSmartFormPhotoQuestionPhotos(form, question)) {
            // Files whose names do not parse as UUIDs are skipped, after getUuidOfPhotoFile logs
            // them.
            final UUID photoUuid = getUuidOfPhotoFile(f);
            if (photoUuid != null) {
                photos.add(new GalleryPhoto(photoUuid, f.getPath()));
            }
        }
        return photos;
    }

    /**
     * Get the uuid of a smartform photo from the filename
     *
     * @param f the photo file
     * @return the uuid, or NULL on error
     */
    @Override
    public UUID getUuidOfPhotoFile(File f) {
        // replace removes every ".jpg" in the name, not just a trailing one; a name such as
        // "x.png" keeps its suffix and fails to parse.
        final String uuidName = f.getName().replace(PHOTO_EXTENSION, "");
        try {
            return UUID.fromString(uuidName);
        } catch (IllegalArgumentException ex) {
            logger.error(loggerTag, ex, ex.getMessage());
            return null;
        }
    }

    @Override
    public PhotoGallery.ImageData getTempImage(Context context) {
        // Create the File where the photo should go
        try {
            // The temp file is created before its URI is built, because a FileProvider URI refers
            // to a concrete file.
            final File temp = getTemporaryFile();
            logger.debug("SF-PHOT", "Creating temp image at " + temp.getAbsolutePath() + " and exists: " + temp.exists());
            final Uri uri = getTempImageUri(temp);
            // The fresh random UUID is unrelated to the temp file's name; saveSmartFormPhoto later
            // uses it to name the saved photo.
            final PhotoGallery.ImageData img = new PhotoGallery.ImageData(UUID.randomUUID(), uri, temp.getAbsolutePath());
            return img;
        } catch (IOException ex) {
            // Only an IOException from creating the temp file is caught here, in which case the
            // method returns null.
            logger.error(loggerTag, ex, ex.getMessage());
        }

        return null;
    }

    private Uri getTempImageUri(File temp) {
        return FileProvider.getUriForFile(this.context, this.photoFileProviderNamespace,
                temp);
    }

    private File getTemporaryFile() throws IOException {
        File tempDir = getTemporaryPhotoDir();
        // getTemporaryPhotoDir does not create its directory, so it is created here before
        // File.createTempFile, which needs the directory to exist.
        tempDir.mkdirs();
        // The name is "temp", then characters chosen by createTempFile, then ".jpg", and it does
        // not clash with existing files.
        return File.createTempFile(
                "temp",         /* prefix */
                PHOTO_EXTENSION,        /* suffix */
                tempDir       /* directory */
        );
    }

    /**
     * Get the retention values for a Smartform. Implementations of ISmartFormFileSystemRepository should
     * decide whether or not this is synchronous or asynchronous (best checked on implementation)
     * @param smartForm the SmartForm containing the values
     * @return the values stored, or a new empty container
     */
    @Override
    public SmartFormRetentionContainer getRetentionContainer(SmartForm smartForm){
        try {
            File retentionFile = getRetentionValuesPath(smartForm);
            if (retentionFile.exists()){

                final StringBuilder stringBuilder = new StringBuilder();
                String line;

                try (BufferedReader reader = new BufferedReader(new FileReader(retentionFile))) {
                    // Lines are joined without their terminators; Gson does not need whitespace
                    // between tokens.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                }

                // Gson returns null for empty file content, which the next check turns into an
                // empty container.
                final SmartFormRetentionContainer retentionContainer = gson.fromJson(stringBuilder.toString(), SmartFormRetentionContainer.class);
                if (retentionContainer == null){
                    return new SmartFormRetentionContainer();
                }
                return retentionContainer;
            }
        } catch (Exception ex) {
            // Failures are logged and end in an empty container, so the caller never receives
            // null.
            logger.error(loggerTag, ex, ex.getMessage());
        }

        return new SmartFormRetentionContainer();
    }

    /**
     * Save the retention values for a SmartForm
     * @param smartForm the SmartForm to store values for
     * @param answers the current user answers
     * @param retainedValues the container to store values in, implementations of {@link ISmartFormFileSystemRepository}
     *                       should handle and cast to their relevant container
     */
    @Override
    public void saveRetentionContainer(SmartForm smartForm, SmartFormAnswers answers, SmartFormRetentionContainer retainedValues) {
        try {
            final File retentionFile = getRetentionValuesPath(smartForm);
            // FileOutputStream truncates the existing file, so the whole container is rewritten on
            // each save; getBytes uses the platform default charset.
            try (FileOutputStream stream = new FileOutputStream(retentionFile)) {
                stream.write(gson.toJson(retainedValues).getBytes());
            }
        } catch (Exception ex) {
            logger.error(loggerTag, ex, ex.getMessage());
        }
    }

    /**
     * Delete all stored values for a particular smartform
     * @param smartForm the smartform
     */
    @Override
    public void deleteRetentionContainer(SmartForm smartForm) {
        // Deleting a form's stored values removes both the JSON file and every photo captured for
        // the form.
        final File retentionFile = getRetentionValuesPath(smartForm);
        if (retentionFile.exists()) {
            retentionFile.delete();
        }

        // getSmartFormPhotosDir creates the folder, so the check here normally passes and the
        // folder is removed again.
        final File photoDir = getSmartFormPhotosDir(smartForm);
        if (photoDir.exists()) {
            deleteRecursive(photoDir);
        }
    }

    @Override
    public File[] getSmartFormPhotoQuestionPhotos(SmartForm smartForm, SmartFormQuestion question) {
        File dir = getSmartFormPhotoQuestionDir(smartForm, question);
        // listFiles returns null when the path is not a readable directory; an empty array is
        // returned instead, so callers can loop without a null check.
        File[] photos = dir.listFiles();
        if (photos == null) {
            return new File[]{};
        }
        return photos;
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; results of individual deletes are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Get the directory used to store photos for a particular question
     */
    private File getSmartFormPhotoQuestionDir(SmartForm smartForm, SmartFormQuestion question) {

        // Resolves to root/<form reference>/photos/<question reference>.
        File dir = new File(getSmartFormPhotosDir(smartForm), question.Reference);
        dir.mkdirs();
        return dir;
    }

    /**
     * Get the directory used to store photos for a particular smartform
     */
    @Override
    public File getSmartFormPhotosDir(SmartForm smartForm) {

        // Resolves to root/<form reference>/photos, created if absent.
        File dir = new File(getSmartFormDir(smartForm), "photos");
        dir.mkdirs();
        return dir;
    }

    public void copyFile(File source, File destination) throws IOException {

        // Removing the destination first lets createNewFile succeed, since createNewFile returns
        // false when the file already exists.
        destination.delete();
        // Creates the parent folders so a destination in a new folder can be created.
        destination.getParentFile().mkdirs();

        if (destination.createNewFile()) {

            try (InputStream in = new FileInputStream(source)) {
                try (OutputStream out = new FileOutputStream(destination)) {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream; each chunk of up to 1024 bytes is written
                    // with its actual length, so a short final chunk is copied exactly.
                    while ((len = in.read(buf)) > 0) {

                        out.write(buf, 0, len);
                    }
                }
            }
        } else {
            throw new IOException("Could now create file at " + destination.getAbsolutePath());
        }
    }

    private void compressAndSave(File inFile, File outFile) throws IOException {

        // A false result from the compressor becomes an IOException, which sends
        // saveSmartFormPhoto to its copy fallback.
        if (!compressor.compressImage(inFile, outFile)) {
            throw new IOException("Could not compress and scale temp image file at " + inFile.getPath() + " streaming to output stream to file at " + outFile.getPath());
        }
    }

    /**
     * Get the directory used for temporary photos
     */
    @Override
    public File getTemporaryPhotoDir() {

        // Lies under the context cache directory, apart from the form root, and is not created
        // here.
        return new File(context.getCacheDir(), "smartform_photos");
    }

    @Override
    public File getSmartFormDir(SmartForm smartForm) {
        // Each form folder is named by its reference directly under the root, and it is created on
        // every call.
        File dir = new File(getSmartFormsRootDir(), smartForm.Reference);
        dir.mkdirs();
        return dir;
    }

    @Override
    public File getSmartFormsRootDir() {
        // mkdirs does nothing when the directory already exists, so this is repeated on every
        // call.
        root.mkdirs();
        return root;
    }

    private File getRetentionValuesPath(SmartForm smartForm) {
        // Each form has a single retention file inside its own folder, which
        // deleteRetentionContainer removes.
        return new File(getSmartFormDir(smartForm), "smartform-retention.json");
    }

    @Override
    public String getPhotoFileProviderNamespace() {
        return photoFileProviderNamespace;
    }

    public void setPhotoFileProviderNamespace(String photoFileProviderNamespace) {
        this.photoFileProviderNamespace = photoFileProviderNamespace;
    }


    /**
     * Data object pairing a captured photo file with its {@link SmartFormQuestion}
     */
    public class SmartFormCapturedPhoto {

        /**
         * Package-private fields set once by the constructor; outside code reads them through the
         * getters.
         */
        SmartFormQuestion question;
        File file;

        public SmartFormQuestion getQuestion() {
            return question;
        }

        public File getFile() {
            return file;
        }

        public SmartFormCapturedPhoto(SmartFormQuestion question, File file) {
            this.question = question;
            this.file = file;
        }
    }

    /**
     * Compresses an image file into another file, returning false on failure
     */
    public interface ISmartFormImageCompressor {
        /**
         * Reads inFile and writes the result to outFile; a false result tells saveSmartFormPhoto
         * to copy the file uncompressed.
         */
        boolean compressImage(File inFile, File outFile);
    }
}
