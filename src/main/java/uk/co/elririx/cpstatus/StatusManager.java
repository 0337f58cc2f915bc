/*
 * Polls device health on a repeating timer and shows the result as a coloured status label on an
 * Activity. setContext stores the Activity and label id, then calls start, which sets up a
 * location source, starts GpsHelper, posts the polling runnable and registers a battery receiver.
 * Every ten seconds the runnable rebuilds statusFlags under STATUS_LOCK by adding one ProblemTypes
 * bit per enabled check. raiseStatusChanged then maps those bits through getStatusType to a colour
 * and text on the UI thread. Tapping the label shows getProblems in a dialog, and unsetContext
 * calls stop to cancel the polling, GPS and receiver.
 */
package uk.co.elririx.cpstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import uk.co.elririx.cpstatus.helpers.GpsHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;

public class StatusManager
{
 	/**
 	 * Only the deprecated getInstance reads or writes this.
 	 */
 	static StatusManager instance;
    /**
     * Static, so polls from every StatusManager instance run one at a time.
     */
    private static final Object STATUS_LOCK = new Object();
    /**
     * The gap between the end of one poll and the start of the next: 10,000 ms.
     */
    private final long UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    /**
     * 15,000 ms, used by the three-argument setContext. Until this much time has passed since
     * start, the location check skips the no-fix and poor-accuracy flags.
     */
    public final long GPS_SETTLE_TIME_DEFAULT = TimeUnit.SECONDS.toMillis(15);
    /**
     * Runs the polling runnable, on the looper given to the constructor or else on the
     * constructing thread's looper.
     */
    private final Handler handler;
    private final PollConfig pollConfig;
    /**
     * In milliseconds, set by setContext.
     */
    private long gpsSettleTime;
    private boolean gpsSettled;
    /**
     * Nanoseconds from elapsedRealtimeNanos. pollLocationSignal converts the elapsed difference to
     * milliseconds before comparing it with gpsSettleTime.
     */
    private long startTime;

	public enum StatusTypes {
		Green,
		Amber,
		Red
	}
	
	/**
	 * Every value except OK is a distinct power of two, so problems combine into one int bit mask.
	 * OK is 0, so adding it leaves the mask unchanged.
	 */
	public enum ProblemTypes {
		OK (0),
		NoDataConnection (1),
		SlowDataConnection (2),
		LocationServicesDisabled (4),
		LocationServicesRestricted (8),
		LocationServicesNoLocation (16),
		LocationServicesPoorAccuracy (32),
		FreeSpaceCritical (64),
		FreeSpaceLow (128),
		QueueLimitMaximum (256),
		QueueLimitHigh (512),
		UpdateAvailable (1024),
		BluetoothOff (2048),
		ExternalStorageNotAvailable (4096),
		WelderNoSync (8192),
		BatteryCritical (16384),
		BatteryLow (32768);

		private int value;

		private ProblemTypes(int value){
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public interface StatusManagerLogCallback {
		void onMessageCallback(String message);
	}

	/**
	 * Every check starts enabled and each without method switches one off. With no looper set, the
	 * handler binds to the looper of the thread that calls build.
	 */
	public static class Builder {

		private boolean pollLocation = true,
				pollNetwork = true,
				pollBluetooth = true,
				pollFreeStorage = true,
				pollBattery = true,
				lowAccuracyGpsShouldBeAmber = true;

		private Looper statusPollLooper;

		public Builder withLooper(final Looper looper){
			statusPollLooper = looper;
			return this;
		}

		/**
		 * The poor-accuracy flag is still set and still listed by getProblems, but getStatusType
		 * no longer turns Amber for it.
		 */
		public Builder lowAccuracyGpsShouldNotChangeStatusBarColour(){
			lowAccuracyGpsShouldBeAmber = false;
			return this;
		}

		public Builder withoutLocation(){
			pollLocation = false;
			return this;
		}

		public Builder withoutNetwork(){
			pollNetwork = false;
			return this;
		}

		public Builder withoutBluetooth(){
			pollBluetooth = false;
			return this;
		}

		public Builder withoutFreeStorage(){
			pollFreeStorage = false;
			return this;
		}

		public Builder withoutBattery(){
			pollBattery = false;
			return this;
		}

		public Builder(){ }

		public StatusManager build(){
			final StatusManager statusManager =
					new StatusManager(statusPollLooper, new PollConfig(pollLocation, pollNetwork, pollBluetooth, pollFreeStorage, pollBattery));

			// This option is not part of PollConfig, so it is applied to the instance after
			// construction.
			if (!lowAccuracyGpsShouldBeAmber){
				statusManager.shouldLowAccuracyBeAmber = false;
			}

			return statusManager;
		}

	}

	/**
	 * Switches read by the polling runnable on each pass. pollFreeStorage gates both the mounted
	 * check and the free-space check.
	 */
	private static class PollConfig {
		private final boolean pollLocation,
				pollNetwork,
				pollBluetooth,
				pollFreeStorage,
				pollBattery;

		static PollConfig Default(){
			return new PollConfig(true, true, true, true, true);
		}

		public PollConfig(final boolean pollLocation,
						   final boolean pollNetwork,
						   final boolean pollBluetooth,
						   final boolean pollFreeStorage,
						   final boolean pollBattery) {

			this.pollLocation = pollLocation;
			this.pollNetwork = pollNetwork;
			this.pollBluetooth = pollBluetooth;
			this.pollFreeStorage = pollFreeStorage;
			this.pollBattery = pollBattery;
		}
	}

	int statusLabelId = 0;
	private GPSHandler gpsHandler;
	private boolean useCPStatusGPS;
	int statusFlags = 0;
	int lastKnownBatteryLevel = 0;
	Activity context = null;
	StatusManagerLogCallback logCallback = null;

	private boolean shouldLowAccuracyBeAmber = true;

	/**
	 * @deprecated Make a new StatusManager with a constructor in your class, and use that instead
	 */
	@Deprecated
	public static synchronized StatusManager getInstance() {
		  // Created lazily under the class lock, with every check enabled and the calling thread's
		  // looper.
		  if (instance == null) {
			  instance = new StatusManager();
		  }
		  return instance;
	}

	public StatusManager() {
		this(null, PollConfig.Default());
	}

	public StatusManager(final Looper looper, final PollConfig pollConfig) {
		// A Handler built without a looper binds to the calling thread's looper, so this path
		// needs a thread that has one.
		if (looper == null) {
			handler = new Handler();
		} else {
			handler = new Handler(looper);
		}

		this.pollConfig = pollConfig;
	}

	@Override
	protected void finalize() throws Throwable {
		// Drops any queued polls so none run once the object is collected.
		handler.removeCallbacksAndMessages(null);
		super.finalize();
	}

	private ProblemTypes pollExternalStorage(){
		// Any state other than MEDIA_MOUNTED, including read-only, counts as unavailable.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return ProblemTypes.ExternalStorageNotAvailable;
		}
		else {
			return ProblemTypes.OK;
		}
	}

	private ProblemTypes pollDataSpeed() {
		// An exception from NetworkHelper is logged and the check reports OK, so a failed check
		// sets no flag.
		try {
			if (!NetworkHelper.isConnected(context))
				return ProblemTypes.NoDataConnection;
			if (!NetworkHelper.isFastConnection(context))
				return ProblemTypes.SlowDataConnection;
		} catch (Exception e) {
			addLog(String.format("Error testing network status: %s", e.getMessage()));
		}

		return ProblemTypes.OK;
	}


	private ProblemTypes pollLocationSignal() {

		try {
			// Latches: once true it stays true until start resets it. Example: with a 15,000 ms
			// settle time and startTime 2e9 ns, a poll at 17.5e9 ns gives 15,500 ms, which is
			// greater than 15,000, so the fix is settled. Exactly 15,000 ms is not yet settled.
			if (!gpsSettled){
				gpsSettled = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - startTime) > gpsSettleTime;

				if (gpsSettled) {
					addLog("GPS assumed settled");
				}
			}

			// The permission and enabled checks run before settling, so these Red problems appear
			// on the first poll.
			if (!GpsHelper.getInstance().hasGpsPermission()) {
				return ProblemTypes.LocationServicesRestricted;
			}

			if (!GpsHelper.getInstance().isGpsEnabled()) {
				return ProblemTypes.LocationServicesDisabled;
			}

			// No-fix and accuracy problems are reported only after settling, so a fix still being
			// acquired does not raise Amber.
			if (gpsSettled) {
				final Location loc = gpsHandler.getLocation();

				if (loc == null) {
					return ProblemTypes.LocationServicesNoLocation;
				}

				// getAccuracy is a radius in metres. Above 50 m is poor, and exactly 50 m passes.
				if (loc.getAccuracy() > 50) {
					return ProblemTypes.LocationServicesPoorAccuracy;
				}
			}



			if (!gpsSettled) {
				addLog("Waiting for GPS to settle");
			}

		} catch (Exception e) {
			addLog(String.format("Error testing GPS: %s", e.getMessage()));
		}

		return ProblemTypes.OK;
	}

	private ProblemTypes pollFreeStorage(){
		long freeSpace = getFreeSpace();

		// getFreeSpace returns whole megabytes, or -1 on failure, and the failure value is
		// excluded so it raises nothing. Example: 31 MB is critical and 32 MB is OK.
		if (freeSpace > -1 && freeSpace < 32) {
			return ProblemTypes.FreeSpaceCritical;
		}
		else {
			return ProblemTypes.OK;
		}
	}

	private ProblemTypes pollBluetoothStatus() {
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// A null adapter, meaning no Bluetooth on the device, reports OK. Only STATE_OFF is
			// flagged, so the turning-on and turning-off states pass.
			if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
				return ProblemTypes.BluetoothOff;
			}
		} catch (Exception e) {
			addLog(String.format("Error testing Bluetooth: %s", e.getMessage()));
		}

		return ProblemTypes.OK;
	}

	// checks battery level, not charging status
	private ProblemTypes pollBatteryState() {
		// The level is 0 until the battery receiver first fires, so 0 is excluded. Levels 1 to 9
		// are critical.
		return lastKnownBatteryLevel > 0 && lastKnownBatteryLevel < 10 ?
				ProblemTypes.BatteryCritical :
				ProblemTypes.OK;
	}

	private final Runnable repeatativeTaskRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Log.v("StatusManager", "Updating");

				// context is read again after taking the lock, since unsetContext may clear it
				// while this thread waits.
				if (context != null) {

					synchronized (STATUS_LOCK){

						// The mask is reset on each poll, so a problem that is no longer detected
						// clears. Each check returns a single bit or 0, so adding gives the same
						// result as OR. Example: NoDataConnection 1 plus BluetoothOff 2048 gives
						// 2049.
						statusFlags = 0;

						if (context != null) {

							if (pollConfig.pollFreeStorage){
								statusFlags += pollExternalStorage().getValue();
							}

							if (pollConfig.pollNetwork){
								statusFlags += pollDataSpeed().getValue();
							}

							if (pollConfig.pollLocation){
								statusFlags += pollLocationSignal().getValue();
							}

							if (pollConfig.pollFreeStorage){
								statusFlags += pollFreeStorage().getValue();
							}

							if (pollConfig.pollBluetooth){
								statusFlags += pollBluetoothStatus().getValue();
							}

							if (pollConfig.pollBattery){
								statusFlags += pollBatteryState().getValue();
							}

							raiseStatusChanged();
						}
					}
				}
			} finally {
				// In finally, so the next poll is scheduled even if this one throws or context is
				// null. The loop continues until stop removes it.
				handler.postDelayed(this, UPDATE_INTERVAL);
			}
		}
	};

	public void start() {
		Log.d("StatusManager", "Starting");

		// Each start restarts the GPS settle clock.
		startTime = SystemClock.elapsedRealtimeNanos();
		gpsSettled = false;

		// useCPStatusGPS or setGPSHandler must be set before start. setContext assigns
		// useCPStatusGPS before it calls start.
		if (!useCPStatusGPS && this.gpsHandler == null) {
			throw new IllegalArgumentException("gpsHandler is null. Did you forget to set useBuiltInGPSChecker=true or call setGPSHandler()?");
		}
		else if (useCPStatusGPS){
			// Returns null until GpsHelper has a location, which pollLocationSignal reports as
			// NoLocation once settled.
			this.gpsHandler = new GPSHandler() {
				@Override
				public Location getLocation() {
					if (!GpsHelper.getInstance().hasLocation()){
						return null;
					}
					else {
						return GpsHelper.getInstance().getCurrentLocation();
					}
				}
			};
		}
		
		GpsHelper.getInstance().start(context, useCPStatusGPS);

		// A zero delay runs the first poll as soon as the handler's looper reaches it.
		handler.postDelayed(repeatativeTaskRunnable, 0);

		try {
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
			// soon after registering.
			context.registerReceiver(this.batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public void stop()
	{
		Log.w("StatusManager", "Stopping");
		handler.removeCallbacks(repeatativeTaskRunnable);
		
		// GpsHelper is stopped only in built-in GPS mode.
		if (useCPStatusGPS)
		{
			GpsHelper.getInstance().stop();
		}
		
		try {
			// The exception is caught because unregistering a receiver that is not registered
			// throws, for example after unsetContext() or when registering failed in start().
			context.unregisterReceiver(this.batteryBroadcastReceiver);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void setLogCallback(StatusManagerLogCallback logCallback)
	{
		this.logCallback = logCallback;
	}
	
	/**
	 * The mask from the most recent poll. Test it against ProblemTypes values with bitwise AND.
	 */
	public int getStatusFlags()
	{
		return this.statusFlags;
	}
	
	public void setContext(Activity context, int statusLabelId, boolean useCPStatusGPS)
	{
		setContext(context, statusLabelId, useCPStatusGPS, GPS_SETTLE_TIME_DEFAULT);
	}

	/**
	 * The fields are assigned before start because start reads context and useCPStatusGPS.
	 * gpsSettledTime is in milliseconds.
	 */
	public void setContext(Activity context, int statusLabelId, boolean useCPStatusGPS, long gpsSettledTime)
	{
		this.context = context;
		this.statusLabelId = statusLabelId;
		this.useCPStatusGPS = useCPStatusGPS;
		this.gpsSettleTime = gpsSettledTime;
		start();
		
		// If the label is not found, no click listener is attached, and raiseStatusChanged also
		// changes nothing on screen.
		TextView statusLabel = context.findViewById(statusLabelId);
		
		if (statusLabel != null)
		{
			statusLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					try {
						// getProblems returns an empty string when there are no flags or no
						// context, so no dialog opens.
						final String message = getProblems().trim();

						if (message.length() > 0) {
							// Dialogs must be built on the UI thread. onClick already runs there,
							// so runOnUiThread executes this at once.
							StatusManager.this.context.runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StatusManager.this.context)

											.setTitle(StatusManager.this.context.getResources().getText(R.string.app_name).toString())
											.setMessage(message)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setCancelable(true);

									alertDialogBuilder.setPositiveButton("OK", null);

									//show alertDialogBuilder
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show();
								}

							});
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
			});			
		}

		//In case none of the values have changed, update
		raiseStatusChanged();
	}

	public void unsetContext(Activity context) {
		// The screen is going: stop the polling, GPS and receiver that setContext started, and let
		// the screen go. setContext starts them again.
		stop();
		// With context null, queued polls skip their checks and getProblems returns an empty
		// string.
		this.context = null;
	}
	
	public void setGPSHandler(GPSHandler handler)
	{
		this.gpsHandler = handler;
	}

	/**
	 * The Red tests come first, so any Red bit wins over Amber. Example: Slow 2 plus BluetoothOff
	 * 2048 gives 2050, which is Red. A mask of 0 is Green, and 32 alone is Green when
	 * shouldLowAccuracyBeAmber is false.
	 */
	public StatusTypes getStatusType()
	{
		if ((this.statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue())	return StatusTypes.Red;
		else if ((this.statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue()) return StatusTypes.Red;
		else if ((this.statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue()) return StatusTypes.Red;
		else if ((this.statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue()) return StatusTypes.Red;
		else if ((this.statusFlags & ProblemTypes.QueueLimitMaximum.getValue()) == ProblemTypes.QueueLimitMaximum.getValue()) return StatusTypes.Red;
		else if ((this.statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue()) return StatusTypes.Red;
		else if ((this.statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue()) return StatusTypes.Red;
		else if ((this.statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue()) return StatusTypes.Red;

		else if ((this.statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue()) return StatusTypes.Amber;
		else if ((this.statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue()) return StatusTypes.Amber;
		else if ((this.statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue()) return StatusTypes.Amber;
		else if (this.shouldLowAccuracyBeAmber && (this.statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue()) return StatusTypes.Amber;
		else if ((this.statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue()) return StatusTypes.Amber;
		else if ((this.statusFlags & ProblemTypes.QueueLimitHigh.getValue()) == ProblemTypes.QueueLimitHigh.getValue()) return StatusTypes.Amber;
		else if ((this.statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue()) return StatusTypes.Amber;
		else if ((this.statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue()) return StatusTypes.Amber;

		return StatusTypes.Green;
	}
	
	/**
	 * Builds one bullet line per set bit from string resources, with lines ending in a carriage
	 * return and line feed. The QueueLimit bits affect the colour through getStatusType but add no
	 * line here.
	 */
	public String getProblems()
	{
		if (context == null) return "";

		StringBuilder problems = new StringBuilder();
		
		if (this.statusFlags > 0)
		{
			if ((this.statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue())	problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusNoDataConnection)));
			if ((this.statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue())	problems.append(String.format("\u2022 %s (%s)\r\n", this.context.getResources().getText(R.string.statusSlowDataConnection), NetworkHelper.getNetworkDescription(context) ));
			if ((this.statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue()) problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusLocationServicesDisabled)));
			if ((this.statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue()) problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusLocationServicesRestricted)));
			if ((this.statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue()) problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusLocationServicesNoLocation)));
			if ((this.statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue()) {
				// The location is fetched again at call time, so the provider and accuracy shown
				// are current, not those from the poll. A null location shows an empty provider
				// and 0m.
				final Location loc = gpsHandler.getLocation();
				problems.append(String.format("\u2022 %s\r\n", String.format(
						Locale.getDefault(),
						"%s (%s ~ %.0fm)",
						this.context.getResources().getText(R.string.statusLocationServicesPoorAccuracy),
						loc != null ? loc.getProvider() : "",
						loc != null ? loc.getAccuracy() : 0)));
			}
			
			// Read fresh rather than taken from the poll. On failure (-1) both free-space lines
			// are left out.
			long freeSpaceRemaining = this.getFreeSpace();
			
			if (freeSpaceRemaining > -1)
			{
				if ((this.statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue())
					problems.append(String.format("\u2022 %s (%dmb)\r\n", this.context.getResources().getText(R.string.statusFreeSpaceCritical), freeSpaceRemaining));
				
				if ((this.statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue())
					problems.append(String.format("\u2022 %s (%dmb)\r\n", this.context.getResources().getText(R.string.statusFreeSpaceLow), freeSpaceRemaining));	
			}

			if ((this.statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue())	problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusUpdateAvailable)));
			if ((this.statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue()) problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusBluetoothOff)));
			if ((this.statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue()) problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusExternalStorageNotAvailable)));
			if ((this.statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue()) problems.append(String.format("\u2022 %s\r\n", this.context.getResources().getText(R.string.statusWelderNoSync)));

			// %% prints a literal percent sign after the stored battery level.
			if ((this.statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue()) problems.append(String.format("\u2022 %s (%d%%)\r\n", this.context.getResources().getText(R.string.statusBatteryCritical), lastKnownBatteryLevel));
			if ((this.statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue()) problems.append(String.format("\u2022 %s (%d%%)\r\n", this.context.getResources().getText(R.string.statusBatteryLow), lastKnownBatteryLevel));
		}
		
		// The trim drops the final line break.
		return problems.toString().trim();
	}
	
	/**
	 * Available blocks times block size gives bytes, with both cast to long before multiplying.
	 * Dividing by 1024 twice gives whole megabytes, rounded down. Example: 8,000 blocks of 4,096
	 * bytes is 32,768,000 bytes, which gives 31 MB and counts as critical. Any exception returns
	 * -1.
	 */
	public long getFreeSpace()
	{
        try {
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	        long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();

	        return ((bytesAvailable / 1024) / 1024);
        }
        catch (Exception ex){
        	ex.printStackTrace();
        }
		
		return -1;
	}

	public int getLastKnownBatteryLevel() {
		return lastKnownBatteryLevel;
	}

	/**
	 * Posts to the UI thread because polls may run on another looper. Needs a non-null context,
	 * and statusFlags is read when the posted runnable runs.
	 */
	void raiseStatusChanged() {

		context.runOnUiThread(new Runnable() {
			 public void run() {
				 try {
					TextView statusLabel = context.findViewById(statusLabelId);
					
					if (statusLabel != null)
					{
						switch (getStatusType()) {
							case Amber:
								statusLabel.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.colorCPStatusOrange)));
								statusLabel.setText(String.format("%s", context.getResources().getText(R.string.statusOrange)));

								break;

							case Red:
								statusLabel.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.colorCPStatusRed)));
								statusLabel.setText(String.format("%s", context.getResources().getText(R.string.statusRed)));
								break;
							case Green:
								statusLabel.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.colorCPStatusGreen)));
								statusLabel.setText(String.format("%s", context.getResources().getText(R.string.statusGreen)));
								break;
						}
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			 }
		});
	}

	/**
	 * Does nothing when no log callback is set.
	 */
	void addLog(String message)
	{
		if (logCallback != null) {
			logCallback.onMessageCallback(message);
		}
	}

	/**
	 * Stores EXTRA_LEVEL, or 0 when the extra is missing, for pollBatteryState and getProblems to
	 * read.
	 */
	private BroadcastReceiver batteryBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			lastKnownBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		}
	};
}
