/*
 * Shows a list of FileBrowserItem entries and passes a tapped entry to the hosting activity. The
 * list is supplied once through newInstance and kept in a field, and the fragment is retained so
 * that field survives configuration changes. onAttach binds the activity as the
 * OnFileSelectedListener. onCreateView then inflates the layout and wires a FileBrowserAdapter and
 * a click listener to the same list, so a clicked position indexes straight into it.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.adapters.FileBrowserAdapter;
import com.dalrelor.bdi.objects.FileBrowserItem;

import java.util.List;

public class DataBrowserFileListFragment extends Fragment {

    /**
     * Must be implemented by the hosting activity; onAttach throws if it is not.
     */
    public interface OnFileSelectedListener {

        void onFileSelected(FileBrowserItem fileSelected);

    }

    private static final String TAG = "DataBrowserFileListFragment";

    private String getLogTAG() {
        return TAG;
    }

    private List<FileBrowserItem> filesList;
    private FileBrowserAdapter filesAdapter = null;
    private OnFileSelectedListener fileSelectedCallback;
    ListView listviewFileBrowser;

    /**
     * A null list is rejected at once because both the adapter and the click handler index into it
     * later.
     */
    protected static DataBrowserFileListFragment newInstance(List<FileBrowserItem> filesList) {

        if (filesList == null) {

            throw new IllegalArgumentException("files must not be null");

        }

        DataBrowserFileListFragment f = new DataBrowserFileListFragment();

        // Kept in a field rather than an arguments bundle, so it lives only as long as this
        // instance, which setRetainInstance keeps across rotation.
        f.filesList = filesList;

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keep this instance across configuration changes such as screen rotation
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Need to construct a new inflater with a themed context
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        // Views inflated through this inflater take the AppCompat light theme whatever theme the
        // activity uses.
        LayoutInflater themedInflater = LayoutInflater.from(ctw);
        View rootView = themedInflater.inflate(R.layout.fragment_data_browser_file_list, container, false);

        listviewFileBrowser = rootView.findViewById(R.id.listview_file_browser);

        // Must come after findViewById, since the adapter setup works on listviewFileBrowser.
        initialiseFilesAdapter();

        return rootView;

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {

            // onAttach runs before onCreateView, so the callback is in place before any click can
            // arrive.
            this.fileSelectedCallback = (OnFileSelectedListener) activity;

        } catch (ClassCastException e) {

            // Rethrown with a message naming the activity that does not implement the interface.
            throw new ClassCastException(activity + " must implement OnFileSelectedListener");

        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onStop() {

        super.onStop();

    }

    // ****************************************************************
    // Private methods


    private void initialiseFilesAdapter() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        filesAdapter = new FileBrowserAdapter(
                ctw,
                R.id.listview_file_browser,
                filesList);
        listviewFileBrowser.setClickable(true);
        listviewFileBrowser.setAdapter(filesAdapter);
        listviewFileBrowser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The position maps directly into filesList because the adapter was built from
                // that same list.
                FileBrowserItem fileSelected = filesList.get(position);

                fileSelectedCallback.onFileSelected(fileSelected);

            }
        });
    }

}
