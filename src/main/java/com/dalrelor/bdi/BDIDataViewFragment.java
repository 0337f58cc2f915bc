/*
 * Shows one bead's details as a sectioned list: a General section with its UUID, number and dates,
 * and a Machine section with the serial. The bead arrives through newInstance arguments, the
 * adapter is made once in onCreate, and each resume fills it and attaches it to the list view.
 */
package com.dalrelor.bdi;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.adapters.ListComplexAdapter;
import com.dalrelor.bdi.adapters.ListComplexAdapter.ListComplexAdapterItem;
import com.dalrelor.bdi.adapters.SeparatedListAdapter;
import com.dalrelor.bdi.helpers.DateHelper;
import com.dalrelor.bdi.objects.BeadData;

public class BDIDataViewFragment extends Fragment {
	private static final String TAG = BDIDataViewFragment.class.getSimpleName();

	private BeadData beadData;
	
	private SeparatedListAdapter beadDataSummaryList = null;
		
	private String getLogTAG() {
		return TAG;
	}
	
	/**
	 * The bead data is kept in a field and in the fragment arguments, from which onCreate takes it
	 * again when the system recreates the fragment after ending the app.
	 */
	protected static BDIDataViewFragment newInstance(BeadData beadData) {
		if (beadData == null) {
			throw new IllegalArgumentException("bdiData must not be null");
		}
		
		BDIDataViewFragment myFragment = new BDIDataViewFragment();
	    myFragment.beadData = beadData;
	    Bundle args = new Bundle();
	    args.putSerializable("beadData", beadData);
	    myFragment.setArguments(args);
	    
	    return myFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be built through newInstance; without arguments getArguments returns
		// null and this line throws.
		beadData = (BeadData) getArguments().getSerializable("beadData");
		
		// A retained instance keeps this adapter across configuration changes, because onCreate is
		// not run again for it.
		setRetainInstance(true);

		// The adapter is created once per instance and reused on every resume. It inflates from the
		// application, so the retained adapter holds no activity that a rotation destroys.
		final ContextThemeWrapper context = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.Theme_AppCompat_Light);
		this.beadDataSummaryList = new SeparatedListAdapter(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Wraps the activity in an AppCompat light theme so the layout's attributes resolve
		// whatever theme the activity uses.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
		LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
		
		return localInflater.inflate(R.layout.fragment_bead_data_view, container, false);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		// Fills the adapter before attaching it; getView is available here because onCreateView
		// has already returned the layout.
		refreshSummary();
		initialiseSummaryAdapter();
	}
	
	private void initialiseSummaryAdapter() {
		ListView listViewSummary = getView().findViewById(R.id.listview_bead_data_view_summary);
		listViewSummary.setClickable(true);
		listViewSummary.setAdapter(beadDataSummaryList);
	}
	
    private void refreshSummary() {
    	Log.v(getLogTAG(), "Refreshing summary list");

    	Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);

    	ListComplexAdapter generalContent = new ListComplexAdapter(contextThemeWrapper);
    	
    	// getUUID and getCreatedDate must be non-null, while a null completed date is shown as
    	// "Not completed".
    	generalContent.addItem(new ListComplexAdapterItem("", "UUID", beadData.getUUID().toString()));		
    	generalContent.addItem(new ListComplexAdapterItem("", "Bead number", String.valueOf(beadData.getBeadNumber())));
    	generalContent.addItem(new ListComplexAdapterItem("", "Created date", DateHelper.getFormattedDateAndTime(getActivity().getApplicationContext(), beadData.getCreatedDate())));
    	generalContent.addItem(new ListComplexAdapterItem("", "Completed date", beadData.getCompletedDate() == null ? "Not completed" : DateHelper.getFormattedDateAndTime(getActivity().getApplicationContext(), beadData.getCompletedDate())));
    	
		this.beadDataSummaryList.addSection("General", generalContent);	
		
		ListComplexAdapter machineContent = new ListComplexAdapter(contextThemeWrapper);
		
		// getBDIHardwareInformation must be non-null; a missing BDIID is shown as "None".
		String machineSerial = beadData.getBDIHardwareInformation().getBDIID() == null ? "None" : beadData.getBDIHardwareInformation().getBDIID();
		machineContent.addItem(new ListComplexAdapterItem("", "Serial", machineSerial));
		
		this.beadDataSummaryList.addSection("Machine", machineContent);

        // Tells any list already attached to this adapter to redraw with the new sections.
        this.beadDataSummaryList.notifyDataSetChanged();
    }

}
