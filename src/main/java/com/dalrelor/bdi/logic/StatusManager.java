/*
 * Builds a periodic health snapshot of the device and app as a bitmask of problem bits. It then
 * summarises that bitmask as a traffic-light level and as a bulleted text list. A single shared
 * instance starts a timer that reruns the checks every 10 seconds, but each pass does nothing
 * until an Activity has been handed in through registerContext. The battery, storage and update
 * setters supply values the checks cannot read for themselves, and each one triggers an immediate
 * pass. Every pass that gets past the context check ends with a local broadcast, after which
 * listeners can read getStatusType, getStatusFlags or toString.
 */
package com.dalrelor.bdi.logic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelor.bdi.LocationServiceManager;
import com.dalrelor.bdi.R;
import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.data.LocalData;
import com.dalrelor.bdi.helpers.GooglePlayServicesHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Performs basic health checks and aggregates status information
 */
public class StatusManager
{
    /**
     * Action string of the local broadcast sent at the end of each status pass; receivers register
     * for this action to refresh whatever shows the status.
     */
    public static String ACTION_STATUS_CHANGED = "com.dalrelor.bdi.logic.StatusManager.STATUS_CHANGED";

    // Private Class Variables
    private static final String TAG = "StatusManager";
    /**
     * Created lazily by getInstance, and creating it is what starts the repeating check timer.
     */
    private static StatusManager instance;

    // Private Instance Variables
    private int m_statusFlags = 0;
    /**
     * Activity supplied by registerContext; while it is null every status pass returns before
     * touching any flag, and once set it is the context for resources, preferences, network
     * checks, free space and the broadcast.
     */
    private Activity m_context = null;
    /**
     * Reported from outside through setBatteryLevel; starting at 100 means no battery bit is
     * raised until a real level arrives, and levels of zero or below are ignored by the check.
     */
    private int batteryLevel = 100;
    /**
     * Set through setUpdateAvailable; while true, every pass adds the UpdateAvailable bit.
     */
    private boolean updateAvailable = false;
    private final ILocalData localData = new LocalData();
    /**
     * Defaults to false, so once a context is registered the ExternalStorageNotAvailable bit is
     * raised on every pass until setExternalStorageWritable(true) is called.
     */
    private boolean externalStorageWritable;

    // Public Enums
    public enum StatusTypes
    {
        Green,
        Amber,
        Red
    }

    /**
     * Each constant carries a distinct single bit from 0x1 up to 0x8000, so adding each value at
     * most once per pass gives the same result as OR-ing them, and each problem can be tested
     * alone with a mask, as getStatusType and toString do.
     */
    public enum ProblemTypes
    {
        NoDataConnection                (0x1),
        SlowDataConnection              (0x2),
        LocationServicesDisabled        (0x4),
        LocationServicesRestricted      (0x8),
        LocationServicesNoLocation      (0x10),
        LocationServicesPoorAccuracy    (0x20),
        FreeSpaceCritical               (0x40),
        FreeSpaceLow                    (0x80),
        QueueLimitMaximum               (0x100),
        QueueLimitHigh                  (0x200),
        UpdateAvailable                 (0x400),
        BluetoothOff                    (0x800),
        ExternalStorageNotAvailable     (0x1000),
        WelderNoSync                    (0x2000),
        BatteryCritical                 (0x4000),
        BatteryLow                      (0x8000);

        /**
         * The bit this problem occupies in the status bitmask.
         */
        private final int value;
        ProblemTypes(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private LocationServiceManager m_locationService;

    /**
     * Fixed tag used by every error log written from the checks.
     */
    private String getLogTAG()
    {
        return TAG;
    }

    /**
     * Protected singleton constructor, starts the periodic status check
     */
    protected StatusManager()
    {
        // Create a new timer
        Timer t = new Timer();

        // Set it so it starts immediately, and repeats every 10 seconds
        t.schedule(new TimerTask() {
            // Runs on the Timer's background thread, not the UI thread; the first run fires at
            // once, normally before any context exists, so it returns early, and later runs repeat
            // every 10000 ms.
            @Override
            public void run() {
                updateStatusFlags();
            }
        }, 0, 10000);
    }

    /**
     * Perform status check
     */
    public void updateStatusFlags()
    {
        // avoid null pointer errors when main activity hasn't been initialised yet
        if (m_context == null) return;

        // Flags are cleared and rebuilt under the same lock the readers take, so a reader sees
        // either the previous complete bitmask or the new one, and a problem that has gone away
        // drops out on the next pass.
        synchronized (this) {

            // Reset
            m_statusFlags = 0;

            // If there is no application context, return default status
            if (m_context == null) return;

            // Uses the last value passed to setExternalStorageWritable rather than probing storage
            // here.
            if (!externalStorageWritable)
            {
                m_statusFlags += ProblemTypes.ExternalStorageNotAvailable.getValue();
            }

            // If there is no data connection, flag error
            try {
                // Because the slow test is the else branch, at most one of NoDataConnection and
                // SlowDataConnection is set in a pass, and only a GPRS network type counts as
                // slow.
                if (!NetworkHelper.isNetworkAvailable(m_context)) {
                    m_statusFlags += ProblemTypes.NoDataConnection.getValue();
                } else if (NetworkHelper.getNetworkType(m_context) == TelephonyManager.NETWORK_TYPE_GPRS) {
                    // Flag a possibly slow connection; the detailed status shows the network type
                    m_statusFlags += ProblemTypes.SlowDataConnection.getValue();
                }
            } catch (Exception ex){
                // Each check sits in its own try, so a failing probe is logged and skipped while
                // the remaining checks still run and the broadcast is still sent.
                Log.e(getLogTAG(), "Error testing network status", ex);
            }

            try {
                // Missing Play Services counts as LocationServicesDisabled, and the location
                // checks below are then skipped for this pass.
                if (!GooglePlayServicesHelper.googlePlayServicesAvailable(m_context)) {

                    // If Google Play Services is not available for possible recovery
                    m_context.runOnUiThread(new Runnable() {
                        // Posted to the registered Activity's UI thread because this pass usually
                        // runs on the timer thread; the pass carries on without waiting for it.
                        public void run() {
                            GooglePlayServicesHelper.checkPlayServices(m_context, 1001);
                        }
                    });

                    m_statusFlags += ProblemTypes.LocationServicesDisabled.getValue();
                } else {
                    // GPS test
                    if (m_locationService == null || (m_locationService.didRequestLocation() && m_locationService.getLocationData() == null)) {
                        // No registered location service, or a requested location that has not
                        // arrived, counts as NoLocation; if a service exists but has not requested
                        // a location, no location bit is set.
                        m_statusFlags += ProblemTypes.LocationServicesNoLocation.getValue();
                    } else if (m_locationService != null && m_locationService.didRequestLocation()) {
                        Location l = m_locationService.getLocationData();
                        if (l != null) {
                            // Accuracy is in metres as reported by Location, e.g. 75 raises
                            // PoorAccuracy while exactly 50 does not.
                            if (l.getAccuracy() > 50) // 50m
                            {
                                m_statusFlags += ProblemTypes.LocationServicesPoorAccuracy.getValue();
                            }
                        }
                    }
                }
            } catch (Exception ex){
                Log.e(getLogTAG(), "Error testing GPS", ex);
            }

            // Free space test
            try {
                long freeSpace = getFreeSpace();
                // Thresholds are decimal megabytes: 100,000,000 bytes free gives
                // FreeSpaceCritical, 200,000,000 gives FreeSpaceLow, and 300,000,000 gives
                // neither.
                if (freeSpace < 128L * 1000L * 1000L) // 128 MB
                {
                    m_statusFlags += ProblemTypes.FreeSpaceCritical.getValue();
                } else if (freeSpace < 256L * 1000L * 1000L) // 256 MB
                {
                    m_statusFlags += ProblemTypes.FreeSpaceLow.getValue();
                }
            } catch (Exception ex){
                Log.e(getLogTAG(), "Error testing free memory", ex);
            }

            // If there is an update available
            try {
                if (updateAvailable) {
                    m_statusFlags += ProblemTypes.UpdateAvailable.getValue();
                }
            } catch (Exception ex){
                Log.e(getLogTAG(), "Error testing if using latest version", ex);
            }

            // Bluetooth is disabled
            try {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A device with no adapter yields null and no Bluetooth bit; only the STATE_OFF
                // state counts, so turning-on and turning-off states are not flagged.
                if (null != mBluetoothAdapter && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    m_statusFlags += ProblemTypes.BluetoothOff.getValue();
                }
            } catch (Exception ex){
                Log.e(getLogTAG(), "Error testing Bluetooth", ex);
            }

            // Welder has not synced for 48 hours
            try {
                Date welderLastSync = Preferences.getWelderLastChecked(m_context);
                // If the stored date is null, this line throws and the catch below logs it without
                // setting the bit.
                long diff = new Date().getTime() - welderLastSync.getTime(); // get time since last
                                                                             // sync in milliseconds
                long hours = TimeUnit.MILLISECONDS.toHours(diff);			 // convert to hours

                // toHours truncates, so 48 h 59 min gives 48 and is not flagged, while 49 h is.
                if (hours > 48L) { // 48 hours
                    m_statusFlags += ProblemTypes.WelderNoSync.getValue();
                }
            } catch (Exception ex){
                Log.e(getLogTAG(), "Error testing welder's last sync", ex);
            }

            // Battery is low
            try {
                // only worry about battery level if it's positive
                if (batteryLevel > 0)
                {
                    // With a positive level, 15 gives BatteryCritical, 25 gives BatteryLow, and 30
                    // or more gives neither.
                    if (batteryLevel < 20) {
                        m_statusFlags += ProblemTypes.BatteryCritical.getValue();
                    } else if (batteryLevel < 30) {
                        m_statusFlags += ProblemTypes.BatteryLow.getValue();
                    }
                }
            } catch (Exception ex) {
                Log.e(getLogTAG(), "Error testing battery level", ex);
            }

            // Sent only after every check has run, so receivers that then read the status get this
            // pass's bitmask.
            raiseStatusChanged();
        }
    }

    /**
     * @return Contains a bitmask of status flags detailing various error conditions
     */
    public synchronized int getStatusFlags() { return m_statusFlags; }

    /**
     * Implements the singleton pattern
     *
     * @return the singleton instance of the class.
     */
    public static StatusManager getInstance()
    {
        // The first call creates the instance, which also starts the timer; later calls return the
        // same object.
        if (instance == null) {
            instance = new StatusManager();
        }

        return instance;
    }

    /**
     * @return Provides high level summary status, Red = Critical problem, Amber = Warning, Green = OK
     */
    public synchronized StatusTypes getStatusType()
    {
        // status flags which are indicative of critical problems
        if ((m_statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue()) return StatusTypes.Red;
        // The order of these tests fixes precedence, so any red bit wins over every amber bit;
        // e.g. flags 0x802 (SlowDataConnection plus BluetoothOff) return Red.
        if ((m_statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue()) return StatusTypes.Red;
        if ((m_statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue()) return StatusTypes.Red;
        if ((m_statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue()) return StatusTypes.Red;
        if ((m_statusFlags & ProblemTypes.QueueLimitMaximum.getValue()) == ProblemTypes.QueueLimitMaximum.getValue()) return StatusTypes.Red;
        if ((m_statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue()) return StatusTypes.Red;
        if ((m_statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue()) return StatusTypes.Red;
        if ((m_statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue()) return StatusTypes.Red;

        // Warnings
        if ((m_statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue()) return StatusTypes.Amber;
        // Reached only when no red bit is set; any one warning bit gives Amber, e.g. 0x2 alone
        // returns Amber, while flags of 0 fall through to Green.
        if ((m_statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue()) return StatusTypes.Amber;
        if ((m_statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue()) return StatusTypes.Amber;
        if ((m_statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue()) return StatusTypes.Amber;
        if ((m_statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue()) return StatusTypes.Amber;
        if ((m_statusFlags & ProblemTypes.QueueLimitHigh.getValue()) == ProblemTypes.QueueLimitHigh.getValue()) return StatusTypes.Amber;
        if ((m_statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue()) return StatusTypes.Amber;
        if ((m_statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue()) return StatusTypes.Amber;

        // No problems detected, all systems nominal
        return StatusTypes.Green;
    }

    /**
     * Register application context so system can get file and network status info easily
     */
    public void registerContext(Activity _context)
    {
        // Stores the Activity used by all later checks, then runs a pass at once so the flags
        // reflect it without waiting for the next timer tick.
        this.m_context = _context;

        updateStatusFlags();
        raiseStatusChanged();
    }

    /**
     * Register an instance of the location service so system can get location status info easily
     */
    public void registerLocationService(LocationServiceManager _locationService)
    {
        // Until this is called, any pass that reaches the location check sets
        // LocationServicesNoLocation.
        m_locationService = _locationService;
    }

    /**
     * Returns new line separated string detailing any warnings and critical errors noted in the most
     * recent status check
     */
    public synchronized String toString()
    {
        // Builds one bullet line per set bit in a fixed order, each ending in \r\n; some lines add
        // detail such as the network type name, free space, location provider and accuracy, or
        // battery percentage.
        StringBuilder statusMessage = new StringBuilder();

        // With no bits set the builder stays empty and an empty string is returned.
        if (m_statusFlags > 0)
        {
            if ((m_statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue()) {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusNoDataConnection)));
            }

            if ((m_statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue()) {
                statusMessage.append(String.format("\u2022 %s (%s)\r\n", m_context.getResources().getText(R.string.statusSlowDataConnection),
                        NetworkHelper.getNetworkTypeName(m_context)));
            }

            if ((m_statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue())  {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusLocationServicesDisabled)));
            }

            if ((m_statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue()) {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusLocationServicesRestricted)));
            }

            if ((m_statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue()) {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusLocationServicesNoLocation)));
            }

            if ((m_statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue()) {
                // Location data is fetched again here, so the accuracy shown is the current fix
                // rather than the one that set the bit; if that fix is now null, the bullet is
                // printed with no text after it.
                statusMessage.append(String.format("\u2022 %s\r\n", (m_locationService.getLocationData() == null) ? "" : String.format("%s (%s ~ %.0fm)", m_context.getResources().getText(R.string.statusLocationServicesPoorAccuracy),
                    m_locationService.getLocationData().getProvider(), m_locationService.getLocationData().getAccuracy())));
            }

            if ((m_statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue()) {
                // Free space is read again now and shown in SI units, e.g. 100,000,000 bytes
                // appears as "100.0 MB".
                statusMessage.append(String.format("\u2022 %s (%s)\r\n", m_context.getResources().getText(R.string.statusFreeSpaceCritical),
                                readableFileSize(getFreeSpace(), true)));
            }

            if ((m_statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue()) {
                statusMessage.append(String.format("\u2022 %s (%s)\r\n", m_context.getResources().getText(R.string.statusFreeSpaceLow),
                        readableFileSize(getFreeSpace(), true)));
            }

            if ((m_statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue()) {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusUpdateAvailable)));
            }

            if ((m_statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue()) {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusBluetoothOff)));
            }

            if ((m_statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue()) {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusExternalStorageNotAvailable)));
            }

            if ((m_statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue()) {
                statusMessage.append(String.format("\u2022 %s\r\n", m_context.getResources().getText(R.string.statusWelderNoSync)));
            }

            if ((m_statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue()) {
                // %d%% prints the stored level followed by a literal percent sign, e.g. "(15%)".
                statusMessage.append(String.format("\u2022 %s (%d%%)\r\n", m_context.getResources().getText(R.string.statusBatteryCritical), batteryLevel));
            }

            if ((m_statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue()) {
                statusMessage.append(String.format("\u2022 %s (%d%%)\r\n", m_context.getResources().getText(R.string.statusBatteryLow), batteryLevel));
            }
        }

        // trim drops the final \r\n, so the text has no trailing blank line.
        return statusMessage.toString().trim();
    }

    // Setters to update the status with values that aren't available within the status manager every 10 seconds
    public void setBatteryLevel(int batteryLevel) {
        // Each setter stores its value and runs a pass immediately, so the change is reflected and
        // broadcast without waiting for the timer.
        this.batteryLevel = batteryLevel;
        updateStatusFlags();
    }

    public void setExternalStorageWritable(boolean externalStorageWritable){
        this.externalStorageWritable = externalStorageWritable;
        updateStatusFlags();
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
        updateStatusFlags();
    }

    private void raiseStatusChanged() {
        Intent i = new Intent(ACTION_STATUS_CHANGED);
        // Uses the registered Activity as the context for LocalBroadcastManager, so the broadcast
        // is delivered only within this app's process.
        LocalBroadcastManager.getInstance(m_context).sendBroadcast(i);
    }

    private long getFreeSpace() {
        // Bytes free as reported by LocalData for the registered context; the check and toString
        // each call this separately.
        return localData.getFreeSpace(m_context);
    }

    /**
     * Formats a byte count with decimal prefixes (si true, base 1000) or binary prefixes (base
     * 1024, "Ki" style) to one decimal place.
     */
    public static String readableFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        // Sizes under one unit print as whole bytes, e.g. 999 with SI gives "999 B", which also
        // keeps exp at least 1 so charAt(exp-1) below stays in range.
        if (size < unit) return size + " B";
        // exp is the largest power of the unit not above size: 150,000,000 with SI gives a log
        // ratio of about 2.7, so exp is 2 and the result is "150.0 MB"; 2048 in binary gives 1.1,
        // so exp is 1 and the result is "2.0 KiB".
        int exp = (int) (Math.log(size) / Math.log(unit));
        // Prefix letters are indexed by exp-1, so 1 gives k or K, 2 gives M, and so on up to 6 for
        // E; binary prefixes get an extra "i".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }
}
