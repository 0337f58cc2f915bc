/*
 * Lets the user browse folders under the app's BDI data root and open BDI data sets. Each resume
 * lists the root folder into a DataBrowserFileListFragment, which reports taps back through
 * onFileSelected. For a tapped folder that the local data store accepts as BDI data, a
 * BDIDataViewFragment opens. An empty or unreadable folder gets an information dialog, and any
 * other folder is listed in a new list fragment. Both fragment kinds are shown through the base
 * class's goToFragment, and back navigation finishes the activity once the container holds no
 * fragment.
 */
package com.dalrelor.bdi;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.objects.FileBrowserItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DataBrowserActivity extends BDIFragmentActivity implements DataBrowserFileListFragment.OnFileSelectedListener {

    private DataBrowserFileListFragment dataBrowserFileListFragment;
    private BDIDataViewFragment bdiDataViewFragment;

    /**
     * Local data store taken from the application object; used to find the root folder, to test
     * whether a folder holds BDI data and to load that data.
     */
    ILocalData localData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_browser);

        // Must be set here because onResume, which follows onCreate, reads it to find the root
        // path.
        localData = app.localData;

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every resume, so the root listing is rebuilt from disk and shown again each time
        // the activity returns to the foreground.
        goToFileList(localData.getBDIDataRootPath(this).getAbsolutePath(), null);

    }

    // ****************************************************************
    // Event handlers


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling runs first; if it leaves no fragment in the container, the
        // activity closes rather than showing an empty screen.
        if (getCurrentFragment() == null) {
            finish();
        }
    }

    /**
     * Navigate to the file list fragment, loading its content.
     *
     * @param rootPath root path to list files from
     * @param comparator null for the natural order of the items, otherwise the items are sorted by type and date ascending
     */
    private void goToFileList(String rootPath, Comparator<? super FileBrowserItem> comparator) {
        // The listing is read from disk here and handed to the fragment, which keeps that list
        // rather than reading the folder itself.
        dataBrowserFileListFragment = DataBrowserFileListFragment.newInstance(getFilesInFolder(rootPath, comparator));
        goToFragment(true, dataBrowserFileListFragment);
    }

    private List<FileBrowserItem> getFilesInFolder(String rootPath, Comparator<? super FileBrowserItem> comparator) {

        List<FileBrowserItem> files = new ArrayList<>();
        File root = new File(rootPath);
        for (File f : root.listFiles()) {

            String description;
            if (f.isDirectory()) {

                // File.list returns null for a folder that cannot be read, so such a folder is
                // described as holding 0 items.
                int item_count = f.list() == null ? 0 : f.list().length;
                description = String.format(getResources().getString(R.string.fragment_data_browser_file_list_description_number_items), item_count);

            } else {

                // For a plain file the description is filled with File.length, the size in bytes.
                description = String.format(getResources().getString(R.string.fragment_data_browser_file_list_description_file_size), f.length());

            }

            files.add(new FileBrowserItem(
                    this,
                    f.getName(),
                    description,
                    new Date(f.lastModified()),
                    f.getAbsolutePath(),
                    f.isDirectory()
            ));
        }

        // A non-null comparator only selects FileBrowserItem's type-and-date ascending order; a
        // null one keeps the items' natural order.
        if (comparator == null) {
            Collections.sort(files);
        } else {
            Collections.sort(files, new FileBrowserItem.comparableTypeDateAscending());
        }

        return files;

    }

    /**
     * Called from DataBrowserFileListFragment when an item is selected
     *
     * @param fileSelected The FileBrowserItem that is selected
     */
    @Override
    public void onFileSelected(FileBrowserItem fileSelected) {

        if (fileSelected == null) {
            return;
        }

        // Only folders are acted on; a tap on a plain file falls through and does nothing.
        if (fileSelected.isDirectory()) {

            File destinationFolder = new File(fileSelected.getPath());

            // Folders the local data store recognises as BDI data open in the data view instead of
            // being listed.
            if (localData.isValidBDIDataPath(destinationFolder)) {

                bdiDataViewFragment = BDIDataViewFragment.newInstance(localData.getBDIData(destinationFolder.getAbsolutePath()));
                goToFragment(true, bdiDataViewFragment);

            } else {

                String[] filesOrFolders = new File(fileSelected.getPath()).list();
                // A null result means the folder could not be read; both that and an empty folder
                // get an information dialog instead of an empty list.
                if (filesOrFolders == null || filesOrFolders.length == 0) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                    alertDialogBuilder.setTitle(R.string.app_name);
                    alertDialogBuilder.setMessage(R.string.dialog_error_no_files_found_message);
                    alertDialogBuilder.setPositiveButton(R.string.ok, null);
                    alertDialogBuilder.create().show();

                } else {
                    goToFileList(fileSelected.getPath(), new FileBrowserItem.comparableTypeDateAscending());
                }

            }
        }

    }

    // ****************************************************************
    // Private methods


    private Fragment getCurrentFragment() {
        // Looks up whichever fragment the base class reports as held in R.id.fragment_container.
        return getCurrentFragment(R.id.fragment_container);
    }

}
