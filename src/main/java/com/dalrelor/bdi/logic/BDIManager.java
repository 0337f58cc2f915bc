package com.dalrelor.bdi.logic;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.helpers.ByteHelper;
import com.dalrelor.bdi.helpers.EnumHelper;
import com.dalrelor.bdi.helpers.UUIDHelper;
import com.dalrelor.bdi.objects.BDIHardwareInformation;
import com.dalrelor.bdi.objects.BDILog;
import com.dalrelor.bdi.objects.BDIResponseCode;
import com.dalrelor.bdi.objects.BeadInfo;
import com.dalrelor.bdi.objects.BootloaderInformation;
import com.dalrelor.bdi.objects.IssuedBeadData;
import com.dalrelor.bdi.objects.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BDIManager {
    public static final Version VERSION_1_3_0 = new Version("1.3.0");
    public static final Version VERSION_1_5_0 = new Version("1.5.0");

    public final static String BEAD_STATUS_NO_BEAD_ISSUED = "BS000";
    public final static String BEAD_STATUS_BEAD_IN_PROGRESS = "BS001";
    public final static String BEAD_STATUS_BEAD_FAILED = "BS002";
    public final static String BEAD_STATUS_BEAD_COMPLETE = "BS003";

    public final static String BEAD_ERROR_UUID_NOT_RECOGNISED = "ER102";
    public final static String BEAD_ERROR_NO_BEAD = "ER108";
    public final static String BEAD_ERROR_COMMAND_NOT_VALID_DURING_LOGGING = "ER111";

    public final static String BEAD_STATUS_BEAD_FAILED_NONE = "BS200";
    public final static String BEAD_STATUS_BEAD_FAILED_REASON_BEAD_SPLIT = "BS201";
    public final static String BEAD_STATUS_BEAD_FAILED_REASON_PROCESS_ERROR = "BS202";
    public final static String BEAD_STATUS_BEAD_FAILED_REASON_HARDWARE_ERROR = "BS203";

    public final static String BEAD_PROCESS_ERROR_LEVER_EARLY = "BS210";
    public final static String BEAD_PROCESS_ERROR_LEVER_LATE = "BS211";
    public final static String BEAD_PROCESS_ERROR_LEVER_UP = "BS212";
    public final static String BEAD_PROCESS_ERROR_LEVER_END = "BS213";
    public final static String BEAD_PROCESS_ERROR_PULLED_OUT = "BS214";

    public final static String BEAD_UPLOAD_STATUS_NO_BEAD_TO_UPLOAD = "BS100";
    public final static String BEAD_UPLOAD_STATUS_NOT_READY = "BS101";
    public final static String BEAD_UPLOAD_STATUS_NOT_UPLOADED = "BS102";
    public final static String BEAD_UPLOAD_STATUS_ALREADY_UPLOADED = "BS103";

    private final static String TAG = "BDIManager";

    private final BluetoothManager bluetoothConnectionManager;

    private String getLogTAG()
    {
        return TAG;
    }

    private final static int COMMAND_TIMEOUT = 5000;

    /**
     * Initialise the BDI manager with the given BluetoothManager.
     * @param bluetoothConnectionManager
     */
    public BDIManager(BluetoothManager bluetoothConnectionManager)
    {
        if(bluetoothConnectionManager == null)
        {
            throw new IllegalArgumentException("bluetoothConnectionManager must not be null");
        }

        this.bluetoothConnectionManager = bluetoothConnectionManager;
    }

    /**
     * Get the state of the Bluetooth connection
     * @return
     */
    public BluetoothManager.ConnectionState getConnectionState()
    {
        return this.bluetoothConnectionManager.getConnectionState();
    }

    /**
     * Tell the BDI to boot to bootloader. Rather than waiting for a timeout before reporting back,
     * this will call the relevant callback method of the given callback interface when finished.
     * @param callback
     * @return
     */
    public boolean bootToBootloader(BootToBootLoaderCallback callback) {
        Log.d(getLogTAG(), "Booting machine to boot loader");

        Boolean result;

        try
        {
            //Send reset to bootloader command
            String command = getResetToBootloaderCommand();
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    try {
                        // Wait for a moment, to give the controlbox a chance to reboot
                        // Then send blank command to get response
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        //Don't really care
                    }

                    if(!getBootloaderInformation(callback))
                    {
                        // Something really funky happened
                        callback.onUnableToGetBootloaderInformation();
                    }
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        if(!result)
        {
            // Something actually really not very funky happened
            callback.onUnableToGetBootloaderInformation();
        }

        return result;
    }

    public Boolean getBootloaderInformation(final BootToBootLoaderCallback callback)
    {
        final boolean result = false;

        try
        {
            //Send blank command to get boot response
            String command = "#";
            return bluetoothConnectionManager.sendAndWaitForResponseAsync(1000, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    if (receivedData != null) {
                        String receivedResponse = ByteHelper.toString(receivedData);
                        Log.v(getLogTAG(), "Got bootloader information: " + receivedResponse);

                        // Response format: BDIBOOT,BL <version>,FW <version>,SN <serial>,MAC <mac>

                        String[] responseParts = receivedResponse.split(",");

                        if (responseParts[0].equalsIgnoreCase("BDIBOOT")) {
                            String receivedSN;
                            String receivedMAC;

                            Version receivedBLVer = null;
                            Version receivedFWVer = null;

                            receivedSN = null;
                            receivedMAC = null;

                            for (int i = 0; i < responseParts.length; i++) {
                                String data = responseParts[i].trim();

                                switch (i) {
                                    case 1:
                                        // Bootloader version
                                        receivedBLVer = new Version(data.replace("BL ", ""));
                                        break;
                                    case 2:
                                        // Firmware version
                                        try {
                                            String fwVersion = data.replace("FW ", "");

                                            if (fwVersion.equalsIgnoreCase("NONE")) {
                                                Log.w(getLogTAG(), "No firmware version detected");
                                            }

                                            receivedFWVer = new Version(fwVersion);
                                        } catch (IllegalArgumentException ex) {
                                            receivedFWVer = new Version("0.0.0.0");
                                        }
                                        break;
                                    case 3:
                                        // Serial number
                                        receivedSN = data.replace("SN ", "");
                                        break;
                                    case 4:
                                        // MAC address
                                        receivedMAC = data.replace("MAC ", "");
                                        break;

                                    default:
                                        break;
                                }
                            }

                            BootloaderInformation newState = new BootloaderInformation(receivedBLVer, receivedFWVer, receivedSN, receivedMAC);
                            callback.onGetBootloaderInformation(newState);
                        } else {
                            Log.w(getLogTAG(), "Response didn't start with BDIBOOT. Failing.");
                            callback.onUnableToGetBootloaderInformation();
                        }
                    } else {
                        callback.onUnableToGetBootloaderInformation();
                    }
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
        }
        return result;
    }

    public boolean updateFirmware(byte[] firmware, final UpdateFirmwareCallback callback){
        Log.d(getLogTAG(), "Updating firmware");
        if(firmware == null || firmware.length == 0) throw new IllegalArgumentException("Firmware null or invalid length");
        Boolean result;
        try {
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(120000, firmware, new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    if(receivedData == null)
                    {
                        callback.onFirmwareUpdated(false);
                    }
                    else {
                        String response = ByteHelper.toString(receivedData);
                        // response should be update of firmware complete
                        String[] responseParts = response.split(",");
                        boolean success = false;
                        if(responseParts.length > 1 && responseParts[1].trim().equalsIgnoreCase("OK")){
                            success = true;
                        }
                        callback.onFirmwareUpdated(success);
                    }
                }
            });

        }
        catch(IOException ex){
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }
        return result;
    }

    public interface UpdateFirmwareCallback
    {
        void onFirmwareUpdated(Boolean result);
    }

    public Boolean releaseLockdownMode(final Context c, final ReleaseLockdownModeCallback callback)
    {
        Log.d(getLogTAG(), "Releasing lock-down mode");

        Boolean result;

        try
        {
            //Send release lock-down command
            String command = getReleaseLockdownModeCommand();

            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    XmlPullParser parser = getBDIXMLResponse(receivedData);
                    try
                    {
                        String currentTag;
                        String currentText;
                        final List<String> errors = new ArrayList<>();

                        if(parser == null)
                        {
                            errors.add(c.getString(R.string.error_no_data_received));
                        }

                        //Begin parsing, one element at a time
                        while(parser != null && parser.next() == XmlPullParser.START_TAG)
                        {
                            //Don't parse any further if we have self-closing tag
                            if(!isCurrentTagSelfClosing(parser))
                            {
                                //...get the name...
                                currentTag = parser.getName();

                                parser.next();

                                //...and the value...
                                currentText = parser.getText();

                                //...and action as appropriate
                                if(currentTag.equalsIgnoreCase("error"))
                                {
                                    errors.add(currentText);
                                }
                            }

                            //Move on to the end tag
                            parser.next();
                        }

                        if(errors.size() > 0)
                            callback.onReleaseLockdownModeError(errors);
                        else
                            callback.onReleaseLockdownModeSuccessful();
                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
                    }
                    catch(IOException ex)
                    {
                        Log.e(getLogTAG(), "XML read error", ex);
                    }
                }
            });

        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Send a command to tell the BDI to start logging of a new, unused bead, using a specific
     * UUID.
     * @return
     */
    public Boolean issueBead(final Context c, UUID beadUUID, final IssueBeadCallback callback)
    {
        Log.d(getLogTAG(), "Issueing new bead");

        Boolean result;

        try
        {
            //Get command string
            String command = getIssueBeadCommand(beadUUID);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Read xml returned
                    XmlPullParser parser = getBDIXMLResponse(receivedData);
                    try
                    {
                        String currentTag;
                        String currentText;
                        final List<String> errors = new ArrayList<>();
                        IssuedBeadData response = new IssuedBeadData();

                        if(parser == null)
                        {
                            errors.add(c.getString(R.string.error_no_data_received));
                        }

                        //Begin parsing, one element at a time
                        while(parser != null && parser.next() == XmlPullParser.START_TAG)
                        {
                            //Don't parse any further if we have self-closing tag
                            if(!isCurrentTagSelfClosing(parser))
                            {
                                //...get the name...
                                currentTag = parser.getName();

                                parser.next();

                                //...and the value...
                                currentText = parser.getText();

                                //...and action as appropriate
                                if(currentTag.equalsIgnoreCase("error"))
                                {
                                    errors.add(currentText);
                                }
                                else if(currentTag.equalsIgnoreCase("MachineID"))
                                {
                                    response.setMachineID(currentText);
                                }
                                else if(currentTag.equalsIgnoreCase("BeadNo"))
                                {
                                    response.setBeadNumber(Integer.parseInt(currentText));
                                }
                                else if(currentTag.equalsIgnoreCase("BeadUUID"))
                                {
                                    response.setBeadUUID(UUIDHelper.fromString(currentText));
                                }
                            }

                            //Move on to the end tag
                            parser.next();
                        }

                        if(errors.size() > 0)
                            callback.onIssueBeadFailure(errors);
                        else
                            callback.onIssueBeadSuccessful(response);
                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
                    }
                    catch(IOException ex)
                    {
                        Log.e(getLogTAG(), "XML read error", ex);
                    }
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    /**
     * Clear the current active bead using the given unlock code, then check the resulting status
     * @param callback
     * @return
     */
    public Boolean clearActiveBead(final Context c, int unlockCode, final ClearActiveBeadCallback callback)
    {
        Log.d(getLogTAG(), "Clearing active bead");

        Boolean result;
        final List<String> errors;

        try
        {
            errors = new ArrayList<>();

            //Get command string
            String command = getClearBeadCommand(unlockCode);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(1000, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Read xml returned
                    XmlPullParser parser = getBDIXMLResponse(receivedData);
                    try
                    {
                        String currentTag;
                        String currentText;

                        if(parser == null)
                        {
                            errors.add(c.getString(R.string.error_no_data_received));
                        }

                        //Begin parsing, one element at a time
                        while(parser != null && parser.next() == XmlPullParser.START_TAG)
                        {
                            //Don't parse any further if we have self-closing tag
                            if(!isCurrentTagSelfClosing(parser))
                            {
                                //...get the name...
                                currentTag = parser.getName();

                                parser.next();

                                //...and the value...
                                currentText = parser.getText();

                                //...and action as appropriate
                                if(currentTag.equalsIgnoreCase("error"))
                                {
                                    errors.add(currentText);
                                }
                                else if(currentTag.equalsIgnoreCase("ClearBead"))
                                {
                                    if(currentText.equalsIgnoreCase("OK"))
                                    {
                                        //Success! So get status
                                        getStatus(new GetStatusCallback() {
                                            @Override
                                            public void onGetStatus(BDIResponseCode status) {
                                                if(status != null && status.getCode().equalsIgnoreCase(BEAD_STATUS_NO_BEAD_ISSUED))
                                                    callback.onSuccess(status.getDescription());
                                                else {
                                                    //Hmmm
                                                    errors.add("Device not successfully unlocked");
                                                    callback.onError(errors);
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        errors.add(currentText);
                                    }
                                }
                            }

                            //Move on to the end tag
                            parser.next();
                        }

                        if(errors.size() > 0)
                        {
                            callback.onError(errors);
                        }
                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
                    }
                    catch(IOException ex)
                    {
                        Log.e(getLogTAG(), "XML read error", ex);
                    }
                }
            });

            if(!result)
            {
                errors.add("Unable to issue unlock device command.");
                callback.onError(errors);
            }
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Get a 6 digit unlock code from the BDI to give out to users... They'll then expect to get
     * back their private key...
     * @param callback
     * @return
     */
    public Boolean getUnlockCode(final Context c, final GetUnlockCodeCallback callback)
    {
        Log.d(getLogTAG(), "Getting unlock code");

        Boolean result;

        try
        {
            //Get command string
            String command = getUnlockCodeCommand();

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Read xml returned
                    XmlPullParser parser = getBDIXMLResponse(receivedData);
                    try
                    {
                        String currentTag;
                        String currentText;
                        final List<String> errors = new ArrayList<>();

                        if(parser == null)
                        {
                            errors.add(c.getString(R.string.error_no_data_received));
                        }

                        int unlockCode = -1;

                        //Begin parsing, one element at a time
                        while(parser != null && parser.next() == XmlPullParser.START_TAG)
                        {
                            //Don't parse any further if we have self-closing tag
                            if(!isCurrentTagSelfClosing(parser))
                            {
                                //...get the name...
                                currentTag = parser.getName();

                                parser.next();

                                //...and the value...
                                currentText = parser.getText();

                                //...and action as appropriate
                                if(currentTag.equalsIgnoreCase("error"))
                                {
                                    errors.add(currentText);
                                }
                                else if(currentTag.equalsIgnoreCase("UnlockCode"))
                                {
                                    unlockCode = Integer.parseInt(currentText);
                                }
                            }

                            //Move on to the end tag
                            parser.next();
                        }

                        if(errors.size() > 0)
                            callback.onGetUnlockCodeError(errors);
                        else
                            callback.onGetUnlockCodePublicKey(unlockCode);
                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
                    }
                    catch(IOException ex)
                    {
                        Log.e(getLogTAG(), "XML read error", ex);
                    }
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    /**
     * Ping the BDI and report whether it answered OK
     * @param callback
     * @return
     */
    public Boolean getPing(final GetPingCallback callback)
    {
        Log.d(getLogTAG(), "Getting device pressure");

        Boolean result;

        try
        {
            //Get command string
            PingCommand command = PingCommand.Ping;
            String commandStr = getPingCommand(command);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, commandStr.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Extract the data from the response
                    String value = getSimpleQueryResult(receivedData, command);

                    //Return ping result to callback
                    boolean ping = value != null && value.equalsIgnoreCase("OK");
                    callback.onGetPing(ping);
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    /**
     * Get the current active bead status
     * @param callback
     * @return
     */
    public Boolean getStatus(final GetStatusCallback callback)
    {
        Log.d(getLogTAG(), "Getting device status");

        Boolean result;

        try
        {
            //Get command string
            String command = getQueryBeadCommand(QueryBeadCommand.BeadStatus);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Extract the data from the response
                    String value = getSimpleQueryResult(receivedData, "Status");

                    //Extract the status code into it's component parts
                    BDIResponseCode status = extractResponseCode(value);

                    //Return the data to the callback
                    callback.onGetStatus(status);
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    /**
     * Post a query to get data from multiple query commands
     * @param callback
     * @return
     */
    public Boolean getMultipleQuery(final List<QueryCommand> queries, final GetMultipleQueryCallback callback)
    {
        Log.d(getLogTAG(), "Getting multiple query");

        Boolean result;

        try
        {
            //Get command string
            String command = getSimpleQueryCommand(queries);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Results list
                    HashMap<QueryCommand, Object> results = new HashMap<>();

                    //Read xml returned
                    XmlPullParser parser = getBDIXMLResponse(receivedData);
                    try
                    {
                        String currentTag;
                        String currentText;

                        if(parser == null)
                        {
                            //Hmmm, never mind
                            callback.onGetResults(results);
                            return;
                        }

                        //Begin parsing, one element at a time
                        while(parser != null && parser.next() == XmlPullParser.START_TAG)
                        {
                            //Don't parse any further if we have self-closing tag
                            if(!isCurrentTagSelfClosing(parser))
                            {
                                //...get the name...
                                currentTag = parser.getName();

                                //...and if this is a query command...
                                if(EnumHelper.containsIgnoreCase(QueryCommand.class, currentTag))
                                {
                                    //Get the command
                                    QueryCommand command = QueryCommand.valueOf(currentTag);

                                    parser.next();

                                    //...get the value...
                                    currentText = parser.getText();

                                    //Add to results
                                    results.put(command, currentText);
                                }
                            }

                            //Move on
                            parser.next();
                        }
                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
                    }
                    catch(IOException ex)
                    {
                        Log.e(getLogTAG(), "XML read error", ex);
                    }

                    //Return the data to the callback
                    callback.onGetResults(results);
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    /**
     * Get the BDI hardware information - name, id, boot status
     * @param callback
     * @return
     */
    public Boolean getQueryHardware(final Context c, final GetQueryHardwareCallback callback)
    {
        Log.d(getLogTAG(), "Getting hardware information");

        Boolean result;

        try
        {
            //Get command string
            String command = getQueryHardwareCommand(QueryHardwareCommand.AllHardware);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Read xml returned
                    XmlPullParser parser = getBDIXMLResponse(receivedData);
                    try
                    {
                        final List<String> errors = new ArrayList<>();
                        BDIHardwareInformation info = null;
                        // Extract Data
                        String unitName = "", machineID = "", assetNo = "", fwversion = "", fwtype = "";
                        Long beads = 0L;
                        int mmperrev = 0, countsrev = 0;
                        boolean allowLockdown = false;


                        if(parser == null)
                        {
                            errors.add(c.getString(R.string.error_no_data_received));
                        }
                        else
                        {
                            //Begin parsing, one element at a time
                            while (parser != null && parser.next() == XmlPullParser.START_TAG) {
                                //Don't parse any further if we have self-closing tag
                                if (!isCurrentTagSelfClosing(parser)) {
                                    if (parser.getName().equalsIgnoreCase("UnitName")) {
                                        parser.next();
                                        unitName = parser.getText();
                                    } else if (parser.getName().equalsIgnoreCase("MachineID")) {
                                        parser.next();
                                        machineID = parser.getText();
                                    } else if (parser.getName().equalsIgnoreCase("BDIAssetNo")) {
                                        parser.next();
                                        String data = parser.getText();
                                        if (data != null)
                                            assetNo = data;
                                    } else if (parser.getName().equalsIgnoreCase("BDIBeads")) {
                                        try {
                                            parser.next();
                                            String data = parser.getText();
                                            beads = Long.valueOf(data);
                                        } catch (NumberFormatException ex) {
                                            Log.w(getLogTAG(), "Unable to parse controlbox/beads as number");
                                        }
                                    } else if (parser.getName().equalsIgnoreCase("FWVersion")) {
                                        parser.next();
                                        String data = parser.getText();
                                        fwversion = data;
                                    } else if (parser.getName().equalsIgnoreCase("FWType")) {
                                        parser.next();
                                        String data = parser.getText();
                                        fwtype = data;
                                    } else if (parser.getName().equalsIgnoreCase("MMPerRev")) {
                                        try {
                                            parser.next();
                                            String data = parser.getText();
                                            mmperrev = Integer.valueOf(data);
                                        } catch (NumberFormatException ex) {
                                            Log.w(getLogTAG(), "Unable to parse controlbox/beads as number");
                                        }
                                    } else if (parser.getName().equalsIgnoreCase("CountsPerRev")) {
                                        try {
                                            parser.next();
                                            String data = parser.getText();
                                            countsrev = Integer.valueOf(data);
                                        } catch (NumberFormatException ex) {
                                            Log.w(getLogTAG(), "Unable to parse controlbox/beads as number");
                                        }
                                    } else if (parser.getName().equalsIgnoreCase("AllowLockdown")) {
                                        try {
                                            parser.next();
                                            String data = parser.getText();
                                            allowLockdown = Boolean.parseBoolean(data) || "Enabled".equalsIgnoreCase(data);
                                        } catch (Exception ex) {
                                            Log.w(getLogTAG(), "Unable to convert allow lockdown to boolean");
                                        }
                                    } else {
                                        parser.next();
                                    }
                                }

                                //Move to the end tag unless we are already there
                                if (parser.getEventType() != XmlPullParser.END_TAG) {
                                    parser.next();
                                }
                            }

                            info = new BDIHardwareInformation(unitName, machineID, assetNo, beads, fwversion, fwtype, mmperrev, countsrev, allowLockdown);
                        }

                        //Return information to callback
                        if(errors.size() > 0)
                            callback.onGetHardwareInformationError(errors);
                        else
                            callback.onGetHardwareInformation(info);
                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
                    }
                    catch(IOException ex)
                    {
                        Log.e(getLogTAG(), "XML read error", ex);
                    }
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    /**
     * Get the information regarding the active bead: status, UUID, number.
     * @param callback
     * @return
     */
    public Boolean getBeadInfo(final Context c, final GetBeadInfoCallback callback)
    {
        Log.d(getLogTAG(), "Getting device bead info");

        Boolean result;

        try
        {
            //Get command string
            String command = getQueryBeadCommand(QueryBeadCommand.BeadInfo);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                    //Read xml returned
                    XmlPullParser parser = getBDIXMLResponse(receivedData);
                    try
                    {
                        String currentTag;
                        String currentText;

                        final List<String> errors = new ArrayList<>();
                        BeadInfo information = new BeadInfo();

                        if(parser == null)
                        {
                            errors.add(c.getString(R.string.error_no_data_received));
                        }

                        //Begin parsing, one element at a time
                        while(parser != null && parser.next() == XmlPullParser.START_TAG)
                        {
                            //Don't parse any further if we have self-closing tag
                            if(!isCurrentTagSelfClosing(parser))
                            {
                                //...get the name...
                                currentTag = parser.getName();

                                parser.next();

                                //...and the value...
                                currentText = parser.getText();

                                //...and action as appropriate
                                if(currentTag.equalsIgnoreCase("error"))
                                {
                                    errors.add(currentText);
                                }
                                else if(currentTag.equalsIgnoreCase("BeadUUID"))
                                {
                                    information.setBeadUUID(UUIDHelper.fromString(currentText));
                                }
                                else if(currentTag.equalsIgnoreCase("BeadNo"))
                                {
                                    information.setBeadNumber(Integer.parseInt(currentText));
                                }
                                else if(currentTag.equalsIgnoreCase("Status"))
                                {
                                    information.setBeadStatus(extractResponseCode(currentText));
                                }
                                else if(currentTag.equalsIgnoreCase("FailureStatus"))
                                {
                                    information.addFailureStatus(extractResponseCode(currentText));
                                }
                                else if(currentTag.equalsIgnoreCase("UploadStatus"))
                                {
                                    information.setUploadStatus(extractResponseCode(currentText));
                                }
                            }

                            //Move on to the end tag
                            parser.next();
                        }

                        if(errors.size() > 0)
                            callback.onGetBeadInfoFailure(errors);
                        else
                            callback.onGetBeadInfo(information);
                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
                    }
                    catch(IOException ex)
                    {
                        Log.e(getLogTAG(), "XML read error", ex);
                    }
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    public Boolean resetUnit(final ResetUnitCallback callback)
    {
        Boolean result;

        try
        {
            //Send reset command
            String command = getResetCommand();

            //Send
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {
                @Override
                public void onDataReceived(byte[] receivedData) {
                if(receivedData == null)
                {
                    // This most likely means a successful reset
                    callback.unitReset(true);
                }
                else
                {
                    // Should get some XML back with OK in the Reset element
                    String value = getSimpleQueryResult(receivedData, ResetCommand.Reset).toLowerCase();
                    boolean resetValueIsOK = value.contains("ok");
                    callback.unitReset(resetValueIsOK);
                }
                }
            });

        }
        catch(IOException ex)
        {
            result = false;
        }

        return result;
    }

    /**
     * Get BDILog
     * @param c
     * @param beadID
     * @param callback
     * @return
     */
    public Boolean getBDILog(final Context c, UUID beadID, final GetBDILogCallback callback)
    {
        Log.d(getLogTAG(), "Getting device beadlog");

        Boolean result;

        try
        {
            //Get command string
            String command = getBeadLogCommand(beadID);

            //Attempt to send command to BDI
            result = bluetoothConnectionManager.sendAndWaitForResponseAsync(COMMAND_TIMEOUT, command.getBytes(), new BluetoothManager.ReceiveDataCallback() {

                @Override
                public void onDataReceived(byte[] receivedData) {

                    ParseBeadLogResult parseResult = parseBDILog(c, receivedData);

                    if (parseResult.result) {
                        callback.onGetBDILog(parseResult.bdiLog);
                    } else {
                        // Log is broken / invalid
                        callback.onGetBDILogFailure(parseResult.bdiLog);
                    }
                }
            });
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), ex.getMessage());
            result = false;
        }

        //Return result
        return result;
    }

    public int getUnlockCodePrivateKey(int publicKey)
    {
        String publicKeyStr = Integer.toString(publicKey);

        // Check number of digits is correct (6)
        if (publicKeyStr.length() != 6)
            return -1;

        int[] pubKeyParts = new int[3];
        pubKeyParts[0] = Integer.parseInt(publicKeyStr.substring(0, 2));
        pubKeyParts[1] = Integer.parseInt(publicKeyStr.substring(2, 4));
        pubKeyParts[2] = Integer.parseInt(publicKeyStr.substring(4, 6));

        // Private key calculation
        int[] priKeyParts = new int[2];
        priKeyParts[0] = ((pubKeyParts[0] * pubKeyParts[1]) & 0xFF) + 100;
        priKeyParts[1] = ((pubKeyParts[0] * pubKeyParts[2]) & 0xFF) + priKeyParts[0];

        // Concat to produce the private key, by simply concatting the results
        String priKeyStr = "";
        for(int i = 0; i < priKeyParts.length; i++)
            priKeyStr += priKeyParts[i];

        // Shouldn't need to pad it out to a given number of digits - results of _00_0_00 and _01_1_01 are both valid (and distinct) private keys
        return Integer.parseInt(priKeyStr);
    }

    public ParseBeadLogResult parseBDILog(Context c, byte[] receivedData) {

        ParseBeadLogResult result = new ParseBeadLogResult();

        // Read xml returned
        XmlPullParser parser = getBDIXMLResponse(receivedData);

        try {
            if (parser == null) {
                result.bdiLog.getParseErrors().add( c.getString(R.string.error_no_data_received));
            } else {

                //At this point we should be in the BDI tag

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    // We've been handed some kind of XML we can't understand
                    result.bdiLog.getParseErrors().add("Invalid XML returned");
                }

                //Let's get the next tag then...
                while (parser != null && parser.next() == XmlPullParser.START_TAG) {
                    //Don't parse any further if we have self-closing tag
                    if (isCurrentTagSelfClosing(parser)) {
                        // I guess there's nothing to parse here!
                    } else {
                        //Ok, let's take a look at this tag
                        if (parser.getName().equalsIgnoreCase("BeadUUID")) {
                            try {
                                parser.next(); // Actually get the text from the node
                                result.bdiLog.setBeadUUID(UUIDHelper.fromString(parser.getText()));
                            } catch (IllegalArgumentException ex) {
                                Log.w(getLogTAG(), "Unable to parse UUID", ex);
                            }

                            // End Bead UUID
                        } else if (parser.getName().equalsIgnoreCase("BeadNo")) {
                            // Begin Bead No
                            try {
                                parser.next();
                                result.bdiLog.setBeadNumber(Long.valueOf(parser.getText()));
                            } catch (NumberFormatException ex) {
                                Log.w(getLogTAG(), "Unable to parse BeadNo as number", ex);
                            }

                            // End Bead No
                        } else if (parser.getName().equalsIgnoreCase("BeadSplits")) {
                            // Begin Bead Splits
                            try {
                                parser.next();
                                result.bdiLog.setBeadSplits(Integer.valueOf(parser.getText()));
                            } catch (NumberFormatException ex) {
                                Log.w(getLogTAG(), "Unable to parse BeadSplits as number", ex);
                            }

                            // End Bead Splits
                        } else if (parser.getName().equalsIgnoreCase("LogSize")) {
                            try {
                                parser.next();
                                result.bdiLog.setLogSize(Integer.valueOf(parser.getText()));
                            } catch (NumberFormatException ex) {
                                Log.w(getLogTAG(), "Unable to parse LogSize as number", ex);
                            }

                        } else if (parser.getName().equalsIgnoreCase("FailureStatus")) {
                            // Failure status is a set of FailureType and FailureCause nodes. We could have one or many of these FailureType/FailureCause pairs

                            // Begin Failure Status
                            List<String> failureTypes = null;
                            List<String> failureCauses = null;

                            while (parser != null && parser.next() == XmlPullParser.START_TAG) {
                                //Don't parse any further if we have self-closing tag
                                if (!isCurrentTagSelfClosing(parser)) {
                                    String tagName = parser.getName();
                                    if ("FailureType".equalsIgnoreCase(tagName) || "FailureCause".equalsIgnoreCase(tagName)) {
                                        parser.next();
                                        BDIResponseCode codePair = extractResponseCode(parser.getText());

                                        if (codePair != null) {
                                            if ("FailureType".equalsIgnoreCase(tagName)) {
                                                if (failureTypes == null) {
                                                    failureTypes = new ArrayList<>();
                                                }
                                                failureTypes.add(codePair.getCode());
                                            } else if ("FailureCause".equalsIgnoreCase(tagName)) {
                                                if (failureCauses == null) {
                                                    failureCauses = new ArrayList<>();
                                                }
                                                failureCauses.add(codePair.getCode());
                                            }
                                        }
                                    }
                                }

                                parser.next();
                            }

                            result.bdiLog.setFailureStatus(failureTypes);
                            result.bdiLog.setFailureCauses(failureCauses);
                            // End Failure Status
                        } else if (parser.getName().equalsIgnoreCase("BeadLog")) {
                            // Bead Log is a set of DataFormat and LogEntries elements.

                            // Begin Bead Log
                            List<String> headers = new ArrayList<>();
                            List<ArrayList<String>> values = new ArrayList<>();

                            while (parser != null && parser.next() == XmlPullParser.START_TAG) {

                                //Don't parse any further if we have self-closing tag
                                if (!isCurrentTagSelfClosing(parser)) {
                                    String tagName = parser.getName();

                                    if ("error".equalsIgnoreCase(tagName)) {
                                        parser.next();

                                        List<String> errs = result.bdiLog.getParseErrors();
                                        errs.add(String.valueOf(parser.getText()));
                                    }

                                    if ("DataFormat".equalsIgnoreCase(tagName)) {
                                        parser.next();
                                        headers = Arrays.asList(String.valueOf(parser.getText()).split(","));
                                    } else if ("LogEntry".equalsIgnoreCase(tagName)) {
                                        parser.next();

                                        ArrayList<String> newLogList = new ArrayList<>(Arrays.asList(String.valueOf(parser.getText()).split(",")));
                                        values.add(newLogList);
                                    }
                                }

                                parser.next();
                            }

                            result.bdiLog.getBeadLog().setHeaders(headers);
                            result.bdiLog.getBeadLog().setValues(values);
                            // End Bead Log
                        } else {
                            String tagName = parser.getName();
                            parser.next();
                            Log.w(getLogTAG(), String.format("Unhandled element %s / %s", tagName, parser.getText()));
                        }
                        // End tag parsing
                    }

                    // Ok, so if we were at an end-tag, we want to move to the next tag
                    // Otherwise we want to move to the end-tag for the existing tag
                    // Remember, we could be within an element or at the end of an element

                    if (parser.getEventType() != XmlPullParser.END_TAG) {
                        parser.next();
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
            result.bdiLog.getParseErrors().add(String.format("XML parsing error (%s)", ex.getMessage()));
         } catch (IOException ex) {
            Log.e(getLogTAG(), "XML read error", ex);
            result.bdiLog.getParseErrors().add(String.format("XML read error (%s)", ex.getMessage()));
        }

        // Determine if we have any parse errors - that lets us determine
        result.result = result.bdiLog.getParseErrors().size() == 0;

        if (!result.result) {
            String data = receivedData == null ? "null" : new String(receivedData);
            result.bdiLog.getParseErrors().add("Data: " + data);
        }

        return result;
    }

    /**
     * Get a command to tell the BDI to reset to boot loader for uploading firmware
     * @return A String representing the BDI XML command to reset to boot loader
     */
    private String getResetToBootloaderCommand()
    {
        return getBDICommand("<BootLoader></BootLoader>");
    }

    private String getResetCommand() { return getBDICommand("<Reset></Reset>"); }

    /**
     * Raw BDI commands...
     */

    /**
     * Wrap the provided XML with BDI tags
     * @param content
     * @return
     */
    private String getBDICommand(String content)
    {
        return String.format("<BDI>%s</BDI>", content);
    }

    /**
     * Generate a simple query command with the specified command code
     * @param value
     * @return
     */
    private String getSimpleQueryCommand(QueryCommand value) { return getBDICommand(String.format("<Query>%s</Query>", value.toString())); }
    private String getSimpleQueryCommand(List<QueryCommand> values)
    {
        StringBuilder commandBuilder = new StringBuilder();

        Iterator<QueryCommand> i = values.iterator();
        while(i.hasNext()) {
            commandBuilder.append(String.format("<Query>%s</Query>", i.next().toString()));
        }

        return getBDICommand(commandBuilder.toString());
    }

    /**
     * Generate a simple set command with the specified command code and value
     * @param command
     * @param value
     * @return
     */
    private String getSimpleSetCommand(SetCommand command, Object value)
    {
        return getBDICommand(String.format("<Set><%s>%s</%s></Set>", command.toString(), value.toString(), command));
    }

    /**
     * A 6 digit number used as the public key to generate a private key which can be used to process the clear bead command
     * @return
     */
    private String getUnlockCodeCommand()
    {
        return getBDICommand("<UnlockCode></UnlockCode>");
    }

    /**
     * Command that will clear current active bead in BDI
     * @param accessCode
     * @return
     */
    private String getClearBeadCommand(int accessCode)
    {
        return getBDICommand(String.format("<ClearBead><AccessCode>%d</AccessCode></ClearBead>", accessCode));
    }

    /**
     * Gets a command to ping the BDI.
     * @return
     */
    private String getPingCommand(PingCommand command)
    {
        return getBDICommand(String.format("<Ping>%s</Ping>", command.toString()));
    }

    /**
     * Commands used for querying hardware
     */
    private String getQueryHardwareCommand(QueryHardwareCommand queryCommand)
    {
        return getBDICommand(String.format("<QueryHardware>%s</QueryHardware>", queryCommand));
    }

    /**
     * Commands used for querying bead information
     */
    private String getQueryBeadCommand(QueryBeadCommand queryCommand)
    {
        return getBDICommand(String.format("<QueryBead><%s></%s></QueryBead>", queryCommand.toString(), queryCommand));
    }

    /**
     * Command to write information to BDI
     */
    private String getWriteHardwareCommand(int unlockCode, WriteHardwareCommand command, String value)
    {
        return getBDICommand(String.format("<WriteHardware><AccessCode>%d</AccessCode><%s>%s</%s></WriteHardware>", unlockCode, command, value, command));
    }

    /**
     * Release the BDI from lock-down mode
     * @return
     */
    private String getReleaseLockdownModeCommand() { return getBDICommand("<ReleaseLockDown></ReleaseLockDown>"); }

    /**
     * Command used to issue new bead (ready for recording clips!)
     */
    private String getIssueBeadCommand(UUID beadUUID)
    {
        String id = UUIDHelper.removeDashes(beadUUID);

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("BeadUUID", id);

        StringBuilder innerBuilder = new StringBuilder();
        Iterator it = parameters.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            innerBuilder.append(String.format("<%s>%s</%s>", pair.getKey(), pair.getValue().toString(), pair.getKey()));
        }

        return getBDICommand(String.format("<IssueBead>%s</IssueBead>", innerBuilder));
    }

    /**
     * Gets the command required to request bead log
     * @return
     */
    private String getBeadLogCommand(UUID beadID) {

        String uuidStr = UUIDHelper.removeDashes(beadID);

        return getBDICommand(String.format("<QueryBead><%s>%s</%s></QueryBead>", QueryBeadCommand.SendBeadLog, uuidStr, QueryBeadCommand.SendBeadLog));
    }

    /**
     * Command responses
     */

    /**
     * Get the responses from the BDI
     * @param receivedData
     * @return the parser positioned at the BDI start tag, or null if no data was given
     */
    private XmlPullParser getBDIXMLResponse(byte[] receivedData)
    {
        if(receivedData == null)
            return null;

        XmlPullParser parser = null;
        InputStream in_s = null;

        try
        {
            //Create an input stream from the byte array we've been given
            in_s = new ByteArrayInputStream(receivedData);

            // XML handling
            //Get a parser
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            //Set the input
            parser.setInput(in_s, null);

            // Kick off the parsing - get to the event not start / end
            parser.nextTag();

            //Make sure this is a BDI response
            parser.require(XmlPullParser.START_TAG, null, "BDI");
        }
        catch (XmlPullParserException ex)
        {
            Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(receivedData), ex);
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), "XML read error", ex);
        }
        finally {
            try {
                if (in_s != null)
                    in_s.close();
            }
            catch (IOException ex) {
                //Don't really care
            }
        }

        return parser;
    }

    /**
     * Query for a specific simple command
     * @param dataBytes
     * @param command
     * @param <T>
     * @return
     */
    private <T extends Enum<T>> String getSimpleQueryResult(byte[] dataBytes, T command)
    {
        return getSimpleQueryResult(dataBytes, command.toString());
    }

    /**
     * Query for a specific simple command, using data in dataBytes and the query command given by queryCommand
     * @param dataBytes
     * @param queryCommand
     * @return
     */
    private String getSimpleQueryResult(byte[] dataBytes, String queryCommand)
    {
        if(dataBytes == null)
            return null;

        String currentTag;
        String currentText = "";

        try
        {
            //Read xml returned
            XmlPullParser parser = getBDIXMLResponse(dataBytes);

            if(parser == null)
            {
                //Hmmm, never mind
                Log.e(getLogTAG(), "No data received, returning blank");
            }

            //Begin parsing, one element at a time
            while (parser != null && parser.next() == XmlPullParser.START_TAG)
            {
                //Don't parse any further if we have self-closing tag
                if (!isCurrentTagSelfClosing(parser)) {
                    //...get the name...
                    currentTag = parser.getName();

                    // If this is the right tag...
                    if (currentTag.equalsIgnoreCase(queryCommand) && !isCurrentTagSelfClosing(parser)) {
                        parser.next();
                        //...get the value
                        currentText = parser.getText();
                    }
                }

                parser.next(); // To end tag
            }
        }
        catch (XmlPullParserException ex)
        {
            Log.e(getLogTAG(), "XML parse error whilst parsing: " + ByteHelper.toString(dataBytes), ex);
        }
        catch(IOException ex)
        {
            Log.e(getLogTAG(), "XML read error", ex);
        }

        return currentText;
    }

    /**
     * Utility functions
     */
    private BDIResponseCode extractResponseCode(String codeAndDescription)
    {
        if(codeAndDescription == null)
        {
            return null;
        }

        String code = "";
        String description = codeAndDescription;

        //Responses are formatted:
        //<tagname>(code string:)description
        //If the option (code string part) is supplied, we'll need to strip it out
        if(codeAndDescription.contains(":"))
        {
            String[] parts = codeAndDescription.split(":");
            code = parts[0];
            description = parts[1];
        }

        return new BDIResponseCode(code, description);
    }

    /**
     * Check if the current tag at the current position of the XML Parser is self-closing or "empty"
     * i.e. <queryno /> or <query></query>
     * @param parser
     * @return
     */
    private boolean isCurrentTagSelfClosing(XmlPullParser parser)
    {
        boolean result;

        try
        {
            //The tag is self closing if the parser is currently pointing to a start tag
            //and the following end tag is the start tag + 1
            result = parser.getEventType() == XmlPullParser.START_TAG && parser.isEmptyElementTag();
        }
        catch(XmlPullParserException ex)
        {
            result = false;
        }

        return result;
    }

    public class ParseBeadLogResult {

        public Boolean result;
        public final BDILog bdiLog;

        public ParseBeadLogResult() {
            bdiLog = new BDILog();
            result = false;
        }
    }

    /**
     * Various enums of the commands and values
     * e.g. Query(Bead/Hardware), Write(Bead/Hardware)
     */
    public enum QueryCommand
    {
        InSwitch, OutSwitch, Lever, BeadSplits, SplitSensor, RotaryCount, QueryAll
    }

    private enum ResetCommand
    {
        Reset
    }

    private enum SetCommand
    {
        SoakTimer, FusionTimer, CoolTimer, TargetPressure, BeadUpPressure, FusionPressure, CoolingPressure, TargetTemp, TempLimitLow, TempLimitHigh
    }

    private enum PingCommand
    {
        Ping
    }

    private enum QueryHardwareCommand { UnitName, BDIID, BDIBeads, AllHardware, FWVersion }

    private enum QueryBeadCommand { BeadInfo, BeadStatus, SendBeadLog }

    private enum WriteHardwareCommand { UnitName, BDIID }

    /**
     * Various callbacks
     */
    public interface GetStatusCallback
    {
        void onGetStatus(BDIResponseCode status);
    }

    public interface GetQueryHardwareCallback
    {
        void onGetHardwareInformation(BDIHardwareInformation information);
        void onGetHardwareInformationError(List<String> errors);
    }

    public interface GetMultipleQueryCallback
    {
        void onGetResults(HashMap<QueryCommand, Object> results);
    }

    public interface GetBeadInfoCallback
    {
        void onGetBeadInfo(BeadInfo info);
        void onGetBeadInfoFailure(List<String> errors);
    }
    public interface GetBDILogCallback
    {
        void onGetBDILog(BDILog bdiLog);
        void onGetBDILogFailure(BDILog bdiLog);
    }

    public interface GetPingCallback {
        void onGetPing(Boolean success);
    }

    public interface ReleaseLockdownModeCallback
    {
        void onReleaseLockdownModeSuccessful();
        void onReleaseLockdownModeError(List<String> errors);
    }

    public interface IssueBeadCallback
    {
        void onIssueBeadSuccessful(IssuedBeadData issueBeadData);
        void onIssueBeadFailure(List<String> errors);
    }

    public interface ClearActiveBeadCallback
    {
        void onSuccess(String status);
        void onError(List<String> errors);
    }

    public interface GetUnlockCodeCallback
    {
        void onGetUnlockCodePublicKey(int publicKey);
        void onGetUnlockCodeError(List<String> errors);
    }

    public interface BootToBootLoaderCallback {
        void onGetBootloaderInformation(BootloaderInformation state);
        void onUnableToGetBootloaderInformation();
    }

    public interface ResetUnitCallback {
        void unitReset(boolean success);
    }

}
