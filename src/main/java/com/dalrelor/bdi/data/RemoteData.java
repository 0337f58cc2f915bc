/*
 * Sends collected BDI data files to the upload endpoint and fetches the list of offline firmware
 * from the download endpoint, both over HttpURLConnection with a TLSSocketFactory set for https
 * URLs. Each request adds the app version and the installation tracking parameters to its query.
 * The upload streams the file in chunks and reports percent progress through updateProgress to
 * every registered listener. The download reads the whole body with readInput and parses it with
 * Gson. Failures are logged and turned into a result value or null rather than thrown.
 */
package com.dalrelor.bdi.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalrelor.bdi.conf.Config;
import com.dalrelor.bdi.helpers.ByteHelper;
import com.dalrelor.bdi.helpers.DeviceInfoHelper;
import com.dalrelor.bdi.helpers.GsonProvider;
import com.dalrelor.bdi.helpers.TLSSocketFactory;
import com.dalrelor.bdi.objects.BDIDataUploadResult;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Version;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Handles network operations.
 */
public class RemoteData implements IRemoteData
{
    private static final String TAG = RemoteData.class.getSimpleName();
    private String getLogTAG() { return TAG; }


    /**
     * Listeners told about upload progress; updateProgress walks this list after each chunk is
     * written.
     */
    private final List<IRemoteData.ProgressListener> progressListeners = new ArrayList<>();


    @Override
    public void registerProgressListener(IRemoteData.ProgressListener newListener)
    {
        // Registering the same listener twice (by equals) is ignored, so it never receives
        // duplicate updates.
        if (this.progressListeners.contains(newListener))
            return;

        this.progressListeners.add(newListener);
    }


    @Override
    public void unregisterProgressListener(IRemoteData.ProgressListener listener)
    {
        // Removing a listener that was never registered does nothing.
        this.progressListeners.remove(listener);
    }


    @Override
    public BDIDataUploadResult uploadNewBDIData(Context appContext, UUID id, File newBDIDataFile, InstallationTrackingData installTrackingData)
    {
        // This check sits before the try, so the IllegalArgumentException reaches the caller
        // instead of becoming NetworkFailure.
        if (appContext == null)
            throw new IllegalArgumentException("Context must not be null");

        BDIDataUploadResult result;

        Log.v(getLogTAG(), String.format("Uploading: %s", newBDIDataFile.getName()));

        try
        {
            Uri.Builder uri = Uri.parse(Config.UPLOAD_URL).buildUpon();
            uri.appendQueryParameter("version", DeviceInfoHelper.getAppVersion(appContext));

            // The tracking parameters are appended to the builder that already holds the version
            // query, and only then is the full URI built into a URL.
            URL url = new URL(installTrackingData.appendTrackingParametersQuery(uri).build().toString());

            HttpURLConnection connection;

            // The https branch needs the HttpsURLConnection type so that the socket factory can be
            // set below, before connect opens the socket.
            if (url.getProtocol().equals("https"))
                connection = (HttpsURLConnection) url.openConnection();
            else
                connection = (HttpURLConnection) url.openConnection();
            try
            {
                if (url.getProtocol().equals("https"))
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                // Output is enabled and the method is set before connect; getOutputStream after
                // connect then sends the file as the POST body.
                connection.connect();

                DataOutputStream dstream = new DataOutputStream(connection.getOutputStream());

                FileInputStream fstream = new FileInputStream(newBDIDataFile);
                BufferedInputStream bstream = new BufferedInputStream(fstream, 2048);

                // The file length is the denominator for progress; for a zero-length file the loop
                // never runs, so no progress is reported.
                long totalBytes = newBDIDataFile.length();

                byte[] buffer = new byte[2048];
                int bytesRead;
                int totalBytesWritten = 0;
                // Copies up to 2048 bytes at a time and reports after each chunk, so a 5000-byte
                // file gives three reports ending at 100 percent.
                while ((bytesRead = bstream.read(buffer, 0, buffer.length)) != -1)
                {
                    dstream.write(buffer, 0, bytesRead);
                    totalBytesWritten += bytesRead;
                    updateProgress(id, totalBytesWritten, totalBytes);
                }

                // The request body must be flushed and closed before the response is read.
                fstream.close();
                dstream.flush();
                dstream.close();


                // Get response
                DataInputStream response = new DataInputStream(connection.getInputStream());
                // Only the first line of the body is examined. getInputStream throws on an HTTP
                // error status, so such responses end in the catch as NetworkFailure rather than
                // Error.
                String resultText = new BufferedReader(new InputStreamReader(response)).readLine();
                int resultStatusCode = connection.getResponseCode();
                response.close();

                Log.v(getLogTAG(), String.format("Upload result: %s (status code: %d)", resultText, resultStatusCode));

                // Success needs status 200 and a first line of OK in any case; a 200 with other
                // text gives Error. An empty body leaves resultText null, and the call on it
                // throws into the catch.
                result =
                    (resultStatusCode == HttpURLConnection.HTTP_OK && resultText.equalsIgnoreCase("OK") ? BDIDataUploadResult.Success : BDIDataUploadResult.Error);
            }
            finally
            {
                // Runs on every path out of the inner try, including failures that end as
                // NetworkFailure.
                connection.disconnect();
            }
        }
        catch (Exception ex)
        {
            // Any exception from building the URL, connecting, streaming or reading the reply ends
            // here.
            result = BDIDataUploadResult.NetworkFailure;
            Log.w(getLogTAG(), "Network failure", ex);
        }

        return result;
    }


    /**
     *
     * @param currentVersion Version to compare new firmwares to
     * @return Null if there was a remote error
     */
    @Override
    public List<OfflineFirmware> downloadOfflineBDIFirmware(Context appContext, Version currentVersion, boolean latestOnly, InstallationTrackingData installationTrackingData)
    {
        List<OfflineFirmware> offlineFirmwareList = null;

        Log.v(getLogTAG(), String.format("Downloading offline firmware updates, current latest version is %s", currentVersion));

        try
        {
            // The current version is URL-encoded, latestOnly becomes the literal true or false,
            // and the timezone format is always UTC; the string is joined to the tracking query
            // with an ampersand.
            String urlParameters  = String.format(Locale.UK, "timezoneformat=%s&currentVersion=%s&latestVersionOnly=%s", "UTC", URLEncoder.encode(currentVersion.toString(), "UTF-8"), (latestOnly ? "true" : "false"));
            Uri.Builder uri = Uri.parse(Config.BDI_OFFLINE_FIRMWARE_DOWNLOAD_URL).buildUpon();
            uri.appendQueryParameter("version", DeviceInfoHelper.getAppVersion(appContext));
            URL url = new URL(installationTrackingData.appendTrackingParametersQuery(uri).toString() + "&" + urlParameters);

            HttpURLConnection connection;
            if (url.getProtocol().equals("https"))
            {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)connection).setSSLSocketFactory(new TLSSocketFactory());
            }
            else
                connection = (HttpURLConnection) url.openConnection();
            try
            {
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.connect();

                // Get response
                DataInputStream response = new DataInputStream(connection.getInputStream());
                byte[] responseBuffer = readInput(connection, response);
                // A null buffer comes from readInput after a read error; the early return still
                // runs the finally and disconnects.
                if (responseBuffer == null)
                {
                    Log.d(getLogTAG(), "Buffer was null when retrieving offline firmware response");
                    return null;
                }

                String responseString = ByteHelper.toString(responseBuffer, responseBuffer.length);

                int responseStatusCode = connection.getResponseCode();
                response.close();

                Log.v(getLogTAG(), String.format("Download status code: %d)", responseStatusCode));

                // Only a 200 is parsed; the body must be a JSON array of OfflineFirmware objects,
                // and Arrays.asList wraps it in a fixed-size list.
                if (responseStatusCode == HttpURLConnection.HTTP_OK)
                {
                    Gson gson = GsonProvider.DateFormattedGson();
                    OfflineFirmware[] offlineFirmwareArray = gson.fromJson(responseString, OfflineFirmware[].class);
                    offlineFirmwareList = Arrays.asList(offlineFirmwareArray);
                }
                else
                {
                    offlineFirmwareList = null;
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (Exception ex)
        {
            // Errors, including a body shorter than its Content-Length or bad JSON, leave the list
            // null, which the caller sees as a remote error.
            Log.e(getLogTAG(), ex.getMessage());
        }

        Log.d(getLogTAG(), String.format("Downloaded %d firmwares.", offlineFirmwareList != null ? offlineFirmwareList.size() : 0));

        return offlineFirmwareList;
    }


    /**
     * Read the whole response body, using the Content-Length when it is known,
     * otherwise byte by byte until the end of the stream.
     * @return The body, or null if reading failed
     * @throws IOException
     */
    private byte[] readInput(HttpURLConnection connection, DataInputStream stream) throws IOException
    {
        // getContentLength returns -1 when the server sends no length, which selects the
        // byte-by-byte branch.
        int requiredSize = connection.getContentLength();
        if (requiredSize >= 0)
        {
            byte buffer[] = new byte[requiredSize];
            // readFully throws EOFException if the stream ends early; that exception propagates to
            // the caller rather than returning a partial buffer.
            stream.readFully(buffer);
            return buffer;
        }
        else
        {
            List<Byte> buffer = new ArrayList<>();
            try
            {
                // Reaching the end of the stream throws EOFException, which is the normal exit:
                // the handler turns the collected bytes into an array.
                while (buffer.size() < Integer.MAX_VALUE)
                {
                    byte b = stream.readByte();
                    buffer.add(b);
                }
            }
            catch (EOFException ex)
            {
                return ByteHelper.listToArray(buffer);
            }
            catch (Exception ex)
            {
                Log.e(getLogTAG(), "Error reading", ex);
                return null;
            }

            Log.d(getLogTAG(), "Somehow read all bdi firmware stream without throwing an EOFException exception. Returning null");
            return null;
        }
    }


    private void updateProgress(UUID keyToUpdate, int bytesRead, long totalBytes)
    {
        // A zero total would divide by zero, and with no listeners there is nothing to compute.
        if ((totalBytes == 0) || this.progressListeners.isEmpty())
            return;

        double progress = (double)bytesRead / totalBytes;
        for (IRemoteData.ProgressListener progressListener : this.progressListeners)
        {
            // The fraction is scaled to a whole percent and truncated: 4096 of 5000 bytes gives
            // 0.8192, which is sent as 81.
            progressListener.updateProgress(keyToUpdate, (int) (progress * 100));
        }
    }
}
