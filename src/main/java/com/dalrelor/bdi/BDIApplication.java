/*
 * Builds the objects shared by every screen when the process starts: the local and remote data
 * stores, the location service manager, the update manager and a configured PostmanPat. Before the
 * remote store is created, it moves older data from internal storage to the local store's paths.
 * Screens then call start/stop pairs to bind the upload service, register battery and storage
 * receivers, and run an hourly welder refresh. The binding flag, the schedule future and its
 * heartbeat live here and are read from both the scheduler thread and the main thread. Outgoing
 * URLs are decorated with installation tracking data for the current welder.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.data.IRemoteData;
import com.dalrelor.bdi.data.LocalData;
import com.dalrelor.bdi.data.RemoteData;
import com.dalrelor.bdi.factory.InstallationTrackingDataFactory;
import com.dalrelor.bdi.helpers.DeviceInfoHelper;
import com.dalrelor.bdi.helpers.FileHelper;
import com.dalrelor.bdi.helpers.TLSSocketFactory;
import com.dalrelor.bdi.interfaces.AsyncTaskCallback;
import com.dalrelor.bdi.logic.BDIManager;
import com.dalrelor.bdi.logic.StatusManager;
import com.dalrelor.bdi.logic.UpdateManager;
import com.dalrelor.bdi.managers.PostmanPat;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.dalrelor.bdi.objects.Version;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import uk.co.elririx.cplogin.managers.WelderManager;

/*	
** Application singleton
** Holds objects that needs to be globally accessible, such as
** the data manager.
** Also maintains service connections as these should not be destroyed
** on every screen change.
 */
public class BDIApplication extends Application implements PostmanPat.UrlDecorator{
	UpdateManager updateManager;
	
	/**
	 * Stays null until setBDIManager is called; nothing in this class creates it.
	 */
	private BDIManager bdiDataManager;

    WelderManager welderManager;
    LocationServiceManager locationService;
	UploadService uploadService;
	/**
	 * Set only in onServiceConnected and cleared on unbind or disconnect; it stops a second
	 * bindService call, and stops unbindService being called for a connection that is not bound,
	 * which would throw.
	 */
	boolean uploadServiceBound = false;

	PostmanPat postmanPat;
	ILocalData localData;
	IRemoteData remoteData;

	/**
	 * Set by startExternalStorageReceiver and not cleared by stopExternalStorageReceiver, so a
	 * later direct call to updateExternalStorageState still reaches the last callback.
	 */
	private ExternalStorageUpdatedCallback externalStorageUpdatedCallback;
	// One thread for the app's life; each start of the schedule reuses it.
	private final ScheduledExecutorService updateProfileScheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Future for the current hourly refresh; replaced on each start, cancelled by
	 * stopWelderUpdateScheduler or by a tick that finds the heartbeat too old.
	 */
	private ScheduledFuture<?> updateProfileSchedule;
	/**
	 * System.nanoTime of onCreate or of the last forced schedule start; because nanoTime is
	 * monotonic, changes to the wall clock cannot make a tick think the app was recently active.
	 */
	private long lastUpdateProfileScheduleHeartbeat;
	
	/**
	 * Makes checkIfLatestVersion run one check per process unless the caller forces another.
	 */
	boolean checkedForUpdates = false;

    private WelderManager.Welder lastWelder;
	
	private final BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The raw level is passed through unscaled, and 0 is used when the extra is absent.
			int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            StatusManager.getInstance().setBatteryLevel(rawLevel);
		}
	};

	private final BroadcastReceiver externalStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateExternalStorageState();
		}		
	};

	private final ServiceConnection uploadServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(getLogTAG(), "Upload service connected");
			
    		// The cast holds only while UploadService returns this binder type from onBind.
    		UploadService.UploadServiceBinder serviceBinder = (UploadService.UploadServiceBinder) binder;
    		uploadService = serviceBinder.getService();
    		uploadServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {	
			Log.d(getLogTAG(), "Upload service disconnected");

			// uploadService is kept after a disconnect, so updateUploadServiceNotification may
			// still call the old instance.
			uploadServiceBound = false;
		}		
	};

	private static final String TAG = BDIApplication.class.getSimpleName();
	public static final String SUPPORT_NUMBER = "+440000000000";

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be created before performUpgradeChecks, which reads its target paths.
        localData = new LocalData();

        // perform data upgrades if required

        performUpgradeChecks();

        remoteData = new RemoteData();
        
        welderManager = WelderManager.getInstance();
		// Created here but not started; activityBound starts it the first time a screen needs it.
		locationService = new LocationServiceManager(this, new LocationService());
		updateManager = UpdateManager.getInstance();

		// Seeds the heartbeat so that ticks in the first hour after launch do not cancel an
		// unforced schedule.
		lastUpdateProfileScheduleHeartbeat = System.nanoTime();
		
		// The root directory is asked of localData on every call rather than fixed here.
		postmanPat = new PostmanPat(new PostmanPat.RootFileProvider() {
			@Override
			public File getPostmanPatMessagesRootFile() {
				return localData.getWelderMessagesRootPath(BDIApplication.this);
			}
		}, this);
		
		PostmanPat.PostmanPatSettings postmanPatSettings = new PostmanPat.PostmanPatSettings();
		
		// All fields share one try, so if the package lookup or the socket factory throws, the
		// fields after that point stay unset, and the partly filled settings are still applied
		// below.
		try {
			postmanPatSettings.AppName = "BlueBox";
			postmanPatSettings.LogTag = "BDI.Main";
			postmanPatSettings.Root = "BDI";
			postmanPatSettings.AppVersion = new Version(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).toString();
			postmanPatSettings.InstallId = Preferences.getInstallationId(this);
			postmanPatSettings.SecureSocketFactory = new TLSSocketFactory();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		postmanPat.setSettings(postmanPatSettings);
	}
	
	public void updateExternalStorageState() {
		FileHelper.GetExternalStorageStateResult state = FileHelper.getExternalStorageState();
		
		StatusManager.getInstance().setExternalStorageWritable(state.ExternalStorageWritable);

		if (externalStorageUpdatedCallback != null) {
			externalStorageUpdatedCallback.onExternalStorageStateUpdated(state.ExternalStorageAvailable, state.ExternalStorageWritable);
		}
	}

	@Override
	public HttpUrl.Builder decorate(HttpUrl.Builder url) {
		// The welder's Reference must be a UUID string in canonical form, otherwise
		// UUID.fromString throws and the URL is not decorated.
		return InstallationTrackingDataFactory.getInstallationTrackingData(this, UUID.fromString(welderManager.getWelder().Reference)).decorate(url);
	}

	private void performUpgradeChecks() {
		// Runs while the recorded version is below 1.5.0; the new version is stored only after
		// both copies succeed, so a failed copy is retried on the next launch.
		Version currentUpgradeVersionCheck = Preferences.getLatestUpgradeVersionCheckCompleted(this);

		if (currentUpgradeVersionCheck.compareTo(BDIManager.VERSION_1_5_0) < 0) {
			try {
				File bdiDataRootDirectory = new File(getFilesDir(), LocalData.DIRECTORY_BDI_DATA);

				if (bdiDataRootDirectory.exists()) {
					FileHelper.copyDirectory(bdiDataRootDirectory, localData.getBDIDataRootPath(this), true);
				}

				File firmwareRootDirectory = new File(getFilesDir(), LocalData.DIRECTORY_FIRMWARE);

				if (firmwareRootDirectory.exists()) {
					FileHelper.copyDirectory(firmwareRootDirectory, localData.getOfflineFirmwareDataRootPath(this), true);
				}

				Preferences.setLatestUpgradeVersionCheckCompleted(this, new Version(DeviceInfoHelper.getAppVersion(this)));
			} catch (Exception e) {
				Log.e(getLogTAG(), "Unable to migrate welder/firmware data to SD card", e);
			}
		}

	}

	public BDIManager getBDIManager() {
        return this.bdiDataManager;
    }
	
	public void setBDIManager(BDIManager manager) {
        this.bdiDataManager = manager;
    }
	
	public boolean uploadServiceRunning() {
		// Check if our service is running
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Matches on the service's class name among the running services the system reports.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (UploadService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;	
	}
	
	public void startUploadServiceIfRequired() {
		// Start the upload service if needed and bind to it
    	Intent uploadServiceIntent = new Intent(this, UploadService.class);
    	
        // Starts the service first, then binds only if it now shows as running and is not already
        // bound, so repeated calls neither restart nor double-bind.
        if (!uploadServiceRunning()) {
        	Log.d(getLogTAG(), "Starting upload service");
        	startService(uploadServiceIntent);
        }
        
        if (uploadServiceRunning()) {
    		if (!uploadServiceBound) {
    			Log.d(getLogTAG(), "Binding to upload service");
    			// BIND_AUTO_CREATE keeps the binding valid even if the service is later stopped
    			// and recreated.
    			bindService(uploadServiceIntent, uploadServiceConnection, BIND_AUTO_CREATE);
    		}
        }
	}
	
	public void stopUploadService() {
		try {
			Log.d(getLogTAG(), "Stopping upload service");
			// Stops the service before unbinding; an IllegalArgumentException from either call is
			// ignored.
			stopService(new Intent(this, UploadService.class));
			unbindUploadService();
		} catch (IllegalArgumentException ex) {
    		// Already detached
    	}
	}
	
	public void unbindUploadService() {
    	if (uploadServiceBound) {
    		Log.d(getLogTAG(), "Unbinding upload service");
    		unbindService(uploadServiceConnection);
 	    	uploadServiceBound = false;
    	}
	}
	
	public void toggleUploadService() {
    	// Get the current state of the service
    	if (!uploadServiceRunning()) {
    		startUploadServiceIfRequired();
    	} else {
    		stopUploadService();
    	}
		
	}
	
	public void updateUploadServiceNotification() {
		// Null until the first connection; before then the call does nothing.
		if(uploadService != null) {
			uploadService.updateNotification();
		}
	}

	public void activityBound() {
		Log.v(getLogTAG(), "Activity binding");
		
		if (!locationService.isBound()) {
			locationService.startService();
		}
    }
	
	public void startBatteryLevelReceiver() {
		// Battery broadcasts are sticky, so the receiver gets the current level as soon as it is
		// registered.
		registerReceiver(this.batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	public void stopBatteryLevelReceiever() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is ignored here.
			unregisterReceiver(this.batteryLevelReceiver);
		} catch (IllegalArgumentException ex) {
    		// Already detached
    	}
	}
	
	public void startExternalStorageReceiver(ExternalStorageUpdatedCallback callback) {
		// Ensure we get notifications from removable cards being inserted / removed
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// These broadcasts carry the card's file: uri, so the filter must name that scheme.
		filter.addDataScheme("file");
		
		// The callback is stored after registration and then fed the current state directly, so
		// the caller sees a value without waiting for a mount or removal.
		registerReceiver(externalStorageReceiver, filter);
		
		this.externalStorageUpdatedCallback = callback;
		
		updateExternalStorageState();
	}
	
	public void stopExternalStorageReceiver() {
		try {
			unregisterReceiver(externalStorageReceiver);
		} catch (IllegalArgumentException ex) {
    		// Already detached
    	}
	}
	
	public LocationServiceManager getLocationService() {
		if (locationService == null) {
			Log.w(getLogTAG(), "Location service null");
			return null;
		}

		return locationService;
	}
	
	public Location getLocationData() {
		if (locationService == null) {
			Log.w(getLogTAG(), "Location service null");
			return null;
		}

		// Returns null only when the manager itself is missing; otherwise the value comes from the
		// wrapped service.
		return locationService.service.getLocationData();
	}
	
	public void updateLocation() {
		if(locationService != null) {
			locationService.updateLocation();
		}
	}
	
	public void startResetWelderUpdateScheduler(boolean force) {
		// Cancels the previous future first, so only one refresh schedule runs on the single
		// scheduler thread.
		stopWelderUpdateScheduler();

		Log.v(getLogTAG(), "Starting update profile scheduler");
		
		// Example: last checked 45 minutes ago gives a first run in 15 minutes; 60 or more gives
		// 0; a stored time 10 minutes in the future gives -10 and a delay of 70.
		long minutesSinceLastCheck = TimeUnit.MILLISECONDS.toMinutes(new Date().getTime() - Preferences.getWelderLastChecked(this).getTime());
				
		// If we haven't checked for 60 minutes or more then check now

		int nextCheckInMinutes = minutesSinceLastCheck > 60 ? 0 : (int)(60 - minutesSinceLastCheck);
		Calendar nextCheckDate = Calendar.getInstance();
		nextCheckDate.add(Calendar.MINUTE, nextCheckInMinutes);
		
		// Only a forced start renews the heartbeat; an unforced restart keeps the old one, so the
		// schedule may end itself at its next tick.
		if (force) {
			lastUpdateProfileScheduleHeartbeat = System.nanoTime();
		}
		
		Log.v(getLogTAG(), String.format("Next check due in %d minutes (%s)", nextCheckInMinutes, nextCheckDate.getTime()));
		
		// Check if for an update every 60 minutes
		
		updateProfileSchedule = updateProfileScheduler.scheduleAtFixedRate(new Runnable() {
		    public void run() {
			    new Handler(Looper.getMainLooper()).post(new Runnable() {
	                
	                @Override
	                public void run() {
	                    long elapsedSecondsSinceLastHeartbeat = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - lastUpdateProfileScheduleHeartbeat);
	                    long maxDurationConsideredActiveSeconds = TimeUnit.MINUTES.toSeconds(60);

	                    // Check if the thread hasn't checked in for more than 1 hour, if so stop execution
	                    final boolean shouldCancel = elapsedSecondsSinceLastHeartbeat > maxDurationConsideredActiveSeconds;

	                    try {
	                        RefreshWeldersAsyncTask refreshWeldersTask = new RefreshWeldersAsyncTask(BDIApplication.this, welderManager, new AsyncTaskCallback<Void, RefreshWeldersAsyncTask.ProgressUpdate, Integer>() {
	                            @Override
	                            public void onPostExecute(Integer result) {
	                                if (shouldCancel && updateProfileSchedule != null) {
	            						Log.v(getLogTAG(), "Cancelling updateProfileSchedule");

	            						// By this time the scheduler thread has already returned
	            						// from its run, so cancelling only stops future ticks.
	            						updateProfileSchedule.cancel(true);
	            					}
	                            }

	                            @Override
	                            public void onPreExecute() {}

	                            @Override
	                            public void doInBackground(Void... params) {}

	                            @Override
	                            public void onProgressUpdate(RefreshWeldersAsyncTask.ProgressUpdate... progress) {}
	                            
	                            @Override
	                            public void onCancelled() {}
	                        }, null);

	                        refreshWeldersTask.execute();
	    				} catch(Exception ex) {
	    					Log.e(getLogTAG(), "Error during updateProfileSchedule thread", ex);
	    					
	    					// Applies the same stale-heartbeat rule when building or starting the
	    					// task throws, so a failing refresh does not keep the schedule alive
	    					// forever.
	    					if (shouldCancel && updateProfileSchedule != null) {
	    						Log.v(getLogTAG(), "Cancelling updateProfileSchedule");

	    						updateProfileSchedule.cancel(true);
	    					}
	    				}
	                }
	            });
		    }
		}, nextCheckInMinutes, 60, TimeUnit.MINUTES);
	}
	
	protected void stopWelderUpdateScheduler() {
		if (updateProfileSchedule != null) {
			Log.v(getLogTAG(), "Shutting down update profile schedule");

			// Passing false lets a tick in progress finish; the future field is left set.
			updateProfileSchedule.cancel(false);
		}
	}
		
	public void checkIfLatestVersion(Activity activity, InstallationTrackingData installationTrackingData, final boolean silent, final boolean force) {
    	if (activity == null) {
    		// The update check needs an activity; null is rejected before any state changes.
    		throw new IllegalArgumentException("Activity must not be null.");
    	}
    	
		if (force || !checkedForUpdates) {
			// Set before the asynchronous check, so a check that fails still counts and later
			// unforced calls do nothing.
			checkedForUpdates = true;
	    	
			updateManager.checkForUpdates(activity, installationTrackingData, silent, new UpdateManager.HasLatestVersionCallback() {
				@Override
				public void hasLatestVersion(boolean yes) {
					// The callback reports whether this is the latest version, so the status flag
					// is its inverse.
					StatusManager.getInstance().setUpdateAvailable(!yes);
				}
			});
		}
    }
	
	public void phoneSupport(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
		
			// On devices without telephony no dialog appears and the call returns quietly.
			if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				// Needs an activity context to show the dialog; any failure while building or
				// showing it is logged below. The dialog cannot be dismissed by back or an outside
				// tap, so the user must choose yes or no.
				new AlertDialog.Builder(context)
					.setTitle(context.getResources().getText(R.string.app_name))
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(context.getResources().getText(R.string.dialog_contact_support_confirm))
					.setNegativeButton(context.getResources().getText(R.string.no).toString(), null)
					.setPositiveButton(context.getResources().getText(R.string.yes).toString(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
							        // ACTION_DIAL opens the dialler with the number filled in but
							        // does not place the call.
							        Intent intent = new Intent(Intent.ACTION_DIAL);
							        intent.setData(Uri.parse("tel:" + SUPPORT_NUMBER));

							        context.startActivity(intent);
								} catch(Exception ex) {
									Log.v(getLogTAG(), ex.getMessage());
								}
							}
					  })
					.create().show();
			}
		} catch (Exception ex) {
			Log.e(getLogTAG(), "Error setting up phone support", ex);
		}
	}

    public WelderManager.Welder getLastWelder() {
        return this.lastWelder;
    }

    public void setLastWelder() {
        // Takes a snapshot of the welder held by the WelderManager singleton at the moment of the
        // call; later welder changes do not update it.
        this.lastWelder = WelderManager.getInstance().getWelder();
    }

	private String getLogTAG() {
		return TAG;
	}
	
	/**
	 * Called from updateExternalStorageState, both when receiving starts and on each media mount
	 * or removal broadcast.
	 */
	public interface ExternalStorageUpdatedCallback {
		void onExternalStorageStateUpdated(boolean externalStorageAvailable, boolean externalStorageWritable);
	}
}
