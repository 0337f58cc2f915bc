/*
 * Keeps the newest downloaded firmware in local storage, checks it against the version the device
 * reports, and flashes it onto the device after a SHA-1 check. Downloads flow from IRemoteData
 * into ILocalData; the check and update paths read the newest local firmware back through
 * getLatestOfflineFirmware. Device queries and flashing go through BDIManager callbacks, which
 * call the private overloads, so results reach the caller through callback interfaces rather than
 * return values. Flashing needs the device in its bootloader, so the update path reboots it there
 * first unless the caller says it is already there.
 */
package com.dalrelor.bdi.logic;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.data.IRemoteData;
import com.dalrelor.bdi.objects.BDIHardwareInformation;
import com.dalrelor.bdi.objects.BootloaderInformation;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Version;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FirmwareUpdateLogic {
    private final static String TAG = FirmwareUpdateLogic.class.getSimpleName();
    private String getLogTAG() {
        return TAG;
    }

    private final ILocalData localData;
    private final IRemoteData remoteData;
    private final BDIManager bdiManager;

    public FirmwareUpdateLogic(final IRemoteData remoteData, final ILocalData localData, final BDIManager bdiManager) {

        this.remoteData = remoteData;
        this.localData = localData;
        this.bdiManager = bdiManager;
    }

    /**
     * Takes the first entry of the list ILocalData returns for the true flag as the newest
     * firmware. Returns null when nothing has been downloaded, and both check paths and the
     * download path branch on that null.
     */
    public OfflineFirmware getLatestOfflineFirmware(final Context context) {
        final List<OfflineFirmware> firmwareList = this.localData.getDownloadedFirmware(context, true);
        if (firmwareList.isEmpty()) {
            return null;
        } else {
            return firmwareList.get(0);
        }
    }

    /**
     * Asks the remote source for firmware relative to the newest local version, then stores every
     * returned item locally. An empty result saves nothing, and the next call uses the same base
     * version again.
     */
    public void downloadLatestOfflineFirmware(final Context context, InstallationTrackingData installationTrackingData) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        final OfflineFirmware latestFirmware = this.getLatestOfflineFirmware(context);

        // Get version
        final Version version;
        if (latestFirmware == null) {
            // Haven't got any firmwares - force download of any version
            version = new Version("0.0.0.0");
        } else {
            version = new Version(latestFirmware.Version);
        }

        // Each firmware is saved one at a time, so a failure part way through leaves the earlier
        // items already stored.
        final Collection<OfflineFirmware> firmwares = this.remoteData.downloadOfflineBDIFirmware(context, version, true, installationTrackingData);
        for (final OfflineFirmware firmware : firmwares) {
            this.localData.saveDownloadedFirmware(context, firmware);
        }
    }

    /**
     * isInBootloader is a boxed Boolean, so passing null throws a NullPointerException when it is
     * unboxed. Both branches read the device's version asynchronously and hand off to the private
     * overload, which reports the outcome through callback.
     */
    public void checkIfFirmwareUpdateAvailable(final Context context, final Boolean isInBootloader, final boolean updateOnlyIfMandatory, final CheckFirmwareUpdateAvailableCallback callback) {
        if (isInBootloader) {
            // Bootloader information supplies the serial number as the unit name and passes an
            // empty firmware type, since only the version and serial number are read from it here.
            this.bdiManager.getBootloaderInformation(new BDIManager.BootToBootLoaderCallback() {
                @Override
                public void onUnableToGetBootloaderInformation() {
                    List<String> errorMessages = new ArrayList<>();
                    errorMessages.add(context.getResources().getString(R.string.firmware_update_error_unable_to_get_bootloader_information));
                    callback.onCheckFirmwareUpdateError(errorMessages);
                }

                @Override
                public void onGetBootloaderInformation(BootloaderInformation bootloaderInformation) {
                    final Version version = bootloaderInformation.getFirmwareVersion();
                    checkIfFirmwareUpdateAvailable(context, bootloaderInformation.getSerialNumber(), "", version, updateOnlyIfMandatory, callback);
                }
            });
        } else {
            this.bdiManager.getQueryHardware(context, new BDIManager.GetQueryHardwareCallback() {
                @Override
                public void onGetHardwareInformationError(List<String> errorMessages) {
                    callback.onCheckFirmwareUpdateError(errorMessages);
                }

                @Override
                public void onGetHardwareInformation(BDIHardwareInformation bdiHardwareInformation) {
                    // If the reported version string cannot be parsed into a Version, the catch
                    // uses 0.0.0.0. Any offline firmware then compares as newer, so an update is
                    // reported unless updateOnlyIfMandatory rules it out.
                    try {
                        final Version version = new Version(bdiHardwareInformation.getFirmwareVersion());
                        checkIfFirmwareUpdateAvailable(context, bdiHardwareInformation.getUnitName(), bdiHardwareInformation.getFirmwareType(), version, updateOnlyIfMandatory, callback);
                    } catch (IllegalArgumentException e) {
                        // Force a firmware download
                        checkIfFirmwareUpdateAvailable(context, bdiHardwareInformation.getUnitName(), bdiHardwareInformation.getFirmwareType(), new Version("0.0.0.0"), updateOnlyIfMandatory, callback);
                    }
                }
            });
        }
    }

    /**
     * Decodes the stored Base64 firmware, rejects it unless its SHA-1 matches firmware.Hash, then
     * flashes it. Exceptions thrown while this method runs, such as invalid Base64 making
     * Base64.decode throw IllegalArgumentException, are caught below and reported as a generic
     * update error. alreadyInBootloader must not be null because it is unboxed.
     */
    public void updateFirmware(final Context context, final OfflineFirmware firmware, final Boolean alreadyInBootloader, final UpdateFirmwareCallback callback) {

        try {
            if (firmware != null) {
                final byte[] firmwareBytes = Base64.decode(firmware.Firmware, Base64.DEFAULT);

                // Run hash check
                final MessageDigest messageDigest;
                try {
                    messageDigest = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException e) {
                    List<String> errorMessages = new ArrayList<>();
                    errorMessages.add(context.getResources().getString(R.string.firmware_update_error_checksum_validation_unavailable));
                    callback.onUpdateFirmwareError(errorMessages);
                    return;
                }
                messageDigest.reset();
                final byte[] messageDigestBytes = messageDigest.digest(firmwareBytes);
                // Formats the digest as uppercase hex, zero-padded to twice the byte count: 20
                // SHA-1 bytes give 40 characters. Signum 1 keeps the leading byte unsigned, and
                // the padding restores leading zeros, so a digest beginning with byte 0x0A still
                // starts "0A". The equals check is case-sensitive, so the stored Hash must be
                // uppercase hex to match.
                final String digest = String.format("%0" + (messageDigestBytes.length * 2) + "X", new BigInteger(1, messageDigestBytes));
                if (!digest.equals(firmware.Hash)) {
                    List<String> errorMessages = new ArrayList<>();
                    errorMessages.add(context.getResources().getString(R.string.firmware_update_error_checksum_validation_failed));
                    callback.onUpdateFirmwareError(errorMessages);
                } else {
                    // When the device is already in its bootloader, flashing starts at once;
                    // otherwise it only starts once the reboot reports bootloader information.
                    if (alreadyInBootloader) {
                        this.updateFirmware(context, firmwareBytes, callback);
                    } else {
                        this.bdiManager.bootToBootloader(new BDIManager.BootToBootLoaderCallback() {
                            @Override
                            public void onGetBootloaderInformation(BootloaderInformation bootloaderInformation) {
                                FirmwareUpdateLogic.this.updateFirmware(context, firmwareBytes, callback);
                            }

                            @Override
                            public void onUnableToGetBootloaderInformation() {
                                List<String> errorMessages = new ArrayList<>();
                                errorMessages.add(context.getResources().getString(R.string.firmware_update_error_unable_to_get_bootloader_information));
                                callback.onUpdateFirmwareError(errorMessages);
                            }
                        });
                    }
                }
            } else {
                List<String> errorMessages = new ArrayList<>();
                errorMessages.add(context.getResources().getString(R.string.firmware_update_error_no_offline_firmware_available));
                callback.onUpdateFirmwareError(errorMessages);
            }
        } catch (Exception e) {
            // Any exception raised in the block above is turned into a single localized error for
            // the caller.
            Log.e(getLogTAG(), "Unable to get version", e);
            List<String> errorMessages = new ArrayList<>();
            errorMessages.add(context.getResources().getString(R.string.firmware_update_error_occurred_whilst_updating_firmware));
            callback.onUpdateFirmwareError(errorMessages);
        }
    }

    /**
     * A false return from BDIManager.updateFirmware means flashing could not start, and it is
     * reported at once. Otherwise the outcome comes later through onFirmwareUpdated, where a false
     * result becomes the "valid response not received" error.
     */
    private void updateFirmware(final Context context, final byte[] firmwareBytes, final UpdateFirmwareCallback callback) {
        if (!this.bdiManager.updateFirmware(firmwareBytes, new BDIManager.UpdateFirmwareCallback() {
            @Override
            public void onFirmwareUpdated(Boolean result) {
                if (result) {
                    callback.onUpdateFirmwareCompleted();
                } else {
                    List<String> errorMessages = new ArrayList<>();
                    errorMessages.add(context.getResources().getString(R.string.firmware_update_error_valid_response_not_received));
                    callback.onUpdateFirmwareError(errorMessages);
                }
            }
        })) {
            List<String> errorMessages = new ArrayList<>();
            errorMessages.add(context.getResources().getString(R.string.firmware_update_error_occurred_whilst_updating_firmware));
            callback.onUpdateFirmwareError(errorMessages);
        }
    }

    private void checkIfFirmwareUpdateAvailable(final Context context, final String unitName, final String firmwareType, final Version version, final boolean updateOnlyIfMandatory, final CheckFirmwareUpdateAvailableCallback callback) {
        OfflineFirmware offlineFirmware = this.getLatestOfflineFirmware(context);
        if (offlineFirmware == null) {
            List<String> errorMessages = new ArrayList<>();
            errorMessages.add(context.getResources().getString(R.string.firmware_update_error_no_offline_firmware_available));
            callback.onCheckFirmwareUpdateError(errorMessages);
        } else {
            // Check installed firmware version
            boolean updateAvailable = (new Version(offlineFirmware.Version)).compareTo(version) > 0;
            if (updateAvailable && updateOnlyIfMandatory) {
                // RequiredIfVersionBelow is parsed only when an update exists and the mandatory
                // filter is on, so an unparseable value matters only in that case.
                final Version mandatoryIfBelowVersion = new Version(offlineFirmware.RequiredIfVersionBelow);
                updateAvailable = version.compareTo(mandatoryIfBelowVersion) < 0;
            }
            if (updateAvailable) {
                callback.onUpdateAvailable(version, offlineFirmware);
            } else {
                callback.onNoUpdateAvailable();
            }
        }
    }

    public interface CheckFirmwareUpdateAvailableCallback {
        void onUpdateAvailable(final Version currentFirmwareVersion, final OfflineFirmware availableFirmware);
        void onNoUpdateAvailable();
        void onCheckFirmwareUpdateError(List<String> errorMessages);
    }

    /**
     * In each error path shown, the list holds one localized message from the context's resources.
     */
    public interface UpdateFirmwareCallback {
        void onUpdateFirmwareCompleted();
        void onUpdateFirmwareError(List<String> errorMessages);
    }

}
