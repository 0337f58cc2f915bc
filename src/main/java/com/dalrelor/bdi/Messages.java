/*
 * Shows the signed-in welder's dashboard of joints, plus local uploads still pending, and their
 * messages in two tabs, and lets the welder confirm a joint as cut out with comments, a photo and
 * a return flag. Data comes from app.postmanPat: onResume, the menu and pull-to-refresh ask it to
 * poll, and its CheckThePostBox delegate callback rebuilds both list adapters and the profile
 * banner on the UI thread. Two spinners choose which slice of joints and messages is listed, and
 * any change rebinds both lists. The cut-out flow keeps one CutoutConfirmationRequest alive across
 * its dialog, the camera activity and the confirmation box, then posts it as JSON on a worker
 * thread through runInBackground, whose completion runs back on the UI thread. Listeners for local
 * data changes and upload progress are added in onResume and removed in onPause.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrelor.bdi.adapters.DashboardJointsDataAdapter;
import com.dalrelor.bdi.adapters.MessagesDataAdapter;
import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.data.IRemoteData;
import com.dalrelor.bdi.exception.BDIDataReadException;
import com.dalrelor.bdi.helpers.FileHelper;
import com.dalrelor.bdi.helpers.GsonProvider;
import com.dalrelor.bdi.helpers.HttpHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import com.dalrelor.bdi.managers.PostmanPat;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.joda.time.DateTime;
import org.json.JSONObject;

import uk.co.elririx.cplogin.managers.WelderManager;

/**
 * Serves as PostmanPat's delegate, as refresh listener for both swipe layouts and as item-selected
 * listener for both spinners, so each of these routes ends in refreshData or rebindAdapters.
 */
public class Messages extends BDIFragmentActivity
	implements PostmanPat.PostmanPatDelegate,
				SwipeRefreshLayout.OnRefreshListener,
				AdapterView.OnItemSelectedListener{
	
	/**
	 * Both adapters stay null until the first rebindAdapters call, which replaces them with new
	 * instances on every call rather than updating them in place.
	 */
	private MessagesDataAdapter m_messages = null;
	private DashboardJointsDataAdapter m_dashboardJoints = null;
	TabHost tabhost;
	ListView messagelist;
	ListView pendingjobs;
	TextView messages_empty;
	TextView pendingjobs_empty;
	Spinner jointpicker;
	Spinner messagepicker;
	SwipeRefreshLayout refresh_dashboard;
	SwipeRefreshLayout refresh_messages;
	/**
	 * Item ids for the dashboard context menu, matched in onContextItemSelected.
	 */
	protected final static int MENU_ID_DASHBOARD_SMARTFORM = 97;
    protected final static int MENU_ID_OPEN_JOINT = 98;
    protected final static int MENU_ID_CUTOUT_CONFIRM = 99;
    
    /**
     * Request code passed to the camera intent and matched in onActivityResult.
     */
    public final static int REQUEST_CAMERA_PIC = 2;

    /**
     * The cut-out dialog now on screen; it is dismissed before a new one is built so only one is
     * open at a time.
     */
    private AlertDialog m_alertDialog;
	private ProgressDialog m_progressdialog;
    /**
     * File the camera app writes into; created in onCutoutTapped and read back in
     * onActivityResult.
     */
    private File m_cutoutPhotoFile = null;
    /**
     * Draft of the current cut-out; set from the context menu, kept across the camera round trip
     * and message boxes, and cleared only after a successful post.
     */
    private CutoutConfirmationRequest m_confirmationObj = null;
    /**
     * Holds the user's draft so the dialog can be rebuilt with the same values; photo is a base64
     * JPEG string and stays empty until a picture is taken, and returnJoint starts as true.
     */
    protected class CutoutConfirmationRequest {
    	public int recordid;
    	public String comments = "";
    	public boolean returnJoint;
    	public String photo = "";
    	
    	public CutoutConfirmationRequest(int jobId) {
    		recordid = jobId;
    		returnJoint = true;
    	}
    }
    /**
     * Gson turns an instance of this into the JSON body of the cut-out post in
     * showCutoutConfirmation.
     */
    public class ConfirmationPostObject implements Serializable {
        int JRID;
        String Image;
        String Lat;
        String Lon;
        Boolean Return;
        String Welder;
        String Comments;
        int GpsAccuracy;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		jointpicker = findViewById(R.id.jointpicker);
		messagepicker = findViewById(R.id.messagepicker);
		tabhost = findViewById(R.id.tabHost);
		refresh_dashboard = findViewById(R.id.refresh_dashboard);
		refresh_messages = findViewById(R.id.refresh_messages);
		messagelist = findViewById(R.id.messagelist);
		pendingjobs = findViewById(R.id.pendingjobs);
		pendingjobs_empty = findViewById(R.id.pendingjobs_empty);
		messages_empty = findViewById(R.id.messages_empty);

		// rebindAdapters reads position 0 ("New welds") as joints since midnight today and
		// position 1 as the full history.
		List<String> jointpickerList = new ArrayList<String>();
		jointpickerList.add("New welds");
		jointpickerList.add("Weld archive");
		ArrayAdapter<String> jointpickerAdapter = new ArrayAdapter<String>(Messages.this,
				android.R.layout.simple_spinner_item,
				jointpickerList);
		jointpickerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		jointpicker.setAdapter(jointpickerAdapter);
		jointpicker.setOnItemSelectedListener(this);

		// Position 0 passes true to getMessages, the same flag the profile banner uses when
		// counting new messages; position 1 passes false.
		List<String> messagepickerList = new ArrayList<String>();
		messagepickerList.add("New messages");
		messagepickerList.add("Message archive");
		ArrayAdapter<String> messagepickerAdapter = new ArrayAdapter<String>(Messages.this,
				android.R.layout.simple_spinner_item,
				messagepickerList);
		messagepickerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		messagepicker.setAdapter(messagepickerAdapter);
		messagepicker.setOnItemSelectedListener(this);

		// A TabHost found by id must be set up before any tab is added.
		tabhost.setup();
		// Order matters: rebindAdapters writes counts into tab widget child 0 as Dashboard and
		// child 1 as Messages.
		addTab("Dashboard",R.id.tab1);
		addTab("Messages", R.id.tab2);
		messagelist.setClickable(true);
		// A tap marks the message read and opens it in a popup.
		messagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMessageTapped(position);
			}
		});
		pendingjobs.setLongClickable(false);	// a tap opens the context menu
		pendingjobs.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// open the context menu
				Messages.this.openContextMenu(view);
			}
		});
		
		// Both swipe layouts share onRefresh, so pulling either one turns on both spinners.
		refresh_dashboard.setOnRefreshListener(this);
		refresh_messages.setOnRefreshListener(this);
		
        // create a dashboard context menu
        registerForContextMenu(pendingjobs);
		
		// One progress dialog is reused for every cut-out post and dismissed in that post's
		// completion.
		m_progressdialog =  new ProgressDialog(this);

		// connect necessary listeners and track changes
		app.postmanPat.setDelegate(Messages.this);
	}

	/**
	 * Reads the tapped message from the current adapter, so position must index the list as last
	 * bound.
	 */
	private void onMessageTapped(int position) {
		PostmanPat.PostmanPatMessage msg = m_messages.getItem(position);
		if( msg != null ) {
			msg.Read = true;
			// Marks the message read under the welder's reference; if saving throws, the finally
			// block still opens the message.
			try {
				WelderManager welderManager = WelderManager.getInstance();
				WelderManager.Welder welder = welderManager.getWelder();
				app.postmanPat.saveMessage(welder.Reference.toString(), msg);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Messages.this);
				View dialogView = getLayoutInflater().inflate(R.layout.activity_messages_popup, null);
			    alertDialog.setView(dialogView);
			    alertDialog.setTitle("Open Message");
			    alertDialog.setCancelable(false);
			    WebView wv = dialogView.findViewById(R.id.messages_element_webview);
				// The message body is rendered as HTML in the popup's WebView.
				wv.loadData(msg.Message, "text/html; charset=utf-8", "utf-8"); 

			    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    });
			    alertDialog.show();

				// Rebinds so the lists and tab counts reflect the new read flag.
				rebindAdapters();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only asks for a poll; the lists refresh later when PostmanPat calls CheckThePostBox.
		refreshData();
		WelderManager welderManager = WelderManager.getInstance();
		final WelderManager.Welder thisWelder = welderManager.getWelder();
		// Records the latest non-conformant joint as seen, so the banner flags new activity only
		// when that joint changes after this screen was shown.
		if( thisWelder != null ) {
			setLastNonConformantWeld(this, thisWelder, app.postmanPat.getLastNonConformantJoint(thisWelder.Reference.toString()));
		}
		try {
			app.postmanPat.checkForNewMessagesNow();
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		// rebuild dependencies
		app.localData.registerBDIDataChangedListener(bdiDataChangedHandler);
		app.remoteData.registerProgressListener(uploadProgressListener);
	}

	@Override
	protected void onPause() {
		// dereference
		app.localData.unregisterBDIDataChangedListener(bdiDataChangedHandler);
		app.remoteData.unregisterProgressListener(uploadProgressListener);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.messages, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_about:
        	showAboutDialog();
            return true;
        case R.id.action_contact_support:
        	app.phoneSupport(this);
        	return true;
        // Loads every message (flag false), sets each read and saves it; the finally block
        // refreshes the lists and banner even if a save fails partway.
        case R.id.action_markall:
        	try {
        		WelderManager welderManager = WelderManager.getInstance();
        		WelderManager.Welder welder = welderManager.getWelder();
        		PostmanPat pp = app.postmanPat;
        		PostmanPat.PostmanPatMessage[] messages = pp.getMessages(welder.Reference, false);
        		for (PostmanPat.PostmanPatMessage msg : messages) {
        			msg.Read = true;
        			pp.saveMessage(welder.Reference, msg);
        		}

        	} catch (Exception e) {
        		e.printStackTrace();
        	} finally {
        		rebindAdapters();
        		refreshCurrentWelderProfile();
        	}
        	break;
        // Same poll as pull-to-refresh, but without turning the spinners on.
        case R.id.action_refresh:
        	refreshData();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
        
        // Reached only from the mark-all case, which breaks instead of returning.
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Posts two UI-thread tasks in order, banner first and then lists; runOnUiThread runs a task
	 * at once if already on the UI thread.
	 */
	@Override
	public void CheckThePostBox() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshCurrentWelderProfile();
			}
		});
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rebindAdapters();
			}
		});
	}
	
	/**
	 * The key is made per welder from the upper-cased username, so "jsmith" and "JSmith" both map
	 * to LastNCW_JSMITH; commit writes synchronously.
	 */
	public void setLastNonConformantWeld(Context context, WelderManager.Welder welder, String nonConformantRef) {
		SharedPreferences.Editor editor = context.getSharedPreferences("BdiPrefs", Context.MODE_PRIVATE).edit();
		editor.putString(String.format("LastNCW_%s", welder.Username.toUpperCase()), nonConformantRef);
		editor.commit();
	}
	/**
	 * Returns "" for a null welder or a key not yet written, so any non-empty current reference
	 * then compares as changed.
	 */
	public String getLastNonConformantWeld(Context context, WelderManager.Welder welder) {
		if( welder == null ) { return "";}
		SharedPreferences prefs = context.getSharedPreferences("BdiPrefs", Context.MODE_PRIVATE);
		return prefs.getString(String.format("LastNCW_%s", welder.Username.toUpperCase()), "");
	}
	/**
	 * Builds the banner line from the welder, the profile and PostmanPat state; it is hidden first
	 * and stays hidden when the view is absent or nobody is authenticated.
	 */
	public void refreshCurrentWelderProfile() {
		TextView current_profile = findViewById(R.id.current_profile);
		if( current_profile == null ) { return; }
		current_profile.setVisibility(View.GONE);
		WelderManager welderManager = WelderManager.getInstance();
		if( !welderManager.isAuthenticated() ) { return; }
		WelderManager.Welder thisWelder = welderManager.getWelder();
		WelderManager.WelderProfile thisProfile = welderManager.getProfile();
		// Shows the supervisor if set, else the company, else an empty string.
		String companyName = thisProfile.Supervisor;
		if( companyName == null || companyName.isEmpty() ) {
			companyName = thisProfile.Company;
		}
		if( companyName == null || companyName.isEmpty() ) {
			companyName = "";
		}
		String messageText = "Hold to access your dashboard";
		boolean hasUpdates = false;
		if( welderManager.isAuthenticated() ) {
			// While PostmanPat is busy the banner says so instead of judging whether there are
			// updates.
			if( app.postmanPat.isBusy() ) {
				messageText = "Refreshing data...";
			} else {
				// Compares the stored and current non-conformant references ignoring case; for
				// example stored "J100" against current "J101" flags new activity even with no new
				// messages.
				boolean ncwLatest = getLastNonConformantWeld(this, thisWelder).equalsIgnoreCase(app.postmanPat.getLastNonConformantJoint(thisWelder.Reference.toString()));
				if( !ncwLatest || app.postmanPat.getMessages(thisWelder.Reference.toString(), true).length > 0 ) {
					messageText = "New dashboard activity";
					hasUpdates = true;
				} else {
					messageText = "Hold to access your dashboard";
					hasUpdates = false;
				}
			}
		} else {
			messageText = "Hold to access your dashboard";
			hasUpdates = false;
		}
		// Gives two lines, for example "Name ▸ Company" and then the status text.
		current_profile.setText(String.format("%s \u25B8 %s\r\n%s", thisWelder.Name, companyName, messageText));
		current_profile.setVisibility(View.VISIBLE);
		// Dark red marks new activity; otherwise the banner is black.
		current_profile.setBackgroundColor((hasUpdates)
				? ResourcesCompat.getColor(getResources(), R.color.COLOR_DARK_RED, null)
				: Color.BLACK);
	}

	@Override
	public void onRefresh() {
		// Both spinners stay on until rebindAdapters turns them off when the poll ends.
		refresh_dashboard.setRefreshing(true);
		refresh_messages.setRefreshing(true);
		refreshData();
	}

	// allow hold on pending job entry to bring up dashboard with context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    	// Builds items only for the dashboard list; any other view falls through to the default
    	// menu.
    	if( v.getId() == R.id.pendingjobs ) {
	        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        DashboardJointsDataAdapter.ViewModel joint = (DashboardJointsDataAdapter.ViewModel)pendingjobs.getItemAtPosition(info.position);
	        if( joint != null ){
	        	menu.setHeaderTitle(joint.menuHeadingTitle);
	        	menu.add(0, MENU_ID_OPEN_JOINT, 0, "Open");
	        	// The cut-out item appears only when the view model supplies a title for it.
	        	if( joint.cutOutMenuTitle != null ) {
	        		menu.add(0, MENU_ID_CUTOUT_CONFIRM, 0, joint.cutOutMenuTitle);
	        	}
	        }
    	} else {
    		super.onCreateContextMenu(menu, v, menuInfo);
    	}
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu info is null for items that did not come from an adapter view, and those go to the
        // default handler.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if( info == null) { return super.onContextItemSelected(item); }
        DashboardJointsDataAdapter.ViewModel dashboardJoint = (DashboardJointsDataAdapter.ViewModel)pendingjobs.getItemAtPosition(info.position);
		WelderManager welderManager = WelderManager.getInstance();
		WelderManager.Welder thisWelder = welderManager.getWelder();
		if( thisWelder == null ) { return super.onContextItemSelected(item);}
		// Looks up the full joint by the row's reference; if none is found the item falls through
		// to the default handler.
		PostmanPat.PostmanPatJoint jobData = app.postmanPat.getJoint(thisWelder.Reference.toString(), dashboardJoint.reference);
		if( jobData == null ) { return super.onContextItemSelected(item); }

		switch( item.getItemId() ) {
    	case MENU_ID_OPEN_JOINT:
    		// Opens the joint's external page through whatever app handles a view intent for that
    		// URL.
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jobData.getExternalUrl("https://portal.example"))));
    		return true;
		case MENU_ID_CUTOUT_CONFIRM:
			// Posting needs the network, so the dialog is refused offline instead of failing
			// later.
			if( NetworkHelper.isNetworkAvailable(Messages.this) ) {
				// Starts a fresh draft, replacing any earlier one for another joint.
				m_confirmationObj = new CutoutConfirmationRequest(jobData.UID);
				showCutoutConfirmation();
			} else {
				showMessageBox("This operation requires an internet connection");
			}
			return true;
		default:
			return super.onContextItemSelected(item);
    	}

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case REQUEST_CAMERA_PIC:
    		// Goes on only when the camera reported success and the file it wrote exists.
    		if( resultCode == RESULT_OK && m_cutoutPhotoFile != null && m_cutoutPhotoFile.exists() ) {
        		String photoPath = m_cutoutPhotoFile.getAbsolutePath();
        		try {
        			// Halves each dimension, compresses to JPEG at quality 50 and stores it as
        			// base64; a failure is logged and the dialog is not reopened.
        			Bitmap photoBmp = autoScaleBitmap(BitmapFactory.decodeFile(photoPath), 0.5);
        			ByteArrayOutputStream baos = new ByteArrayOutputStream();
        			photoBmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        			byte[] bytes = baos.toByteArray();
        			m_confirmationObj.photo = Base64.encodeToString(bytes,  Base64.DEFAULT);
        			// Reopens the dialog, which now shows the photo tick.
        			showCutoutConfirmation();
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
    		} 
			break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Exceptions from the poll request are logged and swallowed so callers such as onResume carry
	 * on.
	 */
	private void refreshData(){
		try {
			app.postmanPat.checkForNewMessagesNow();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds new adapters from PostmanPat for the current welder and spinner choices, updates
	 * empty views and tab counts, and stops both refresh spinners.
	 */
	private void rebindAdapters() {
		Log.v("Messages", "rebindAdapters");

		WelderManager welderManager = WelderManager.getInstance();
		WelderManager.Welder welder = welderManager.getWelder();
		// Archive uses 1 January 1970 so all history is included; "New welds" uses today's local
		// midnight.
		DateTime cutoff = (new DateTime(1970,1,1,0,0));
		if (jointpicker.getSelectedItemPosition() == 0) {
			cutoff = (new DateTime().withTime(0, 0, 0, 0));}

		PostmanPat pp = app.postmanPat;
		PostmanPat.PostmanPatMessage[] messages = pp.getMessages(welder.Reference.toString(), messagepicker.getSelectedItemPosition() == 0);

		// Messages are added in the order PostmanPat returns them.
		m_messages = new MessagesDataAdapter(this, R.layout.activity_messages_element);
		for (PostmanPat.PostmanPatMessage msg : messages) {
			m_messages.add(msg);
		}

		m_dashboardJoints = new DashboardJointsDataAdapter(this, R.layout.activity_dashboard_element);
		PostmanPat.PostmanPatJoint[] joints = pp.getJointHistory(welder.Reference.toString(), cutoff);
		// A null joint history leaves the dashboard with pending uploads only.
		if (joints != null) {
			for (PostmanPat.PostmanPatJoint joint : joints) {
				m_dashboardJoints.add(joint);
			}
		}
		// Pending local uploads are appended after the history; if reading them throws, the
		// history is still shown.
		try {
			addPendingUploads();
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		messages_empty.setVisibility(m_messages.isEmpty() ? View.VISIBLE : View.GONE);
		pendingjobs_empty.setVisibility(m_dashboardJoints.isEmpty() ? View.VISIBLE : View.GONE);
		// Tab titles carry counts, for example "Messages (3)" and "Dashboard (5)".
		TextView messagetoptxt = tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		messagetoptxt.setText(String.format("%s (%d)", "Messages", m_messages.getCount()));
		TextView dashboard = tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		dashboard.setText(String.format("%s (%d)", "Dashboard", m_dashboardJoints.getCount()));
		
		((ListView)findViewById(R.id.messagelist)).setAdapter(m_messages);
		((ListView)findViewById(R.id.pendingjobs)).setAdapter(m_dashboardJoints);
		refresh_dashboard.setRefreshing(false);
		refresh_messages.setRefreshing(false);
	}
	
	/**
	 * Adds each locally stored record in Pending status as an uploading row; a record that loads
	 * as null is skipped.
	 */
	private void addPendingUploads() throws IOException, BDIDataReadException {
		for( UUID id : app.localData.getBeadDataInStatus(this, BeadDataStatus.Pending) ) {
			BeadData bdiData = app.localData.getBDIData(this, BeadDataStatus.Pending, id);
			if( bdiData != null ) {
				m_dashboardJoints.addUploadingJob(bdiData);
			}
		}
	}
	
	/**
	 * Both tabs get an empty tag and are told apart only by their order.
	 */
	private void addTab(String text, int layoutresourceid) {
		TabHost.TabSpec tspec = tabhost.newTabSpec("");
		tspec.setIndicator(text);
		tspec.setContent(layoutresourceid);
		tabhost.addTab(tspec);
	}
	
	/**
	 * Rebuilds the dialog from m_confirmationObj each time, so anything typed must be copied back
	 * with saveCutoutConfirmation before the dialog goes away.
	 */
	private void showCutoutConfirmation() {
		if( m_alertDialog != null ) {
			m_alertDialog.dismiss();
		}
		// With no draft there is nothing to show.
		if( m_confirmationObj == null ) { return; }
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Messages.this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_cutout_confirmation, null);
		((EditText)dialogView.findViewById(R.id.cutoutComments)).setText(m_confirmationObj.comments);
		((Button)dialogView.findViewById(R.id.cutoutPhoto)).setText(String.format("%s%s", "Add photo", m_confirmationObj.photo.isEmpty() ? "" : " \u2713"));
		((Switch)dialogView.findViewById(R.id.cutoutReturn)).setChecked(m_confirmationObj.returnJoint);
		((Button)dialogView.findViewById(R.id.cutoutPhoto)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the camera; the dialog's typed values are saved first inside
				// onCutoutTapped.
				Messages.this.onCutoutTapped(dialogView);
			}});
		alertDialog.setView(dialogView);
		// Titled with the record id, for example "Cut-out 1234".
		alertDialog.setTitle(String.format("%s %d", "Cut-out", m_confirmationObj.recordid));
		alertDialog.setCancelable(true);
		alertDialog.setIcon(android.R.drawable.ic_dialog_info);
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Without a photo nothing is sent: the notice's OK saves the typed values and
				// reopens the dialog.
				if( m_confirmationObj.photo.isEmpty() ) {
					MessageBoxCallback ack = new MessageBoxCallback() {
						@Override
						public void execute(boolean confirmed) {
							saveCutoutConfirmation(dialogView);
							showCutoutConfirmation();
						}
					};
					showMessageBox("No photos have been taken for this weld yet", ack);
				} else {
					// Builds the payload from the draft's photo and record id, the location
					// service's current position and accuracy, and the dialog's live comments
					// (trimmed) and return switch.
					Gson gson = GsonProvider.DefaultGson();
					ConfirmationPostObject cpo = new ConfirmationPostObject();
					cpo.JRID = m_confirmationObj.recordid;
					cpo.Image = m_confirmationObj.photo;
					cpo.Lat = app.locationService.service.getLatitudeString();
					cpo.Lon = app.locationService.service.getLongitudeString();
					cpo.GpsAccuracy = app.locationService.service.getAccuracy();
					cpo.Welder = WelderManager.getInstance().getWelder().Reference;
					cpo.Comments = ((EditText)dialogView.findViewById(R.id.cutoutComments)).getText().toString().trim();
					cpo.Return = ((Switch)dialogView.findViewById(R.id.cutoutReturn)).isChecked();
					String json = gson.toJson(cpo);
					MessageBoxCallback confirmCallback = new MessageBoxCallback() {
						@Override
						public void execute(boolean confirmed) {
							onCutOutConfirmed(confirmed, json);
						}
						
					};
					// The same callback handles both buttons, so it receives true for OK and false
					// for No.
					showMessageBox("Are you sure you want to confirm this joint as cut out?", confirmCallback, confirmCallback);
				}
			}
		});
		m_alertDialog = alertDialog.create();
		m_alertDialog.show();
	}
	
	/**
	 * Only a confirmed choice posts; on No the dialog is simply not reopened, though the draft is
	 * kept.
	 */
	private void onCutOutConfirmed(boolean confirmed, final String json) {
		if( confirmed ) {
			m_progressdialog.setMessage("Please Wait");
			m_progressdialog.setCancelable(false);
			m_progressdialog.show();
			// The HTTP call is blocking, so it runs on a worker thread and the completion updates
			// the UI.
			runInBackground(this, new RunnableWithException() {
				@Override
				public void run() throws Exception {
				try {
					URL url = app.postmanPat.createUrlProvider().messageHandler().setCutoutConfirmation().url();
					Request req = new Request.Builder()
							.url(url)
							.tag("showCutoutConfirmation")
							.post(new RequestBody() {
								@Override
								public MediaType contentType() {
									return MediaType.parse("application/json");
								}
								@Override
								public void writeTo(BufferedSink bufferedSink) throws IOException {
									bufferedSink.write(json.getBytes());
								}})
							.build();
					OkHttpClient httpClient = HttpHelper.get();
					Response resp = httpClient.newCall(req).execute();
					JSONObject ret = new JSONObject(resp.body().string());
					// A positive ConfirmationId shows success; an Error field is thrown so the
					// completion shows its text; a reply with neither ends with no error and no
					// message.
					if( ret.has("ConfirmationId") ) {
						int result = ret.getInt("ConfirmationId");
						if( result > 0 ) {
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									showMessageBox("Cut-out completed OK", null);
								}});
						}
					} else if( ret.has("Error") ) {
						throw new Exception(ret.getString("Error"));
					}
				} catch( Exception ex ) {
					ex.printStackTrace();
					// Rethrown so runInBackground hands it to the completion callback.
					throw ex;
				}
				}
			}, new RunnableWithExceptionThrown() {
				@Override
				public void run(Exception error) {
					// This completion runs on the UI thread whether the post succeeded or threw.
					// The request is cleared only on success; a failure is shown, and the dialog
					// opens again with the request kept.
					if( error == null ) {
						m_confirmationObj = null;
					} else {
						showMessageBox("Cut-out confirmation failed: " + error.getMessage(), new MessageBoxCallback() {
							@Override
							public void execute(boolean confirmed) {
								showCutoutConfirmation();
							}
						});
					}
					// Refreshes both lists after either outcome before the wait dialog closes.
					onRefresh();
					m_progressdialog.dismiss();
				}
				});
		}
	}
	
	private void onCutoutTapped(View view) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Proceeds only when some app can handle the capture intent.
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        try {
	        	// Copies the typed comments and switch into the draft before leaving for the
	        	// camera.
	        	saveCutoutConfirmation(view);
	            File storageDir;
	            // Without writable external storage the tap does nothing.
	            if( !FileHelper.getExternalStorageState().ExternalStorageWritable ) { return;}
	            
	            storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	            storageDir.mkdirs();
	            // The file path
	            m_cutoutPhotoFile = File.createTempFile("cutout_photo",  "jpg", storageDir);
	            m_cutoutPhotoFile.delete();
	            if (!m_cutoutPhotoFile.createNewFile()){
	            	Log.e("Messages", "Could not create new file"); 
	            	return;
	            }

	            // The camera writes through a FileProvider URI, whose authority must match a
	            // provider declared for this app.
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.dalrelor.bdi.fileprovider", m_cutoutPhotoFile));
	            startActivityForResult(takePictureIntent, REQUEST_CAMERA_PIC);
	        } catch( Exception ex ) {
	            ex.printStackTrace();// Error occurred while creating the File
	        }
	    }
	}
	
	/**
	 * Copies the untrimmed comments and the return switch into the draft; the photo field is left
	 * as it is.
	 */
	private void saveCutoutConfirmation(View dialogView) {
		if( m_confirmationObj == null ) { return; }
		m_confirmationObj.comments = ((EditText)dialogView.findViewById(R.id.cutoutComments)).getText().toString();
		m_confirmationObj.returnJoint = ((Switch)dialogView.findViewById(R.id.cutoutReturn)).isChecked();
		
	}
	
	/**
	 * Scales both sides by the factor, for example 4000x3000 at 0.5 gives 2000x1500; on
	 * OutOfMemoryError it retries at 0.1 less, so 0.4 gives 1600x1200, while other exceptions go
	 * to the caller.
	 */
	private Bitmap autoScaleBitmap(Bitmap srcBmp, double scale) throws Exception {
		Bitmap photoBmp = null;
		try {
			photoBmp = Bitmap.createScaledBitmap(srcBmp, (int)((double)srcBmp.getWidth()*scale), (int)((double)srcBmp.getHeight()*scale), true);
		} catch( OutOfMemoryError ex1 ) {
			ex1.printStackTrace();
			photoBmp = autoScaleBitmap(srcBmp, scale-0.1);
		} catch( Exception ex2 ) {
			throw ex2;
		}
		return photoBmp;
	}

	/**
	 * Either spinner changing rebuilds both lists.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		rebindAdapters();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * A change to local bead data triggers a new poll on the UI thread.
	 */
	private final ILocalData.BDIDataChangedHandler bdiDataChangedHandler = new ILocalData.BDIDataChangedHandler() {
		@Override
		public void onDataChanged(BeadDataStatus status, UUID recordId) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					refreshData();
				}});
		}};

	/**
	 * Forwards upload progress to the dashboard row with that UUID on the UI thread.
	 */
	private final IRemoteData.ProgressListener uploadProgressListener = new IRemoteData.ProgressListener() {
		@Override
		public void updateProgress(final UUID id, final int percentage) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					m_dashboardJoints.updateUploadProgress(id, percentage);
				}});
		}};
		
    /**
     * Information box with a single OK button and no callback.
     */
    public void showMessageBox(String message) {
    	showMessageBox(message, null, null);
    }
    public void showMessageBox(String message, final MessageBoxCallback yes) {
    	showMessageBox(message, yes, null);
    }
    /**
     * Uses the app's OK and No strings as button texts.
     */
    public void showMessageBox(String message, final MessageBoxCallback yes, final MessageBoxCallback no) {
    	showMessageBox(message, yes, getResources().getString(R.string.ok), no, getResources().getString(R.string.no));
    }
    /**
     * The box cannot be cancelled, so the user must press a button.
     */
    public void showMessageBox(CharSequence message, final MessageBoxCallback yes, String yesText, final MessageBoxCallback no, String noText) {
    	AlertDialog.Builder ab = new AlertDialog.Builder(Messages.this)
		.setTitle(getResources().getText(R.string.app_name).toString())
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false);
    	// With no callbacks, OK just closes the box.
    	if( (yes == null) && (no == null) ) {
    		ab.setPositiveButton(getResources().getText(R.string.ok).toString(), null);
    	} else {
    		// With callbacks, OK calls yes with true, and a No button calling no with false is
    		// added only when no is given.
    		ab.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				yes.execute(true);
    	    	}
    		});
			if( no != null ) {
				ab.setNegativeButton(noText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
    					no.execute(false);
	    		}});
			}
    		
    	}
		ab.create().show();
    }
    
    /**
     * Called with true from the positive button and false from the negative one.
     */
    public interface MessageBoxCallback {
    	public void execute(boolean confirmed);
    }

	public static interface RunnableWithException { public void run() throws Exception; }
	public static interface RunnableWithExceptionThrown { public void run(Exception ex); }
	/**
	 * Starts a new thread for each call; there is no pool or queue.
	 */
	public static void runInBackground(final Activity sender, final RunnableWithException task, final RunnableWithExceptionThrown cb) {
		new _runInBackground(sender, task, cb).start();
	}
	public static class _runInBackground extends Thread {
		private final Activity _sender;
		private final RunnableWithException _task;
		private final RunnableWithExceptionThrown _cb;
		
		public _runInBackground(final Activity sender, final RunnableWithException task, final RunnableWithExceptionThrown cb) {
			_sender = sender;
			_task = task;
			_cb = cb;
		}
		
		@Override
		public void run() {
			// Stays null on success, so the callback receives null only when the task finished
			// without throwing.
			Exception caughtError = null;
			try {
				_task.run();
			} catch( Exception ex ) {
				caughtError = ex;
			} finally {
				// the callback always runs on the UI thread, with the task's exception if there was one
				if( _cb != null ) {
					final Exception _finalError = caughtError;
					_sender.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							_cb.run(_finalError);
						}});
				}
			}
		}
	}
}
