/*
 * Stores bead data records as JSON files on internal app storage, one folder per record under one
 * folder per BeadDataStatus, and keeps offline firmware descriptors as JSON files in a firmware
 * folder. Every path is built by getBDIDataDir or getDataDir, which create folders on demand, so
 * callers never have to create directories first. Records are written through writeBDIData and
 * writeFile and read back through readDataFromFile, with Gson doing the conversion both ways.
 * Changing a record's status means renaming its whole folder into another status folder.
 * Successful saves, moves and deletes call bdiDataChanged, which passes the status and UUID to
 * every registered handler in the shared bdiDataChangedHandlers list.
 */
package com.dalrelor.bdi.data;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dalrelor.bdi.exception.BDIDataReadException;
import com.dalrelor.bdi.exception.DownloadedFirmwareDataReadException;
import com.dalrelor.bdi.helpers.EnumHelper;
import com.dalrelor.bdi.helpers.FileHelper;
import com.dalrelor.bdi.helpers.GsonProvider;
import com.dalrelor.bdi.helpers.UUIDHelper;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Photo;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.smartforms.model.SmartFormResult;

public class LocalData implements ILocalData {
    private static final String TAG = "LocalData";

    /**
     * BDI data and Firmware sit under a "BDI" subfolder of the app files directory; Welders and
     * Messages sit straight under the files directory (see getDataDir).
     */
    public static final String DIRECTORY_BDI_DATA = "BDI data";
    public static final String DIRECTORY_WELDERS = "Welders";
    public static final String DIRECTORY_MESSAGES = "Messages";
    public static final String DIRECTORY_FIRMWARE = "Firmware";

    private String getLogTAG() {
        return TAG;
    }

    /**
     * A plain ArrayList with no locking, so registering the same handler twice means it is
     * notified twice, and unregistering removes one copy at a time.
     */
    List<BDIDataChangedHandler> bdiDataChangedHandlers = new ArrayList<>();

    /**
     * The writer and reader for each type must use the same Gson setup, BDIDataGson for records
     * and DateFormattedGson for firmware, or dates and fields will not round-trip.
     */
    private String bdiDataToJSON(BeadData beadData) {
        return GsonProvider.BDIDataGson().toJson(beadData);
    }

    private String offlineFirmwareToJSON(OfflineFirmware offlineFirmware) {
        return GsonProvider.DateFormattedGson().toJson(offlineFirmware);
    }

    /**
     * The syntax error is logged and rethrown; readDataFromFile catches it and wraps it in a
     * BDIDataReadException.
     */
    private BeadData JSONtoBDIData(String json) {
        BeadData result;
        try {
            result = GsonProvider.BDIDataGson().fromJson(json, BeadData.class);
        }
        catch (JsonSyntaxException jse) {
            Log.e(getLogTAG(), "Unable to convert JSON to BDIData.");
            throw jse;
        }
        return result;
    }

    private OfflineFirmware JSONtoDownloadedFirmware(String json) {
        OfflineFirmware result;
        try {
            result = GsonProvider.DateFormattedGson().fromJson(json, OfflineFirmware.class);
        }
        catch (JsonSyntaxException jse) {
            Log.e(getLogTAG(), "Unable to convert JSON to BDIData.");
            throw jse;
        }
        return result;
    }

    /**
     * Writes <status folder>/<uuid>/bdidata.json and notifies listeners only when the write
     * succeeds. Any exception, including an unknown status from getBDIDataDir, is logged and
     * turned into false.
     */
    public Boolean saveBDIData(Context context, BeadDataStatus status, BeadData bdiData) {
        try {
            File dStatusDir = getBDIDataDir(context, status);
            if (writeBDIData(bdiData, dStatusDir)) {
                bdiDataChanged(status, bdiData.getUUID());
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return false;
    }

    /**
     * Temp holds working copies; saving there still notifies listeners with the Temp status.
     */
    public Boolean saveTempBDIData(Context context, BeadData bdiData) {
        return saveBDIData(context, BeadDataStatus.Temp, bdiData);
    }

    /**
     * A new record starts in Pending; moveBDIData later shifts its folder to another status.
     */
    public Boolean saveNewBDIData(Context context, BeadData bdiData) {
        return saveBDIData(context, BeadDataStatus.Pending, bdiData);
    }

    /**
     * The photo is stored as <ref>.jpg inside the record folder. The returned Photo holds the new
     * ref, the current time and just the file name, so getBeadDataPhotoPath rebuilds the full path
     * from the ref. Listeners are not notified.
     */
    public Photo importBDIDataPhoto(Context context, BeadDataStatus status, UUID uuid, String sourcePath,
                                    Photo.PhotoType type, int pulseCount) throws IOException {

        File sourceFile = new File(sourcePath);

        if(!sourceFile.exists())
            throw new IOException("Photo file does not exist");

        UUID photoRef = UUID.randomUUID();
        String photofilename = getPhotofilename(photoRef);
        File destPath = new File(getBDIDataDir(context, status), uuid.toString());
        File destFile = new File(destPath, photofilename);

        // The record folder may not exist yet if the photo arrives before the record is first
        // saved, so it is created here.
        destPath.mkdirs();

        FileHelper.copyDirectory(sourceFile, destFile, false);

        // A copy that left no destination file gives null instead of a Photo.
        if(destFile.exists())
            return new Photo(photoRef, type, pulseCount, Calendar.getInstance().getTime(), destFile.getName());
        return null;
    }

    /**
     * The file is copied under its own name into the Temp status root, not into a record folder.
     * The passed result is returned unchanged and is not read or altered.
     */
    public SmartFormResult importSmartFormResult(Context context, String sourcePath, SmartFormResult smartFormResult) throws NullPointerException, IOException {

        File sourceFile = new File(sourcePath);

        File destPath = getBDIDataDir(context, BeadDataStatus.Temp);
        File destFile = new File(destPath, sourceFile.getName());

        FileHelper.copyDirectory(sourceFile, destFile, false);

        return smartFormResult;

    }

    /**
     * Resolves the record folder as <source status folder>/<uuid> and hands it to the File-based
     * overload.
     */
    public Boolean moveBDIData(Context context, BeadDataStatus sourceStatus, BeadDataStatus destStatus,
                               UUID uuid) {
        try {
            File currentDirRoot = getBDIDataDir(context, sourceStatus);
            File currentDir = new File(currentDirRoot, uuid.toString());

            return moveBDIData(context, currentDir, destStatus);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Returns false when the source folder does not exist, the rename fails, or the new status is
     * unknown. Listeners hear only the new status, not the old one.
     */
    public Boolean moveBDIData(Context context, File current, BeadDataStatus newStatus) {
        try {
            File newDirRoot = getBDIDataDir(context, newStatus);
            String uuidStr = current.getName();

            if (current.exists()) {
                File newDir = new File(newDirRoot, uuidStr);
                Log.v(getLogTAG(), String.format("Moving BDIData %s to %s", current.getAbsoluteFile(), newDir.getAbsoluteFile()));

                // Any existing folder for the same UUID in the target status is removed first, so
                // the move replaces it instead of failing the rename.
                if (newDir.exists()) {
                    Log.d(getLogTAG(), String.format("Destination %s already exists, deleting first", newDir.getAbsolutePath()));
                    FileHelper.deleteRecursive(newDir);
                }

                // renameTo moves the whole folder, with the JSON, photos and SmartForm files, in
                // one step. It can fail, for example across file systems, and the result is false
                // with the source left in place.
                if (current.renameTo(newDir)) {
                    bdiDataChanged(newStatus, UUIDHelper.fromString(uuidStr));
                    return true;
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return false;
    }

    /**
     * Always returns true and always notifies listeners, even when no folder was found to delete.
     */
    public Boolean deleteBeadData(Context context, BeadDataStatus status, UUID uuid) {
        String path = getBDIDataPath(context, status, uuid);
        if (path != null)
            FileHelper.deleteRecursive(new File(path));
        bdiDataChanged(status, uuid);

        return true;
    }

    /**
     * Returns the absolute record folder path only if that folder exists; a missing folder or
     * unknown status is logged and gives null.
     */
    public String getBDIDataPath(Context context, BeadDataStatus status, UUID uuid) {
        String path = null;
        try {
            File fStatus = getBDIDataDir(context, status);
            File dDirectory = new File(fStatus, uuid.toString());
            if (dDirectory.exists())
                path = dDirectory.getAbsolutePath();
            else
                throw new IOException(String.format("BDIData does not exist in %s.", dDirectory.getAbsoluteFile()));
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
        return path;
    }
    /**
     * Builds <record folder>/<photoRef>.jpg, using the same naming as importBDIDataPhoto. The file
     * itself is not checked for existence.
     */
    public String getBeadDataPhotoPath(Context context, BeadDataStatus status, UUID bdiDataGuid, UUID photoRef) throws IOException {

        String bdiDataPath = getBDIDataPath(context, status, bdiDataGuid);
        String photoFilename = getPhotofilename(photoRef);

        File photoFile = new File(bdiDataPath, photoFilename);

        return photoFile.getAbsolutePath();
    }

    /**
     * Builds <record folder>/SmartForm_<id>.json. As with photos, only the path is built; the file
     * is not checked.
     */
    public  String getBeadDataSmartFormPath(Context context, BeadDataStatus status, UUID bdiDataGuid, String smartFormId) {

        String bdiDataPath = getBDIDataPath(context, status, bdiDataGuid);
        String smartFormFileName = getSmartFormFileName(smartFormId);

        File smartFormResultFile = new File(bdiDataPath, smartFormFileName);

        return smartFormResultFile.getAbsolutePath();
    }

    /**
     * path must be the record folder, not the JSON file, because readDataFromFile appends
     * bdidata.json. Any read or parse failure becomes null.
     */
    public BeadData getBDIData(String path) {
        BeadData bdiData = null;

        File file = new File(path);

        try {
            bdiData = readDataFromFile(file);
        } catch (BDIDataReadException brde) {
            bdiData = null;
        }

        return bdiData;
    }

    /**
     * Although BDIDataReadException is declared, read failures reach the caller as null through
     * the path overload.
     */
    public BeadData getBDIData(Context context, BeadDataStatus status, UUID uuid) throws BDIDataReadException {
        String path = getBDIDataPath(context, status, uuid);
        return path == null ? null : getBDIData(path);
    }

    /**
     * Example: for <files>/BDI/BDI data/Pending/<uuid>/bdidata.json the loop climbs past
     * bdidata.json and the UUID folder and stops at Pending. It returns null if no folder name
     * matches a status before the walk reaches the top folder.
     */
    public BeadDataStatus getBDIDataStatus(String path) {
        File currentDirRoot = new File(path);
        BeadDataStatus status = null;

        // Step up the folder path until we hit either null (root), or an enum value
        do {
            if (EnumHelper.containsIgnoreCase(BeadDataStatus.class, currentDirRoot.getName())) {
                status = BeadDataStatus.valueOf(currentDirRoot.getName());
                break;
            }
            currentDirRoot = currentDirRoot.getParentFile();
        } while (currentDirRoot.getParentFile() != null);

        return status;
    }

    /**
     * Lists UUIDs from folder names only, without reading any JSON.
     */
    public List<UUID> getBeadDataInStatus(Context context, BeadDataStatus performedStatus) throws IOException {
        List<UUID> bdiUUIDs = new ArrayList<UUID>();

        File fStatus = getBDIDataDir(context, performedStatus);
        File[] fList = FileHelper.getFileInDirectory(fStatus, null);
        for (File f : fList) {
            if (f.isDirectory()) {
                try {
                    // Any extension is stripped before parsing, and names that are not UUIDs are
                    // logged and skipped.
                    UUID bdiUUID = UUIDHelper.fromString(FileHelper.removeExtension(f.getName()));
                    bdiUUIDs.add(bdiUUID);
                }
                catch(IllegalArgumentException ex) {
                    Log.e(getLogTAG(), "Unable to parse UUID from file "+f.getName());
                }
            }
        }

        return bdiUUIDs;
    }

    /**
     * See getDataInDirectory for how maxResults limits the result.
     */
    public List<BeadData> getBDIData(Context context, BeadDataStatus status, int maxResults) throws IOException, BDIDataReadException {
        File dDirectory = getBDIDataDir(context, status);

        return getDataInDirectory(context, dDirectory, maxResults);
    }

    /**
     * Counts only entries ending in .zip in the status folder, using FileHelper's extension
     * filter.
     */
    public int getBDIDataCount(Context context, BeadDataStatus status) throws IOException {
        File fStatus = getBDIDataDir(context, status);
        List<String> extensions = new ArrayList<String>();
        extensions.add(".zip");
        File[] fList = FileHelper.getFileInDirectory(fStatus, extensions);

        return fList.length;
    }

    public File getBDIDataRootPath(Context context) {
        return getDataDir(context, DIRECTORY_BDI_DATA);
    }

    public File getWelderDataRootPath(Context context) {
        return getDataDir(context, DIRECTORY_WELDERS);
    }

    public File getWelderMessagesRootPath(Context context) {
        return getDataDir(context, DIRECTORY_MESSAGES);
    }

    public File getOfflineFirmwareDataRootPath(Context context) {
        return getDataDir(context, DIRECTORY_FIRMWARE);
    }

    /**
     * Each file (not folder) in the firmware folder is parsed as an OfflineFirmware. Files that
     * fail to parse are logged and left out rather than failing the whole list.
     */
    public List<OfflineFirmware> getDownloadedFirmware(Context context, boolean latestOnly) {
        List<OfflineFirmware> result = new ArrayList<>();

        File fStatus = getDataDir(context, DIRECTORY_FIRMWARE);
        File[] fList = FileHelper.getFileInDirectory(fStatus, null);
        for (File f : fList) {
            if (!f.isDirectory()) {
                try {
                    OfflineFirmware offlineFirmware = readDownloadedFirmwareFromFile(f);
                    result.add(offlineFirmware);
                }
                catch (DownloadedFirmwareDataReadException ex) {
                    Log.e(getLogTAG(), "Unable to add downloaded firmware " + f.getName());
                }
            }
        }

        // Sorts newest Date first. Null entries compare as smaller, so they sort ahead of non-null
        // ones.
        Collections.sort(result, new Comparator<OfflineFirmware>() {
            @Override
            public int compare(OfflineFirmware o1, OfflineFirmware o2) {
                if(o1 != null) {
                    if(o2 != null) {
                        // Sort in descending order
                        return o2.Date.compareTo(o1.Date);
                    }
                    else {
                        return 1;
                    }
                }
                else {
                    if(o2 != null) {
                        return -1;
                    }
                    else {
                        return 0;
                    }
                }
            }
        });

        // The newest is first; the isEmpty check prevents get(0) on an empty list.
        if(latestOnly && !result.isEmpty()){
            OfflineFirmware bdiLatestFirmware = result.get(0);
            result = new ArrayList<>();
            result.add(bdiLatestFirmware);
        }

        return result;
    }

    /**
     * Writes <firmware folder>/<Guid>.json. Saving again with the same Guid overwrites the earlier
     * file. Listeners are not notified.
     */
    public boolean saveDownloadedFirmware(Context context, OfflineFirmware offlineFirmware) {
        boolean result;
        try {
            File root = getDataDir(context, DIRECTORY_FIRMWARE);
            result = writeOfflineFirmware(offlineFirmware, root);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * A folder is a valid record only if its name parses as a UUID and it contains bdidata.json.
     */
    public boolean isValidBDIDataPath(File bdiDataDirectory) {
        boolean valid = UUIDHelper.isValidUUID(bdiDataDirectory.getName());
        if (valid) {
            File bdiDataFile = new File(bdiDataDirectory, getBDIDataFileName());
            valid = bdiDataFile.exists();
        }

        return valid;
    }

    /**
     * Copies the whole BDI data root, with every status folder, into the named folder at the top
     * of external storage.
     */
    public boolean extractDataToExternalStorage(Context context, String targetDirectoryName) throws IOException {
        //Check external storage state
        if (!FileHelper.getExternalStorageState().ExternalStorageWritable) {
            Log.e(getLogTAG(), "External storage not writable.");
            return false;
        }

        //Get local data path
        File bdiDataRootPath = getBDIDataRootPath(context);

        //Get external storage path
        File targetDirectory = new File(Environment.getExternalStorageDirectory(), targetDirectoryName);

        //Copy BDIData files
        FileHelper.copyDirectory(bdiDataRootPath, targetDirectory, false);

        return true;
    }

    /**
     * Null handlers are refused here, so bdiDataChanged would only meet a null if one were added
     * to the list directly.
     */
    public void registerBDIDataChangedListener(BDIDataChangedHandler bdiDataChangedHandler) {
        if (bdiDataChangedHandler == null) {
            Log.w(getLogTAG(), "bdiDataChangedHandler was null. Returning.");
            return;
        }

        bdiDataChangedHandlers.add(bdiDataChangedHandler);
    }

    public void unregisterBDIDataChangedListener(BDIDataChangedHandler bdiDataChangedHandler) {
        if (bdiDataChangedHandler == null) {
            Log.w(getLogTAG(), "bdiDataChangedHandler was null. Returning.");
            return;
        }

        bdiDataChangedHandlers.remove(bdiDataChangedHandler);
    }

    @Override
    public long getFreeSpace(Context context){
        long free_space = 0;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both values are cast to long before multiplying. For example, 1,000,000 blocks of 4096
        // bytes is 4,096,000,000, which would overflow an int.
        free_space = (long) stat.getAvailableBlocks() *  (long) stat.getBlockSize();

        return free_space;
    }


    /**
     * Handlers run one after another on the calling thread. A handler that registers or
     * unregisters during the callback changes the list while it is being iterated.
     */
    private void bdiDataChanged(BeadDataStatus status, UUID uuid) {
        Log.v(getLogTAG(), "Notifying listeners of changed BDI data");
        if (bdiDataChangedHandlers.size() == 0) {
            Log.v(getLogTAG(), "No listeners listening");
            return;
        }

        for (BDIDataChangedHandler bdiDataChangedHandler : bdiDataChangedHandlers) {
            if (bdiDataChangedHandler != null)
                bdiDataChangedHandler.onDataChanged(status, uuid);
        }
    }

    /**
     * Maps a status to <files>/BDI/BDI data/<status name>, creating it if needed. Any status
     * outside the five listed cases throws IOException, which callers turn into false or null.
     */
    private File getBDIDataDir(Context context, BeadDataStatus beadDataStatus) throws IOException {
        File bdiDataRootPath = getBDIDataRootPath(context);

        switch (beadDataStatus) {
            case Pending:
            case Complete:
            case Error:
            case Archive:
            case Temp:
                return getDataDir(context, bdiDataRootPath, beadDataStatus.toString());
        }

        throw new IOException(String.format("Data folder %s unknown", beadDataStatus));
    }

    /**
     * Each call runs mkdirs, so the returned folder exists unless creation failed; the result is
     * not checked.
     */
    private File getDataDir(Context context, String path) {
        File root = null;

        switch (path) {
            case DIRECTORY_BDI_DATA:
            case DIRECTORY_FIRMWARE:
                root = new File(context.getFilesDir(), "BDI");
                break;
            case DIRECTORY_WELDERS:
            default:
                // Welders, Messages and any other name go straight under the files directory.
                root = context.getFilesDir();
                break;
        }

        File dir = new File(root, path);
        dir.mkdirs();
        return dir;
    }

    /**
     * Overload for a folder under an explicit root, used for status folders inside the BDI data
     * root.
     */
    private File getDataDir(Context context, File root, String path) {
        File dir = new File(root, path);
        dir.mkdirs();
        return dir;
    }

    /**
     * Every record folder holds its data under this fixed name; readers, writers and
     * isValidBDIDataPath all depend on it.
     */
    private String getBDIDataFileName() {
        return "bdidata.json";
    }

    private String getPhotofilename(UUID photoRef) {
        return String.format("%s.jpg", photoRef.toString());
    }

    private String getSmartFormFileName(String smartFormId) {
        return String.format("SmartForm_%s.json", smartFormId);
    }


    /**
     * Unlike readDataFromFile, f here is the JSON file itself, because firmware descriptors are
     * single files rather than folders.
     */
    private OfflineFirmware readDownloadedFirmwareFromFile(File f) throws DownloadedFirmwareDataReadException{
        OfflineFirmware offlineFirmware = null;
        try {
            Log.v(TAG, String.format("Converting %s to OfflineFirmware", f.getAbsolutePath()));
            FileInputStream firmwareInputStream = new FileInputStream(f);

            String bdiFirmwareString = FileHelper.convertStreamToString(firmwareInputStream);
            offlineFirmware = JSONtoDownloadedFirmware(bdiFirmwareString);

        } catch (FileNotFoundException ex) {
            Log.e(TAG, String.format("File not found: %s", f.getAbsolutePath()));
            throw new DownloadedFirmwareDataReadException("Unable to read downloaded firmware file", f, ex);
        } catch (IOException ex) {
            Log.e(TAG, String.format("Unable to read file: %s", f.getAbsolutePath()));
            throw new DownloadedFirmwareDataReadException("Unable to read downloaded firmware file", f, ex);
        }
        catch (Exception ex){
            Log.e(TAG, "Returned BDIData was null");
            throw new DownloadedFirmwareDataReadException("Unable to read downloaded firmware file", f, ex);
        }

        return offlineFirmware;
    }

    private BeadData readDataFromFile(File f) throws BDIDataReadException{
        BeadData bdiData = null;
        try {
            Log.v(TAG, String.format("Converting %s to BDIData", f.getAbsolutePath()));
            // The record JSON is always read from the fixed file name inside the given folder.
            File bdiDataFile = new File(f, getBDIDataFileName());
            FileInputStream bdiDataInputStream = new FileInputStream(bdiDataFile);
            String bdiDataString = FileHelper.convertStreamToString(bdiDataInputStream);
            bdiData = JSONtoBDIData(bdiDataString);

        } catch (FileNotFoundException ex) {
            Log.e(TAG, String.format("File not found: %s", f.getAbsolutePath()));
            throw new BDIDataReadException("Unable to convert file to BDIData", f, ex);
        } catch (IOException ex) {
            Log.e(TAG, String.format("Unable to read file: %s", f.getAbsolutePath()));
            throw new BDIDataReadException("Unable to convert file to BDIData", f, ex);
        }
        catch (Exception ex){
            Log.e(TAG, "Returned BDIData was null");
            throw new BDIDataReadException("Unable to convert file to BDIData", f, ex);
        }

        return bdiData;
    }

    /**
     * Returns null if the folder cannot be listed. Only folders count toward maxResults, and the
     * count is raised before the check, so maxResults 2 reads at most two folders and 0 reads
     * none.
     */
    private List<BeadData> getDataInDirectory(Context context, File f, int maxResults) throws BDIDataReadException {
        List<BeadData> result = new ArrayList<BeadData>();

        String debugMsg = String.format("Reading files from: %s", f.getAbsolutePath());
        Log.d(TAG, debugMsg);

        File[] fList = FileHelper.getFileInDirectory(f, null);
        if (fList == null)
            return null;

        int count = 0;
        for (File bdiDataDirectory : fList) {
            if (bdiDataDirectory.isDirectory()) {
                count++;
                if (count > maxResults)
                    break;

                // One unreadable record throws BDIDataReadException and aborts the whole listing
                // rather than being skipped.
                BeadData bdiData = readDataFromFile(bdiDataDirectory);
                if (bdiData != null)
                    result.add(bdiData);
            }
        }

        return result;
    }


    /**
     * The record's folder is named by its UUID, so saving again with the same UUID overwrites that
     * record's JSON in place.
     */
    private Boolean writeBDIData(BeadData bdiData, File dStatusDir) {
        return writeFile(new File(dStatusDir, bdiData.getUUID().toString()), getBDIDataFileName(), bdiDataToJSON(bdiData).getBytes());
    }

    private Boolean writeOfflineFirmware(OfflineFirmware bdiFirmware, File directory) {
        return writeFile(directory, String.format("%s.json", bdiFirmware.Guid.toString()), offlineFirmwareToJSON(bdiFirmware).getBytes());
    }

    /**
     * Creates the folder if needed, then writes the whole byte array into one file, replacing any
     * earlier contents.
     */
    private Boolean writeFile(File directory, String filename, byte[] bytesToWrite) {
        if (!directory.isDirectory())
            directory.mkdirs();

        File file = new File(directory, filename);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(bytesToWrite);
            outputStream.close();
        } catch (IOException e) {
            Log.e(getLogTAG(), "File write failed: " + e.toString());
            // A failed write deletes the file, so a partly written file is not left behind to be
            // read later.
            file.delete();
            return false;
        }

        return true;
    }
}
