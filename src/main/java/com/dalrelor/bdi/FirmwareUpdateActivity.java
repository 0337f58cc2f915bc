/*
 * Runs a firmware update for the connected BDI from firmware stored on the device, through a chain
 * of dialogs. On the first resume the user is offered a download of offline firmware. A successful
 * download, or declining one while stored firmware already exists, leads to checkBDIForUpdates,
 * which asks FirmwareUpdateLogic whether an update applies. If one does and the user accepts, the
 * update runs on a separate thread behind a spinner, and completion or error ends in a dialog
 * whose OK button closes the activity through finish(boolean). Callbacks from the logic switch to
 * the UI thread before touching dialogs, and progressDialog is shared with onStop, which dismisses
 * and clears it.
 */
package com.dalrelor.bdi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalrelor.bdi.helpers.DateHelper;
import com.dalrelor.bdi.logic.FirmwareUpdateLogic;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Version;

import java.util.List;
import java.util.TimeZone;

public class FirmwareUpdateActivity extends BDIFragmentActivity
{
    /**
     * Spinner shown while updateFirmware runs. It is created in the Update button handler and
     * dismissed by the completion or error callback, and onStop dismisses it and sets it to null,
     * which is why those callbacks check it for null first.
     */
    private ProgressDialog progressDialog;

    /**
     * Built once in onCreate and used by onResume to look up stored firmware, and by
     * checkBDIForUpdates for both the availability check and the update itself.
     */
    FirmwareUpdateLogic firmwareUpdateLogic;

    /**
     * Read from the launching intent and passed unchanged to both checkIfFirmwareUpdateAvailable
     * and updateFirmware.
     */
    Boolean bootloaderActive = false;

    // Set by the first prompt, so a later resume (e.g. during an update) starts no second check.
    private boolean prompted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firmware_update);

        // Stays false when the caller put no BOOTLOADER_INFORMATION extra in the intent.
        bootloaderActive = getIntent().getBooleanExtra("BOOTLOADER_INFORMATION", false);

        // This instance is given the BDI manager from getBDIManager(), while
        // downloadOfflineFirmware builds its own instance with null in that place.
        this.firmwareUpdateLogic = new FirmwareUpdateLogic(app.remoteData, app.localData, app.getBDIManager());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // onResume runs every time the activity returns to the foreground; one of these prompts is
        // shown on the first resume only. A null result means no offline firmware is stored at all.
        if (prompted)
            return;
        prompted = true;

        // Both branches offer a download and differ only in what declining does. With nothing
        // stored the activity closes; with stored firmware the check goes ahead on what is already
        // there.
        if(firmwareUpdateLogic.getLatestOfflineFirmware(this) == null)
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.firmware_update_dialog_no_offline_firmware_files_available_title)
                    .setMessage(R.string.firmware_update_dialog_no_offline_firmware_files_available_message)
                    .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The check is passed as the Runnable that downloadOfflineFirmware
                            // runs only after a successful download, so from this branch it never
                            // runs when the download failed.
                            downloadOfflineFirmware(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    checkBDIForUpdates();
                                }
                            });
                        }
                    })
                    .setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel leaving without checking for updates or doing anything else
                            finish();
                        }
                    })
                    .show();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.firmware_update_dialog_download_latest_firmware_title)
                    .setMessage(R.string.firmware_update_dialog_download_latest_firmware_message)
                    .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Same chaining as the first branch: checkBDIForUpdates runs only once
                            // the new download has finished successfully.
                            downloadOfflineFirmware(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    checkBDIForUpdates();
                                }
                            });
                        }
                    })
                    .setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining skips the download and checks the BDI against the firmware
                            // already stored.
                            checkBDIForUpdates();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onStop()
    {
        // Runs on every stop, including while an update is still in progress. Setting the field to
        // null tells a later completion or error callback that there is no spinner left to
        // dismiss.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    private void checkBDIForUpdates()
    {
        // Each callback method hands its work to runOnUiThread, so dialogs are always built on the
        // UI thread whichever thread the logic reports from.
        firmwareUpdateLogic.checkIfFirmwareUpdateAvailable(this, bootloaderActive, false, new FirmwareUpdateLogic.CheckFirmwareUpdateAvailableCallback()
        {
            @Override
            public void onUpdateAvailable(final Version bdiVersion, final OfflineFirmware offlineFirmware)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // check if the activity is still available
                        if (isFinishing())
                            return;

                        // The changelog line is formatted from the offline firmware's version and
                        // ChangeLog, and gets a trailing newline before it goes in as the last
                        // argument of the main message.
                        String changeLogMessage = String.format(getResources().getString(R.string.firmware_update_dialog_update_available_message_changelog), offlineFirmware.Version, offlineFirmware.ChangeLog) + "\n";

                        // Size in kilobytes of 1000 bytes, rounded down by the integer division. A
                        // Firmware value of 245,760 bytes gives 245, and anything under 1000 bytes
                        // gives 0.
                        int fileSizeKBytes = offlineFirmware.Firmware.getBytes().length / 1000; //integer division

                        // The message arguments go in this order: the BDI's current version, the
                        // offered version, the firmware date formatted in the GMT time zone, the
                        // size in KB and the changelog line. The format string must expect them in
                        // that order.
                        new AlertDialog.Builder(FirmwareUpdateActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.firmware_update_dialog_update_available_title)
                                .setMessage(String.format(getResources().getString(R.string.firmware_update_dialog_update_available_message),
                                        bdiVersion,
                                            offlineFirmware.Version,
                                            DateHelper.getFormattedDateAndTime(FirmwareUpdateActivity.this, TimeZone.getTimeZone("GMT"), offlineFirmware.Date),
                                            Math.round(fileSizeKBytes),
                                            changeLogMessage))
                                .setPositiveButton(getResources().getString(R.string.action_update), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The spinner is stored in the field rather than a local
                                        // so that onStop can dismiss it and the callbacks below
                                        // can tell whether it still exists.
                                        progressDialog = new ProgressDialog(FirmwareUpdateActivity.this);
                                        progressDialog.setIcon(android.R.drawable.ic_dialog_info);
                                        progressDialog.setTitle(R.string.firmware_update_dialog_updating_firmware_title);
                                        progressDialog.setMessage(getResources().getString(R.string.firmware_update_dialog_updating_firmware_message));
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.show();

                                        // updateFirmware is called on a new thread so the UI
                                        // thread stays free to show the spinner while the update
                                        // runs.
                                        new Thread()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The firmware applied is the same offline firmware
                                                // described in the dialog, together with the
                                                // bootloader flag from the intent.
                                                firmwareUpdateLogic.updateFirmware(FirmwareUpdateActivity.this,
                                                        offlineFirmware,
                                                        bootloaderActive,
                                                        new FirmwareUpdateLogic.UpdateFirmwareCallback()
                                                        {
                                                            @Override
                                                            public void onUpdateFirmwareCompleted()
                                                            {
                                                                // Because updateFirmware was called from the
                                                                // background thread above, this callback cannot be
                                                                // assumed to run on the UI thread, so the dialog
                                                                // work is posted there.
                                                                runOnUiThread(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        // check if the activity is still available
                                                                        if (isFinishing())
                                                                            return;

                                                                        // the dialog is cleared in onStop
                                                                        if (progressDialog != null)
                                                                            progressDialog.dismiss();

                                                                        new AlertDialog.Builder(FirmwareUpdateActivity.this)
                                                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                                                .setTitle(R.string.firmware_update_dialog_update_complete_title)
                                                                                .setMessage(getResources().getString(R.string.firmware_update_dialog_update_complete_message))
                                                                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                                                    {
                                                                                        // The only call to finish(true), so only a completed
                                                                                        // update reports RESULT_OK to the caller.
                                                                                        finish(true);
                                                                                    }
                                                                                })
                                                                                .create()
                                                                                .show();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onUpdateFirmwareError(final List<String> errors)
                                                            {
                                                                runOnUiThread(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        // check if the activity is still available
                                                                        if (isFinishing())
                                                                            return;

                                                                        // the dialog is cleared in onStop
                                                                        if (progressDialog != null)
                                                                            progressDialog.dismiss();

                                                                        // A null or empty error list leaves the failure
                                                                        // dialog with a title and an empty message.
                                                                        // Otherwise each error is shown on its own line.
                                                                        String message = (errors != null && !errors.isEmpty()) ? TextUtils.join("\n", errors) : "";

                                                                        new AlertDialog.Builder(FirmwareUpdateActivity.this)
                                                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                                                .setTitle(R.string.firmware_update_dialog_update_failed_title)
                                                                                .setMessage(message)
                                                                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                                                    {
                                                                                        finish(false);
                                                                                    }
                                                                                })
                                                                                .create()
                                                                                .show();
                                                                    }
                                                                });
                                                            }
                                                        });
                                            }
                                        }.start();
                                    }
                                })
                                .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Declining the update closes the activity with
                                        // RESULT_CANCELED through finish(false), with no further
                                        // dialog.
                                        new Thread()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                finish(false);
                                            }
                                        }.start();
                                    }
                                })
                                .create()
                                .show();
                    }
                });
            }

            @Override
            public void onNoUpdateAvailable()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // check if the activity is still available
                        if (isFinishing())
                            return;

                        new AlertDialog.Builder(FirmwareUpdateActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(getResources().getString(R.string.firmware_update_dialog_no_update_available_title))
                                .setMessage(getResources().getString(R.string.firmware_update_dialog_no_update_available_message))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Even when no update is needed the caller receives
                                        // RESULT_CANCELED, the same as for a decline or an error.
                                        finish(false);
                                    }
                                })
                                .create()
                                .show();
                    }
                });
            }

            @Override
            public void onCheckFirmwareUpdateError(final List<String> errors)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // check if the activity is still available
                        if (isFinishing())
                            return;

                        // An empty error list falls back to the generic unable-to-check message. A
                        // non-empty one is shown one error per line.
                        String errorMessage = (errors.isEmpty()) ?
                                getResources().getString(R.string.firmware_update_dialog_unable_to_check_for_updates_message) :
                                TextUtils.join("\n", errors);

                        new AlertDialog.Builder(FirmwareUpdateActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.dialog_error))
                                .setMessage(errorMessage)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        finish(false);
                                    }
                                })
                                .create()
                                .show();
                    }
                });
            }
        });
    }

    private void downloadOfflineFirmware(final Runnable onFinish)
    {
        // The download gets its own FirmwareUpdateLogic, with null in place of the BDI manager,
        // separate from the field created in onCreate. It also gets the installation tracking data
        // from the base activity.
        new DownloadOfflineFirmwareAsync(this, getInstallationTrackingData(), new FirmwareUpdateLogic(app.remoteData, app.localData, null), new DownloadOfflineFirmwareAsync.DownloadOfflineFirmwareAsyncCallback()
        {
            // Shared between onPreExecute and onPostExecute of this one download. It stays null
            // when onPreExecute returned early, hence the null check before dismissing. Each retry
            // creates a new callback object and so its own spinner.
            ProgressDialog downloadProgress = null;

            @Override
            public void onPreExecute()
            {
                // check if the activity is still available
                if (isFinishing())
                    return;

                downloadProgress = new ProgressDialog(FirmwareUpdateActivity.this);
                downloadProgress.setIcon(android.R.drawable.ic_dialog_info);
                downloadProgress.setTitle(R.string.firmware_update_dialog_download_progress_dialog_title);
                downloadProgress.setMessage(getResources().getString(R.string.dialog_please_wait));
                downloadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                downloadProgress.show();
            }

            @Override
            public void onPostExecute(Boolean success)
            {
                // check if the activity is still available
                if (isFinishing())
                    return;

                if (downloadProgress != null)
                    downloadProgress.dismiss();

                // The failure dialog offers a retry. Yes starts a whole new download with the same
                // onFinish, so the update check still follows once a retry succeeds. No closes the
                // activity with the plain finish(), which sets no result.
                if(!success)
                {
                    new AlertDialog.Builder(FirmwareUpdateActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.firmware_update_dialog_download_firmware_failed_title)
                            .setMessage(R.string.firmware_update_dialog_download_firmware_failed_message)
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Retry downloading the Offline firmware
                                    downloadOfflineFirmware(onFinish);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Leave without retrying to download the Offline firmware
                                    finish();
                                }
                            })
                            .show();

                    // Returning here keeps onFinish from running after a failed download.
                    return;
                }

                // onFinish may be null, meaning a download with no follow-up. Every call in this
                // class passes a Runnable that runs checkBDIForUpdates, or forwards the one it
                // received.
                if(onFinish != null)
                    onFinish.run();
            }
        }).execute();
    }

    /**
     * Sets the result before closing: true gives RESULT_OK and false gives RESULT_CANCELED. Paths
     * that call the plain finish() set no result here, so the caller gets the activity's default
     * result, RESULT_CANCELED. Those paths are declining the download when nothing is stored and
     * giving up after a failed download.
     */
    private void finish(final boolean bootloaderActionDone)
    {
        // report whether the update was completed
        setResult(bootloaderActionDone ? RESULT_OK : RESULT_CANCELED);
        // this.finish() resolves to the no-argument Activity.finish, not back to this overload.
        this.finish();
    }
}
