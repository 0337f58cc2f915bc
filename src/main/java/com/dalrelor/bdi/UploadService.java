/*
 * A foreground service that uploads locally stored bead data records and keeps a notification
 * showing how many are pending and how many errored. onCreate takes the local and remote data
 * stores from the application, starts a background HandlerThread and builds a handler that also
 * listens for local data changes. Each onStartCommand posts a message whose handling runs a
 * polling loop on that thread until the running flag is cleared. The loop zips each pending
 * record, uploads it and deletes or moves it by result, waiting between passes when there is no
 * network or nothing pending. The bound-client count decides whether the idle loop stops the
 * service.
 */
package com.dalrelor.bdi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.data.IRemoteData;
import com.dalrelor.bdi.exception.BDIDataReadException;
import com.dalrelor.bdi.factory.InstallationTrackingDataFactory;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import com.dalrelor.bdi.helpers.ZipHelper;
import com.dalrelor.bdi.objects.BDIDataUploadResult;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.InstallationTrackingData;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class UploadService extends Service
{
    /**
     * Returned from onBind, so components in the same process can reach the service instance
     * directly.
     */
    public class UploadServiceBinder extends Binder
    {
        UploadService getService()
        {
            return UploadService.this;
        }
    }

    private static final String TAG = "UploadService";
    private String getLogTAG()
    {
        return TAG;
    }

    /**
     * Static, so one count is shared by every instance in the process; binds and rebinds add one,
     * unbinds subtract one, and the idle branch of the loop reads it through serviceIsBound.
     */
    private static int numBoundClients = 0;
    public boolean serviceIsBound()
    {
        return numBoundClients > 0;
    }

    private final int notificationId = 1;
    private static final String NOTIFICATION_CHANNEL_STATUS_ID = "uk.co.dalrelor.bdi.UploadService.Status";

    /**
     * Condition of the handleMessage loop; onDestroy clears it from the main thread and the
     * handler thread reads it at the top of each pass.
     */
    private boolean running = true;
    public void startHandlerLoop()
    {
        running = true;
        Log.v(getLogTAG(), "Started handler");
    }

    public void stopHandlerLoop()
    {
        running = false;
        Log.v(getLogTAG(), "Stopped handler");
    }

    private ILocalData localData;
    private IRemoteData remoteData;
    private Looper serviceLooper;
    private WeakServiceHandler serviceHandler;
    private NotificationManager notificationManager;
    private final IBinder binder;

    public UploadService()
    {
        super();
        binder = new UploadServiceBinder();
    }

    /**
     * A static nested class holding the service only through a weak reference, so the handler
     * keeps no implicit reference to the service; its code runs on the HandlerThread looper.
     */
    private static class WeakServiceHandler extends Handler
    {
        private static final String TAG = "WeakServiceHandler";
        private String getLogTAG()
        {
            return TAG;
        }

        private final WeakReference<UploadService> serviceRef;

        /**
         * Cached by the last successful updateNotification; handleMessage reads numberPending to
         * choose between uploading and idling.
         */
        private int numberPending = 0;
        private int numberErrored = 0;
        private final ILocalData.BDIDataChangedHandler bdiDataChangedHandler;

        public WeakServiceHandler(Looper looper, UploadService service)
        {
            super(looper);
            serviceRef = new WeakReference<>(service);
            // The listener is registered in the constructor, so service.localData must already be
            // set. onCreate assigns it before building the handler, and onDestroy unregisters it.
            serviceRef.get().localData.registerBDIDataChangedListener(bdiDataChangedHandler = new ILocalData.BDIDataChangedHandler()
            {
                @Override
                public void onDataChanged(BeadDataStatus statusFrom, UUID dataId)
                {
                    // Only update the notification when changes are made to pending and error
                    switch (statusFrom)
                    {
                        case Error:
                        case Pending:
                            updateNotification();
                            break;
                        default:
                            return;
                    }
                }
            });
        }

        /**
         * An IOException from the store yields 0, so a failed count looks like an empty folder and
         * the loop takes the idle branch for that pass.
         */
        private int getBDIDataFolderCount(BeadDataStatus status)
        {
            int result = 0;
            try
            {
                UploadService service = serviceRef.get();
                result = service.localData.getBDIDataCount( service.getApplicationContext(),  status);
            }
            catch(IOException e)
            {
                Log.e(getLogTAG(), "Unable to get count");
            }

            return result;
        }

        /**
         * Recounts the pending and errored folders and posts them to the service notification,
         * returning true only when all three steps finish; the data-change listener, the public
         * updateNotification and the loop all call it.
         */
        public boolean updateNotification()
        {
            boolean result = false;

            NullPointerException exception = new NullPointerException();
            try
            {
                // The service may already be gone, so catch any null pointer exceptions raised here.
                numberPending = getBDIDataFolderCount(BeadDataStatus.Pending);
                numberErrored = getBDIDataFolderCount(BeadDataStatus.Error);
                serviceRef.get().updateNotification(numberPending, numberErrored);
                result = true;
            }
            catch(NullPointerException npe)
            {
                exception = npe;
                result = false;
            }

            if ( !result )
            {
                Log.e(getLogTAG(), "Unable to update notification", exception);
            }

            return result;
        }

        /**
         * Does not return until running is false, so this one message occupies the looper and
         * later start messages queue behind it. Every wait is inside synchronized(this), which
         * wait requires; wait releases the monitor and returns after its timeout unless notified
         * or interrupted.
         */
        @Override
        public void handleMessage(Message msg)
        {
            UploadService service = serviceRef.get();
            // The service is read from the weak reference once per message; each pass checks
            // running again before doing work.
            while (service.running)
            {
                synchronized (this)
                {
                    if (!updateNotification())
                    {
                        continue;
                    }

                    // Example: with 3 pending records the upload branch runs; with 0 the idle
                    // branch waits 30 seconds before the next count.
                    if (numberPending > 0)
                    {
                        // Without a network the pass waits 60 seconds and starts again from the
                        // count, uploading nothing.
                        if (!NetworkHelper.isNetworkAvailable(service.getApplicationContext()))
                        {
                            try
                            {
                                Log.d(getLogTAG(), "No network available.");
                                this.wait(60000);
                            } catch (InterruptedException e)
                            {
                                Log.w(getLogTAG(), e.getMessage());
                            }

                            continue;
                        }

                        List<UUID> bdiDataIDs;

                        try
                        {
                            bdiDataIDs = service.localData.getBeadDataInStatus( service.getApplicationContext(), BeadDataStatus.Pending);
                        }
                        catch(IOException e)
                        {
                            Log.e(getLogTAG(), e.getMessage());
                            continue;
                        }

                        // The listing can be empty even after a positive count, for instance when
                        // records change between the two reads; the pass then restarts.
                        if (bdiDataIDs.size() == 0)
                        {
                            continue;
                        }

                        for (UUID bdiDataId : bdiDataIDs)
                        {
                            try
                            {
                                // A record that cannot be parsed raises BDIDataReadException,
                                // handled below by moving its file to Error.
                                BeadData bdi = service.localData.getBDIData( service.getApplicationContext(), BeadDataStatus.Pending, bdiDataId );

                                if ( bdi == null )
                                {
                                    Log.e(getLogTAG(), "BDI data was null " + bdiDataId);
                                    continue;
                                }

                                // Serialise it back out to the local data source.
                                service.localData.saveBDIData( service.getApplicationContext(), BeadDataStatus.Pending, bdi);

                                UUID bdiUuid = bdi.getUUID();

                                Log.d(getLogTAG(), "Processing BDI data " + bdiUuid.toString() );

                                BDIDataUploadResult uploadResult = BDIDataUploadResult.Error;
                                // The zip sits beside the data file, named after the record: a
                                // record with UUID u whose data file is in directory D is zipped
                                // to D/u.zip.
                                File bdiDataFile = new File( service.localData.getBDIDataPath(service.getApplicationContext(), BeadDataStatus.Pending, bdiUuid));
                                File zipFile = new File( bdiDataFile.getParent(), bdi.getUUID().toString() +".zip");

                                // An existing zip is reused, so a zip kept after a network failure
                                // is not rebuilt on the retry.
                                if (!zipFile.exists())
                                {
                                    if (!ZipHelper.zipFileAtPath(bdiDataFile, zipFile))
                                    {
                                        // Moved to Error, as a failed upload is, so data that
                                        // cannot be zipped is not retried on every pass.
                                        Log.e(getLogTAG(), "Unable to zip file");
                                        service.localData.moveBDIData( service.getApplicationContext(), BeadDataStatus.Pending, BeadDataStatus.Error, bdiUuid );
                                        continue;
                                    }
                                }

                                // Tracking data is built from the record's welder and sent with
                                // the zip; a null service reference here means the service is
                                // gone.
                                InstallationTrackingData trackingData = InstallationTrackingDataFactory.getInstallationTrackingData(serviceRef.get(), bdi.getWelder());
                                uploadResult = service.remoteData.uploadNewBDIData(service, bdiDataId, zipFile, trackingData);

                                // The zip is removed after Success or Error and kept for any other
                                // result, including NetworkFailure, so a retry can send it as is.
                                if ( uploadResult == BDIDataUploadResult.Success || uploadResult == BDIDataUploadResult.Error )
                                {
                                    zipFile.delete();
                                }

                                // Set only when a delete or move succeeds, so the notification is
                                // refreshed only when the pending or errored counts have really
                                // changed.
                                boolean dataChanged = false;

                                // A network failure leaves the record in Pending, so it is picked
                                // up on a later pass; the 60-second wait delays this record's loop
                                // iteration, and the rest of the list continues afterwards.
                                if (uploadResult == BDIDataUploadResult.NetworkFailure)
                                {
                                    // Network/transmit failure: possibly due to serious data structure mismatch between client and server, defer updates for one minute.
                                    try
                                    {
                                        Log.d(getLogTAG(), "Network/transmit failure: may be data structure mismatch between client and server.");
                                        this.wait(60000);
                                    } catch (InterruptedException e)
                                    {
                                        Log.w(getLogTAG(), e.getMessage());
                                    }
                                }
                                else if ( uploadResult == BDIDataUploadResult.Success)
                                {
                                    // Delete the local data, or failing that move it to complete.
                                    if (service.localData.deleteBeadData( service.getApplicationContext(), BeadDataStatus.Pending, bdiUuid ))
                                    {
                                        dataChanged = true;
                                    }
                                    else if (service.localData.moveBDIData( service.getApplicationContext(), BeadDataStatus.Pending, BeadDataStatus.Complete, bdiUuid ))
                                    {
                                        dataChanged = true;
                                    }
                                }
                                else
                                {
                                    // If the upload failed then move the bdi data into the error state. The user will be notified of the number of failed ops via the notification panel.
                                    if (service.localData.moveBDIData( service.getApplicationContext(), BeadDataStatus.Pending, BeadDataStatus.Error, bdiUuid ))
                                    {
                                        dataChanged = true;
                                    }
                                }

                                if (dataChanged)
                                {
                                    updateNotification();
                                }
                            }
                            catch ( BDIDataReadException e )
                            {
                              // The exception carries the unreadable file, so it is moved to Error
                              // by file rather than by UUID.
                              Log.d(TAG, String.format( "Unable to read BDIData from file %s. Moving to errored.", e.getFile() ) );
                              service.localData.moveBDIData( service.getApplicationContext(), e.getFile(), BeadDataStatus.Error );
                            }
                            catch(IOException e)
                            {
                                // Any other IOException only logs; the record stays Pending and is
                                // retried on the next pass.
                                Log.e(getLogTAG(), e.getMessage());
                            }
                        }
                    }
                    else
                    {
                        // With nothing pending and no bound client the service calls stopSelf; the
                        // loop still waits 30 seconds, and onDestroy then clears running so the
                        // loop exits at its next check.
                        try
                        {
                            Log.d(getLogTAG(), "No pending uploads.");

                            // Keep service alive whilst it is bound.
                            if (service.serviceIsBound())
                            {
                                Log.d(getLogTAG(), "App is running, keeping service alive.");
                            }
                            else
                            {
                                Log.d(getLogTAG(), "App is no longer running, service no longer needed.");
                                service.stopSelf();
                            }
                            this.wait(30000);
                        } catch (InterruptedException e)
                        {
                            Log.w(getLogTAG(), e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters: localData must be set before the handler is built, running must be true
     * before any message is handled, and the channel must exist before startForeground posts a
     * zero-count notification that the real counts then replace.
     */
    @Override
    public void onCreate()
    {
        Log.v( getLogTAG(), "Service created" );

        localData = ((BDIApplication) this.getApplication()).localData;
        remoteData = ((BDIApplication) this.getApplication()).remoteData;

        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();
        startHandlerLoop();
        serviceLooper = thread.getLooper();
        serviceHandler = new WeakServiceHandler(serviceLooper, this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        createStatusNotificationChannel();
        startForeground(notificationId, updateNotification(0,0));
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v( getLogTAG(), "Service starting" );

        // Each start posts one message; while an earlier message's loop is running, this one waits
        // in the queue until that loop ends.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // the loop through onCreate and a new start command.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.v( getLogTAG(), "Service binding" );

        // Each bind adds one client, keeping the idle loop from stopping the service while any
        // client is bound.
        numBoundClients++;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.v( getLogTAG(), "Service unbinding");

        numBoundClients--;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.v( getLogTAG(), "Service rebinding");

        numBoundClients++;
        super.onRebind(intent);
    }

    /**
     * Clearing running does not interrupt a wait, so the loop may run up to 60 more seconds before
     * exiting; the listener is unregistered so data changes no longer reach the handler, and
     * quitting the looper ends the thread.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v( getLogTAG(), "Service destroyed" );

        stopHandlerLoop();
        localData.unregisterBDIDataChangedListener(serviceHandler.bdiDataChangedHandler);
        this.serviceLooper.quit();
    }

    /**
     * Runs on the caller's thread, not the handler thread, so the counts are read where it is
     * called.
     */
    public void updateNotification()
    {
        serviceHandler.updateNotification();
    }

    /**
     * Posts under the same id passed to startForeground, so each call replaces the ongoing service
     * notification rather than adding one; it is also returned so onCreate can hand it to
     * startForeground. Tapping it opens LoginLauncher as a launcher main entry.
     */
    private Notification updateNotification(int numberPending, int numberErrored)
    {
        Context context = getApplicationContext();
        Intent activityIntent = new Intent(context, LoginLauncher.class);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent;

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.S )
        {
            contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_STATUS_ID)
                .setColor( getResources().getColor( R.color.notification_background ) )
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText( getResources().getString( R.string.NOTIFICATION_UPLOAD_STATS, numberPending, numberErrored ) )
                .setContentIntent(contentIntent)
                .build();

        notificationManager.notify( this.notificationId, notification );

        return notification;
    }

    /**
     * NotificationChannel needs API 26 or later, and the notifications built with
     * NOTIFICATION_CHANNEL_STATUS_ID post to this channel, so it is created before the first
     * notification. Low importance keeps it from interrupting the user.
     */
    private void createStatusNotificationChannel()
    {
        // Create the status channel which allows us to modify the notification ...
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_STATUS_ID,
                getString(R.string.upload_service_status_notification_title),
                NotificationManager.IMPORTANCE_LOW);

        channel.setDescription(getString(R.string.upload_service_status_notification_description));
        channel.enableLights(true);
        channel.setLightColor(getResources().getColor(R.color.notification_icon_background));
        channel.enableVibration(true);
        // Android reads this as a delay, then alternating on and off durations in milliseconds:
        // wait one second, vibrate one second, pause one second, vibrate one second, pause one
        // second.
        channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});

        notificationManager.createNotificationChannel(channel);
    }
}
