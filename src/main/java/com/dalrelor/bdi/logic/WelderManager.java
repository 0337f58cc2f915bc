/*
 * Keeps welder accounts in step between a remote handler and local JSON files, and tracks which
 * welder and profile are signed in. Every download goes through GetRemoteData, which posts form
 * parameters and turns error bodies or I/O failures into WelderException. A welder is fetched
 * first, then its profiles in a second request keyed by the returned Reference. Each welder is
 * stored as one file named after its Username, and getWelders rereads every file on each call.
 * Consent is saved locally with a pending-sync flag, which the next download by reference pushes
 * to the server before fetching.
 */
package com.dalrelor.bdi.logic;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.conf.Config;
import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.helpers.DeviceInfoHelper;
import com.dalrelor.bdi.helpers.GsonProvider;
import com.dalrelor.bdi.helpers.TLSSocketFactory;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.dalrelor.bdi.objects.WelderFeatures;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.EnumUtils;

@SuppressWarnings("UnusedReturnValue")
public class WelderManager {
    /**
     * Passed as the code of the WelderException raised on I/O failure; being negative,
     * getErrorCodeEnum maps it to Unknown.
     */
    public final static int ERROR_CODE_UNABLE_TO_COMMUNICATE_WITH_JOINTMANAGER = -1;
    private static final String TAG = "WelderManager";
    private static final WelderManager instance = null;

    /**
     * Session state: login sets this and m_profile together, and logout clears both. hasFeature,
     * getWelderFeatures, hasProfile, isAuthenticated and toString all read it.
     */
    private Welder m_welder = null;
    private WelderProfile m_profile = null;

    public WelderManager(ILocalData localData) {
        this.localData = localData;
    }

    private String getLogTAG() {
        return TAG;
    }

    /**
     * Makes two requests: get_welder with the credentials, then get_profiles keyed by the
     * Reference the server returned. If the first returns null (a non-200 code that is not an
     * error), the profiles are not requested. Profiles is left null if the second request returns
     * null.
     */
    public Welder DownloadWelder(final Context context, final String username, final String password, @NonNull InstallationTrackingData installationTrackingData) throws Exception {
        final Welder welder = GetRemoteData(context, Welder.class, "get_welder", new ArrayList<Pair<String, String>>() {{
            add(new Pair<>("username", username));
            add(new Pair<>("password", password));
        }}, installationTrackingData);
        if (welder != null) {
            welder.Profiles = GetRemoteData(context, WelderProfile[].class, "get_profiles", new ArrayList<Pair<String, String>>() {{
                add(new Pair<>("welder", welder.Reference.toString()));
            }}, installationTrackingData);
        }

        return welder;
    }

    /**
     * Looks a welder up by its server Reference and needs no credentials. Any pending local
     * consent is pushed first, so the welder downloaded afterwards already carries the server's
     * consent record.
     */
    public Welder DownloadWelder(Context context, final UUID reference, @NonNull InstallationTrackingData installationTrackingData) throws Exception {
        final ArrayList<Pair<String, String>> listParameter = new ArrayList<Pair<String, String>>() {{
            add(new Pair<>("reference", reference.toString()));
        }};

        //If the local welder has a consent that has not been synced to JointManager yet, send it before downloading.
        try {
            Welder existingWelder = getWelder(context, reference);
            if (existingWelder != null) {
                if (existingWelder.PrivacyPolicyUserConsent != null && existingWelder.PrivacyPolicyUserConsent.RequiresSyncToJointManager) {
                    try {
                        SaveUserConsentRemote(context, reference, existingWelder.Name, installationTrackingData);
                        // The flag is cleared and written to disk only after the remote save
                        // returns. A failed upload therefore leaves it set, and the next download
                        // retries it.
                        existingWelder.PrivacyPolicyUserConsent.RequiresSyncToJointManager = false;
                        SaveWelder(context, existingWelder);

                    } catch (Exception exc) {
                        Log.e(getLogTAG(), "Unable updating remote consent. Continuing to try and save welder anyway.", exc);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getLogTAG(), "Unable to get existing welder to update consent. Continuing anyway.", e);
        }

        final Welder welder = GetRemoteData(context, Welder.class, "get_welder", listParameter, installationTrackingData);

        if (welder != null) {
            welder.Profiles = GetRemoteData(context, WelderProfile[].class, "get_profiles", new ArrayList<Pair<String, String>>() {{
                add(new Pair<>("welder", welder.Reference.toString()));
            }}, installationTrackingData);
        }

        return welder;
    }

    /**
     * Sends the welder's reference and name with the save_user_consent operation and returns the
     * server's consent record parsed from the response.
     */
    public UserAppConsent SaveUserConsentRemote(final Context context, final UUID welderReference, final String welderName, @NonNull InstallationTrackingData installationTrackingData) throws Exception {
        final ArrayList<Pair<String, String>> listParameter = new ArrayList<Pair<String, String>>() {{
            add(new Pair<>("welder", welderReference.toString()));
            add(new Pair<>("welderName", welderName));
        }};

        return GetRemoteData(context, UserAppConsent.class, "save_user_consent", listParameter, installationTrackingData);
    }

    @SuppressWarnings("DefaultFileTemplate")
    public class UserAppConsent implements Serializable {
        public int Id;
        public UUID AppId;
        public Date ConsentDate;
        public int OperatorId;
        public String OperatorName;
        public String PrivacyPolicyVersion;
        public String InstallationId;
    }

    /**
     * Writes the welder as JSON to "<Username>.dat" in the welder data directory, replacing any
     * earlier file. Two welders with the same Username therefore overwrite each other. A null
     * welder is ignored.
     */
    public void SaveWelder(Context context, Welder welder) throws Exception {
        if (welder == null)
            return;

        // The file name must match the one DeleteWelder builds from Username, or the delete will
        // miss the file.
        File welderFile = new File(localData.getWelderDataRootPath(context), String.format("%s.dat", welder.Username));
        FileOutputStream fos = new FileOutputStream(welderFile);
        try {
            // getBytes() uses the platform default charset, while getWelders reads the file back
            // with FileReader, which also uses the default.
            fos.write(GsonProvider.DefaultGson().toJson(welder).getBytes());
        } finally {
            fos.close();
        }
    }

    public void DeleteWelder(Context context, Welder welder) {
        if (welder == null)
            return;

        File welderFile = new File(localData.getWelderDataRootPath(context), String.format("%s.dat", welder.Username));
        // The boolean result is ignored, so a missing file or a failed delete passes silently.
        welderFile.delete();
    }

    /**
     * Loads every stored welder through getWelders and returns the first whose Reference matches,
     * or null if none does. Read errors propagate to the caller.
     */
    public Welder getWelder(Context context, UUID reference) throws Exception {
        for (Welder welder : this.getWelders(context))
            if (welder.Reference.equals(reference))
                return welder;

        return null;
    }

    /**
     * Rebuilds the list from disk on every call: each file in the welder data directory is read
     * and parsed with Gson. Empty files, and files that parse to null, are skipped. An I/O error
     * on any file aborts the whole load.
     */
    public Welder[] getWelders(Context context) throws Exception {
        ArrayList<Welder> welders = new ArrayList<>();
        String line;

        //noinspection ConstantConditions
        for (File f : localData.getWelderDataRootPath(context).listFiles()) {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(f));

                // readLine drops line breaks, so the lines are joined with nothing between them.
                // This works for JSON, since its line breaks are only whitespace.
                while ((line = br.readLine()) != null)
                    sb.append(line);

            } finally {
                if (br != null)
                    br.close();
            }

            if (sb.length() > 0) {
                Welder welder = GsonProvider.DefaultGson().fromJson(sb.toString(), Welder.class);
                if (welder != null)
                    welders.add(welder);
            }
        }

        // String.compareTo is case-sensitive, so upper-case letters sort before lower-case: "Zoe"
        // comes before "adam". This compare also expects every welder to have a non-null Name.
        Collections.sort(welders, new Comparator<Welder>() {
            @Override
            public int compare(Welder o1, Welder o2) {
                return o1.Name.compareTo(o2.Name);
            }
        });
        return welders.toArray(new Welder[welders.size()]);
    }

    /**
     * Same scan as getWelder, but any exception is logged and reported as false, so a read failure
     * looks like an absent welder.
     */
    public boolean doesWelderExist(Context context, UUID reference) {
        try {
            Welder[] welders = this.getWelders(context);
            for (Welder welder : welders) {
                if (welder.Reference.equals(reference)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(getLogTAG(), "Error in doesWelderExist", e);
        }

        return false;
    }

    /**
     * Consent is needed when there is no consent object, or one exists without a ConsentedDate.
     * The welder must not be null.
     */
    public boolean requiresConsent(Welder welder) {
        return welder.PrivacyPolicyUserConsent == null
                || welder.PrivacyPolicyUserConsent.ConsentedDate == null;
    }

    /**
     * Records consent locally first: it sets the date, sets the sync flag and saves. A background
     * task then downloads the welder by reference. That download sees the flag, calls
     * SaveUserConsentRemote, clears the flag and saves. The server's consent record then replaces
     * the local one and is saved again. If the background work fails, the flag stays set for a
     * later download.
     */
    public void setConsentGranted(final Context context, final Welder welder, final InstallationTrackingData installationTrackingData) throws Exception {
        if (welder == null)
            throw new IllegalArgumentException("welder null");
        if (welder.PrivacyPolicyUserConsent == null) {
            welder.PrivacyPolicyUserConsent = new PrivacyPolicyConsent();
        }
        welder.PrivacyPolicyUserConsent.ConsentedDate = new Date();
        welder.PrivacyPolicyUserConsent.RequiresSyncToJointManager = true;
        SaveWelder(context, welder);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Welder downloadedWelder = DownloadWelder(context, welder.Reference, installationTrackingData);
                    welder.PrivacyPolicyUserConsent = downloadedWelder.PrivacyPolicyUserConsent;
                    SaveWelder(context, welder);
                } catch (Exception e) {
                    Log.w(getLogTAG(), "Unable to sync welder after giving consent.", e);
                }

            }
        });
    }

    /**
     * Redownloads every stored welder by reference and saves the result, keeping the stored
     * password through CopyTo. If the server reports WelderDoesNotExist or AccountDisabled, the
     * local file is deleted. Other errors are logged, and the loop moves on to the next welder.
     */
    public void RefreshWelders(Context context, @NonNull InstallationTrackingData installationTrackingData) {
        try {
            for (Welder welder : this.getWelders(context)) {
                try {
                    Welder newWelder = DownloadWelder(context, welder.Reference, installationTrackingData);
                    if (newWelder != null) {
                        // CopyTo copies only Password from the stored welder onto the fresh one,
                        // and the fresh copy is saved in place of the stored file.
                        welder.CopyTo(newWelder);
                        SaveWelder(context, newWelder);
                    }
                } catch (WelderException e) {
                    Log.w(getLogTAG(), "Error refreshing welder", e);
                    if (e.getErrorCodeEnum() == WelderException.ErrorCode.WelderDoesNotExist
                            || e.getErrorCodeEnum() == WelderException.ErrorCode.AccountDisabled) {
                        DeleteWelder(context, welder);
                    }
                } catch (Exception e) {
                    Log.e(getLogTAG(), "Error refreshing welder", e);
                }
            }
        } catch (Exception e) {
            Log.e(getLogTAG(), "Error refreshing welders", e);
        }
    }


    /**
     * Checks the feature against the signed-in welder and profile; it is false when nobody is
     * logged in.
     */
    public boolean hasFeature(WelderFeatures feature) {
        return hasFeature(feature, m_welder, m_profile);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean hasFeature(WelderFeatures feature, Welder welder, WelderProfile profile) {
        if (welder == null) {
            return false;
        } else if (profile != null && profile.Features != null) {
            return EnumUtils.processBitVector(WelderFeatures.class, profile.Features).contains(feature);
        } else if (welder.Features == null) {
            return false;
        } else {
            return EnumUtils.processBitVector(WelderFeatures.class, welder.Features).contains(feature);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public EnumSet<WelderFeatures> getWelderFeatures() {
        if (m_welder == null)
            throw new IllegalArgumentException("Welder null");

        Long features = null;
        if (m_profile != null && m_profile.Features != null)
            features = m_profile.Features;
        else
            features = m_welder.Features;

        if (features == null)
            return null;

        return EnumUtils.processBitVector(WelderFeatures.class, features);
    }

    public Welder getWelder() {
        return m_welder;
    }

    /**
     * Either argument may be null; isAuthenticated is true only once both are set.
     */
    public void login(Welder welder, WelderProfile profile) {
        m_welder = welder;
        m_profile = profile;
    }

    public WelderProfile getProfile() {
        return m_profile;
    }

    /**
     * Profiles are matched by Reference alone, not by equals, so a copy of a profile with the same
     * Reference still counts.
     */
    public boolean hasProfile(WelderProfile profile) {
        if (m_welder == null || profile == null || m_welder.Profiles == null)
            return false;

        for (WelderProfile p : m_welder.Profiles)
            if (p.Reference.equals(profile.Reference))
                return true;

        return false;
    }

    public boolean isAuthenticated() {
        return m_welder != null && m_profile != null;
    }

    public void logout() {
        m_welder = null;
        m_profile = null;
    }

    @NonNull
    @Override
    public String toString() {
        if (!isAuthenticated())
            return "";

        // Yields two CRLF-terminated lines, for example "WELDER=<uuid>\r\nPROFILE=<uuid>\r\n".
        return String.format("WELDER=%s\r\n", m_welder.Reference)
                + String.format("PROFILE=%s\r\n", m_profile.Reference);
    }

    /**
     * Shape of an error response, {"Error": "..."}. GetRemoteData parses every successful body
     * into it first to detect server errors.
     */
    class RemoteError implements Serializable {
        public String Error;
    }

    /**
     * Carries a numeric code whose value is an ordinal of ErrorCode, so the order of the constants
     * must match the server's codes.
     */
    public static class WelderException extends Exception {
        private static final String TAG = "WelderException";

        private String _errorDescription;
        private int _errorCode;
        private final static int ERROR_CODE_UNADEFINED = 0;

        public enum ErrorCode {
            Unknown,
            WelderDoesNotExist,
            InvalidPassword,
            AccountDisabled,
            AccountExceededNumberOfDownloads,
            AccountIsMaster,
            AccountInvalidPermission
        }

        private String getLogTAG() {
            return TAG;
        }

        public WelderException(int errorCode, String msg) {
            super(msg);
            this._errorCode = errorCode;
        }

        /**
         * Parses messages of the form "code:description". For example, "1:No such welder" gives
         * code 1, which maps to WelderDoesNotExist. Any other number of colons leaves the code at
         * 0 and the description null. A non-numeric code is caught and stored as code 0 with the
         * whole message as the description.
         */
        public WelderException(String msg) {
            super(msg);
            try {
                String[] parts = msg.split(":");
                if (parts.length == 2) {
                    this.setErrorCode(Integer.parseInt(parts[0]));
                    this.setErrorDescription(parts[1]);
                }
            } catch (Exception e) {
                Log.w(getLogTAG(), "Error creating welder exception", e);

                // Could not extract error code so just set default of Unknown and the message
                this.setErrorCode(ERROR_CODE_UNADEFINED);
                this.setErrorDescription(msg);
            }
        }

        public WelderException.ErrorCode getErrorCodeEnum() {
            // Codes outside the enum's range map to Unknown, including -1 for a communication
            // failure.
            return _errorCode >= 0 && _errorCode < ErrorCode.values().length ? ErrorCode.values()[_errorCode] : ErrorCode.Unknown;
        }

        public int getErrorCode() {
            return _errorCode;
        }

        private void setErrorCode(int _errorCode) {
            this._errorCode = _errorCode;
        }

        public String getErrorDescription() {
            return _errorDescription;
        }

        private void setErrorDescription(String _errorDescription) {
            this._errorDescription = _errorDescription;
        }

    }

    /**
     * Posts every parameter, credentials included, as a form in the body. getInputStream throws
     * for 4xx and 5xx responses, so those arrive as the communication WelderException. Only other
     * non-200 codes return null.
     */
    private <T> T GetRemoteData(@NonNull Context context, @NonNull Class<T> classType, @NonNull String operation, List<Pair<String, String>> listParameter, @NonNull InstallationTrackingData installationTrackingData) throws Exception {
        try {
            // Every parameter is first collected as a query string on the handler URL: version,
            // operation, format, the caller's pairs and then the tracking data.
            Uri.Builder uriBuilder = Uri.parse(Config.WELDER_HANDLER_URL.toString())
                    .buildUpon()
                    .appendQueryParameter("version", DeviceInfoHelper.getAppVersion(context))
                    .appendQueryParameter("operation", operation)
                    .appendQueryParameter("format", "Json");

            if (listParameter != null) {
                for (Pair<String, String> parameter : listParameter) {
                    uriBuilder.appendQueryParameter(parameter.first, parameter.second);
                }
            }

            uriBuilder = installationTrackingData.appendTrackingParametersQuery(uriBuilder);

            Uri uri = uriBuilder.build();
            URL url = new URL(uri.buildUpon().clearQuery().build().toString());
            boolean ssl = url.getProtocol().equals("https");

            HttpURLConnection urlConnection;

            if (ssl) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            try {
                if (ssl) {
                    // Only https connections get the TLSSocketFactory; plain http uses the default
                    // sockets.
                    SSLSocketFactory factory = new TLSSocketFactory();
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(factory);
                }

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.connect();

                OutputStream out = urlConnection.getOutputStream();
                out.write(uri.getEncodedQuery().getBytes(StandardCharsets.UTF_8));
                out.close();

                DataInputStream in = new DataInputStream(urlConnection.getInputStream());

                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                String line;
                StringBuilder input = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    input.append(line);
                }

                // The response code is read only after the body has been fully consumed.
                int responseCode = urlConnection.getResponseCode();

                in.close();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Gson gson = GsonProvider.DateFormattedGson();

                    try {
                        // Server-side errors arrive with a 200 status and an Error field, and are
                        // turned into WelderException, which carries the "code:description" text.
                        // Because WelderException is not an IOException, it passes the outer catch
                        // unchanged.
                        RemoteError error = gson.fromJson(input.toString(), RemoteError.class);
                        if (error.Error != null && error.Error.length() > 0)
                            throw new WelderException(error.Error);

                    } catch (JsonSyntaxException jse) {
                        try {
                            JsonObject json = gson.fromJson(input.toString(), JsonObject.class);
                            if (json.size() == 1 && json.get("Error") != null) {
                                Log.e(getLogTAG(), "Json parsing error", jse);
                            }
                        } catch (Exception e) {
                            // This is to catch an error being thrown when trying to parse gson with a json string that
                            // does not return an "Error" json property.  When this occurs it means we can continue as normal.
                        }
                    }

                    // Uses the date-formatted Gson, so Date fields such as ConsentDate are parsed
                    // from the server's date format.
                    return gson.fromJson(input.toString(), classType);

                } else {
                    return null;
                }

            } finally {
                urlConnection.disconnect();
            }

        } catch (IOException e) {
            Log.e(getLogTAG(), "Unable to get remote data", e);
            throw new WelderException(ERROR_CODE_UNABLE_TO_COMMUNICATE_WITH_JOINTMANAGER,
                    context.getString(R.string.exception_error_unable_to_communicate_with_jointmanager));
        }
    }

    /**
     * The fixed serialVersionUID keeps Java-serialized instances compatible when fields change.
     * Local storage, by contrast, uses Gson JSON through SaveWelder.
     */
    public static class Welder extends uk.co.elririx.cplogin.managers.WelderManager.Welder implements Serializable {
        private static final long serialVersionUID = -3614846693928577865L;

        public UUID Reference;
        public String Username;
        public String Password;
        public String Name;
        public WelderProfile[] Profiles;
        public Long Features;
        public PrivacyPolicyConsent PrivacyPolicyUserConsent;

        public Welder() {
        }

        @NonNull
        @Override
        public String toString() {
            return Name;
        }

        /**
         * Copies only Password. RefreshWelders relies on this to keep the stored password on a
         * freshly downloaded copy.
         */
        public void CopyTo(Welder item) {
            item.Password = Password;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Welder welder = (Welder) o;

            if (!Reference.equals(welder.Reference)) return false;
            if (!Username.equals(welder.Username)) return false;
            if (!Password.equals(welder.Password)) return false;
            if (!Name.equals(welder.Name)) return false;
            return Arrays.equals(Profiles, welder.Profiles);

        }

        @Override
        public int hashCode() {
            int result = Reference.hashCode();
            result = 31 * result + Username.hashCode();
            result = 31 * result + Password.hashCode();
            result = 31 * result + Name.hashCode();
            result = 31 * result + Arrays.hashCode(Profiles);
            return result;
        }

        /**
         * Returns an empty set rather than null when Features is absent, and ignores any profile.
         */
        public EnumSet<WelderFeatures> getWelderFeatures() {
            Long features = this.Features;

            if (features == null) {
                return EnumSet.noneOf(WelderFeatures.class);
            } else {
                return EnumUtils.processBitVector(WelderFeatures.class, features);
            }

        }
    }

    /**
     * The fixed serialVersionUID keeps Java-serialized profiles compatible across field changes.
     */
    public static class WelderProfile implements Serializable {
        private static final long serialVersionUID = -3512049681662525590L;

        public UUID Reference;
        public String Account;
        public String Company;
        public String AssetOwner;
        public String Group;
        public String SubGroup;
        public String Supervisor;
        public Long Features;

        /**
         * Group, SubGroup and Supervisor start as empty strings because equals and hashCode call
         * methods on them. Features starts null, so hasFeature falls back to the welder's
         * features.
         */
        public WelderProfile() {
            this.Group = "";
            this.SubGroup = "";
            this.Supervisor = "";
            this.Features = null;
        }

        @SuppressWarnings("unused")
        public static WelderProfile createBypass(String company) {
            WelderProfile profile = new WelderProfile();
            profile.Company = company;
            return profile;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WelderProfile profile = (WelderProfile) o;

            if (!Reference.equals(profile.Reference)) return false;
            if (!Account.equals(profile.Account)) return false;
            if (!AssetOwner.equals(profile.AssetOwner)) return false;
            if (!Company.equals(profile.Company)) return false;
            if (!Group.equals(profile.Group)) return false;
            if (!SubGroup.equals(profile.SubGroup)) return false;
            return Supervisor.equals(profile.Supervisor);

        }

        @Override
        public int hashCode() {
            int result = Reference.hashCode();
            result = 31 * result + Account.hashCode();
            result = 31 * result + AssetOwner.hashCode();
            result = 31 * result + Company.hashCode();
            result = 31 * result + Group.hashCode();
            result = 31 * result + SubGroup.hashCode();
            result = 31 * result + Supervisor.hashCode();
            return result;
        }
    }

    /**
     * RequiresSyncToJointManager marks a local consent that is not yet on the server.
     * setConsentGranted sets it, and DownloadWelder clears it after a successful upload.
     */
    public class PrivacyPolicyConsent implements Serializable {
        public Date ConsentedDate;
        public String ConsentedVersion;
        public boolean RequiresSyncToJointManager;

        public PrivacyPolicyConsent() {
        }
    }

    /**
     * Supplies the directory that holds the welder files.
     */
    private final ILocalData localData;

}
