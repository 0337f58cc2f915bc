package uk.co.elririx.cplogin.managers;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import uk.co.elririx.cplogin.AppDetails;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.Plugin;
import uk.co.elririx.cplogin.serializer.WelderSerializer;
import uk.co.elririx.cplogin.serializer.WelderSerializerDefault;
import uk.co.elririx.smartforms.model.SmartForm;

/// <summary>
/// Manager class used for manipulating the files within the welders directory. Typically this class will be used to get and save
/// the files to the welders directory.
/// </summary>
public class WelderManager
{
	/// <summary>
	/// Class used to serialize and deserialize the RemoteError object.
	/// </summary>
	static class RemoteError implements Serializable
	{
		public String Error;
	}

	/// <summary>
	/// WelderProfile stores information about a profile.
	/// </summary>
	public static class WelderProfile implements Serializable
	{
		private static final long serialVersionUID = -3512049681662525590L;

		/// <summary>
		/// The company the the profile is linked against
		/// </summary>
		public String Company;

		/// <summary>
		/// The asset owner the profile is linked against.
		/// </summary>
		public String AssetOwner;

		/// <summary>
		/// The group the profile is linked against.
		/// </summary>
		public String Group;

		/// <summary>
		/// The subgroup the profile is linked against.
		/// </summary>
		public String SubGroup;

		/// <summary>
		/// The account the profile is linked against.
		/// </summary>
		public String Account;

		/// <summary>
		/// The supervisor of the profile.
		/// </summary>
		public String Supervisor;

		/// <summary>
		/// Feature flags of the profile.
		/// </summary>
		public Long Features;

		/// <summary>
		/// The list of SmartForms that are linked against the profile.
		/// </summary>
		public SmartForm[] SmartForms;

		/// <summary>
		/// The profile reference. This is <see longword="null">null</see> if the profile was provisioned locally
		/// (this is referred to as bypassing).
		/// </summary>
		public String Reference;

		/// <summary>
		/// Create an empty <see cref="WelderManager+WelderProfile"/>.
		/// </summary>
		public static WelderProfile createBypass(String asAssetOwner)
		{
			WelderProfile bypassProfile = new WelderProfile();
			bypassProfile.Company = asAssetOwner;
			return bypassProfile;
		}
	}

	/// <summary>
	/// Welder stores information about a welder.
	/// </summary>
	public static class Welder implements Serializable
	{
		private static final long serialVersionUID = -3614846693928577865L;

		/// <summary>
		/// The welders name.
		/// </summary>
		public String Name;

		/// <summary>
		/// The welders username.
		/// </summary>
		public String Username;

		/// <summary>
		/// The welders password.
		/// </summary>
		public String Password;

		/// <summary>
		/// The server which was used when provisioning the welder.
		/// </summary>
		public String Server;

		/// <summary>
		/// A value which is provided by the server to identify the welder.
		/// </summary>
		public String Reference;

		/// <summary>
		/// A list of the profiles to which the welder belongs.
		/// </summary>
		public WelderProfile[] Profiles;

		/// <summary>
		/// Feature flags of the welder.
		/// </summary>
		public Long Features;

		/// <summary>
		/// The serialized origin is used to store any extra data that we want to store. 
		/// </summary>
		public String SerializedOrigin;

		@Override
		public String toString()
		{
			return Name;
		}

		/// <summary>
		/// Gets a value indicating whether this instance is a bypassed welder; <see longword="true" /> if this instance is a bypassed;
		/// otherwise, <see longword="false" />.
		/// </summary>
		/// <value><c>true</c> if this instance is a bypassed; otherwise, <c>false</c>.</value>
		public boolean isBypass()
		{
			return Profiles == null || Profiles.length == 0;
		}

		/// <summary>
		/// Create an empty <see cref="WelderManager+Welder"/>.
		/// </summary>
		public static Welder createBypass(String asName)
		{
			Welder bypassWelder = new Welder();
			bypassWelder.Name = asName;
			bypassWelder.Reference = asName;
			return bypassWelder;
		}

		/// <summary>Copies certain details of the current instance to the argument.</summary>
		/// <param name="target">A WelderManager.Welder object that receives the copied details.</param>
		public void CopyTo(Welder target) {
			target.Password = this.Password;
		}
	}

	/// <summary>
	/// WelderExceptions form part of the SmartForms API system for logging in and downloading profiles. These errors are straight from
	/// the API.
	/// </summary>
	public static class WelderException extends Exception
	{


		/// <summary>The possible error codes encapsulated by this WelderException class.</summary>
		public enum ErrorCode {

			/// <summary>An unknown remote failure.</summary>
			Unknown(0),
			/// <summary>This occurrs when the welder cannot be found on the system. Occurs at the remote end.</summary>
			WelderDoesNotExist(1),
			/// <summary>The password provided was invalid. Occurs at the remote end.</summary>
			InvalidPassword(2),
			/// <summary>The welder account is disabled. Occurs at the remote end.</summary>
			AccountDisabled(3),
			/// <summary>The welder has exceeded the number of downloads permitted. Occurs at the remote end.</summary>
			AccountExceededNumberOfDownloads(4),
			/// <summary>The master account is trying to login. Occurs at the remote end.</summary>
			AccountIsMaster(5),
			/// <summary>Account has permission problems. Occurs at the remote end.</summary>
			AccountInvalidPermission(6);

			int value;

			/// <summary>Initializes a new instance of the <see cref="ErrorCode"/> class.</summary>
			/// <param name="aiValue">The underlying value.</param>
			ErrorCode(int aiValue) {
				value = aiValue;
			}
		}

		/// <summary>
		/// The error code from the remote end.
		/// </summary>
		private int _errorCode;

		/// <summary>
		/// A description of the error which occurred. This contains some useful messaging that might provide justification to the
		/// user as to why their login has failed.
		/// </summary>
		private String _errorDescription;

		public WelderException(String message)
		{
			super(message);

			try {
				String[] adjustMsg = message.split(":");
				if (adjustMsg.length == 2) {
					setErrorCode(Integer.parseInt(adjustMsg[0]));
					setErrorDescription(adjustMsg[1]);
				}
			}
			catch(Exception ex)
			{
				getDelegate().addLogEntry(String.format("Error creating welder exception: %s", ex.getMessage()));
				setErrorCode(ErrorCode.Unknown.value);
				setErrorDescription(message);
			}
		}

		public ErrorCode getErrorCodeEnum() {
			ErrorCode rv = WelderException.ErrorCode.Unknown;
			for (WelderException.ErrorCode ec : WelderException.ErrorCode.values())
			{
				if (ec.value == getErrorCode())
				{
					rv = ec;
				}
			}
			return rv;
		}

		public int getErrorCode() {
			return _errorCode;
		}

		private void setErrorCode(int value) {
			_errorCode = value;
		}

		public String getErrorDescription() {
			return _errorDescription;
		}

		private void setErrorDescription(String value) {
			_errorDescription = value;
		}

	}


	protected WelderManager()
	{
		m_welder = null;
		m_profile = null;
		m_pluginRegister = new PluginRegister();
	}

	/// <summary>
	/// The singleton instance of the class.
	/// </summary>
	static WelderManager instance = null;

	public static WelderManager getInstance()
	{
		if (instance == null)
		{
			instance = new WelderManager();
		}
		return instance;
	}
	PluginRegister m_pluginRegister;

	public PluginRegister getPluginRegister() {
		return m_pluginRegister;
	}

	public WelderManager use(Plugin plugin) {
		plugin.register(this, m_pluginRegister);
		return this;
	}

	private static LoginManager.LoginManagerDelegate getDelegate()
	{
		return LoginManager.getInstance().getDelegate();
	}

	/// <summary>
	/// Downloads the welder data and its profiles from the server. The manager can then be used to store the welder.
	/// </summary>
	/// <returns>The downloaded welder.</returns>
	public Welder DownloadWelder(String server, String username, String password) throws Exception
	{
		// Create the query string
		String queryString = String.format("username=%s&password=%s", Uri.encode(username), Uri.encode(password));

		// Perform the network request to get the welder data
		String responseString =
			GetRemoteData(server, "get_welder", queryString);
		Welder welder = getSerializer().deserializeRemoteWelder(responseString);
		welder.SerializedOrigin = responseString;

		// Create the query string to get profiles for the welder
		queryString = String.format("welder=%s", welder.Reference);

		// Perform the network request to get the profiles for the welder
		responseString = GetRemoteData(server, "get_profiles", queryString);

		// Parse the response string into an array of WelderProfiles and add those to the welder
		Collection<WelderProfile> welderProfiles = getSerializer().deserializeRemoteWelderProfile(responseString);
		welder.Profiles = welderProfiles.toArray(new WelderProfile[welderProfiles.size()]);

		return welder;
	}

	/// <summary>
	/// Downloads the welder data and its profiles from the server. The manager can then be used to store the welder. There is
	/// no password in this overload so we have to assume that the reference is enough to get at the details.
	/// </summary>
	/// <returns>The downloaded welder.</returns>
	public Welder DownloadWelder(String server, String reference) throws Exception
	{
		// Create the query string
		String queryString = String.format("reference=%s", Uri.encode(reference));

		// Perform the network request to get the welder data
		String responseString =
			GetRemoteData(server, "get_welder", queryString);
		Welder welder = getSerializer().deserializeRemoteWelder(responseString);
		welder.SerializedOrigin = responseString;

		// Create the query string to get profiles for the welder
		queryString = String.format("welder=%s", welder.Reference);

		// Perform the network request to get the profiles for the welder
		responseString = GetRemoteData(server, "get_profiles", queryString);

		// Parse the response string into an array of WelderProfiles and add those to the welder
		Collection<WelderProfile> welderProfiles = getSerializer().deserializeRemoteWelderProfile(responseString);
		welder.Profiles = welderProfiles.toArray(new WelderProfile[welderProfiles.size()]);

		return welder;
	}

	/// <summary>
	/// Gets the remote data for the supplied server, operation and query.
	/// </summary>
	/// <param name="server">Server.</param>
	/// <param name="operation">Operation.</param>
	/// <param name="queryString">Query String.</param>
	public String GetRemoteData(String server, String operation, String queryString) throws Exception
	{
		HttpUrl httpUrl = createHttpUrl(server, operation, queryString);

		// The parameters, credentials included, travel as a form in the body, so they stay out of request logs.
		Request request = new Request.Builder()
					.url(httpUrl.newBuilder().query(null).build())
					.post(RequestBody.create(httpUrl.encodedQuery(), MediaType.get("application/x-www-form-urlencoded")))
					.build();

		OkHttpClient client = new OkHttpClient();
		String responseString = client.newCall(request).execute().body().string();

		Gson gson = new GsonBuilder()
				.serializeNulls()
				.setPrettyPrinting().create();

		try
		{
			RemoteError remoteError =
				gson.fromJson(responseString, RemoteError.class);
			if (remoteError.Error != null && remoteError.Error.length() > 0)
			{
				throw new WelderException(remoteError.Error);
			}
		}
		catch (JsonSyntaxException ex)
		{
			try
			{
				JsonObject remoteErrorObject =
					gson.fromJson(responseString, JsonObject.class);
				if (remoteErrorObject.size() == 1 && remoteErrorObject.get("Error") != null)
				{
					getDelegate().addLogEntry(String.format("son parsing error: %s", ex.getMessage()));
				}
			}
			catch (Exception ex2)
			{
			}
		}

		return responseString;
	}

	/// <summary>
	/// Saves the welder data to a provided file.
	/// </summary>
	/// <param name="welder">Welder.</param>
	public void SaveWelder(Welder welder) throws Exception
	{
		// Make sure we have something to save, then save it
		if (welder == null)
		{
			return;
		}

		// Get the welders directory, then create the welder file and write the data to it
		File welderFile = new File(LoginManager.getInstance().getDelegate().getWelderRoot(), String.format("%s.dat", welder.Username));
		FileOutputStream welderStream = new FileOutputStream(welderFile);

		try
		{
			welderStream.write(getSerializer().serializeWelder(welder).getBytes());
		}
		finally
		{
			welderStream.close();
		}
	}

	/// <summary>
	/// Deletes the welder from the welders directory.
	/// </summary>
	/// <param name="welder">Welder.</param>
	public void DeleteWelder(Welder welder)
	{
		// Make sure we have a file to delete, then delete it
		if (welder == null)
		{
			return;
		}

		// Get the welder file and delete it
		File welderFile = new File(getDelegate().getWelderRoot(), String.format("%s.dat", welder.Username));
		welderFile.delete();
	}


	/// <summary>
	/// Gets an array of all of the welders stored on the system.
	/// </summary>
	/// <value>The welders array.</value>
	public Welder[] getWelders() throws Exception
	{
		List<Welder> welders = new ArrayList<Welder>();

		// Read the contents of the welders directory
		File[] welderFiles = getDelegate().getWelderRoot().listFiles();
		if (welderFiles != null && welderFiles.length > 0)
		{
			for (File welderFile : welderFiles)
			{
				// Skip files which are not welder files
				if (!welderFile.getName().endsWith(".dat"))
				{
					continue;
				}

				// Open the file and read the contents
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(welderFile));
					String line;

					while ((line = reader.readLine()) != null)
					{
						sb.append(line);
					}
				}
				finally
				{
					if (reader != null)
						reader.close();
				}

				// Make sure we got some contents then deserialize the welder data
				if (sb.length() > 0)
				{
					Welder welder = getSerializer().deserializeLocalWelder(sb.toString());

					// Make sure we have a welder before adding it to the list
					if (welder != null)
					{
						welders.add(welder);
					}
				}
			}
		}

		// Return the welders array
		return welders.toArray(new Welder[welders.size()]);
	}

	/// <summary>
	/// Going through the welders, refresh them with new data from the server.
	/// </summary>
	/// <param name="context">Not used.</param>
	public void RefreshWelders(Context context)
	{
		try
		{
			// Loop through all of the welders
			for (Welder welder : getWelders())
			{
				try
				{
					// Download the welder
					String server = welder.Server;
					if (server == null) server = LoginManager.getInstance().getDelegate().getDefaultServer();
					Welder newWelder = DownloadWelder(server, welder.Reference);
					newWelder.Server = server;

					// Make sure we got a welder back, if we did update the welder and save it
					if (newWelder != null)
					{
						welder.CopyTo(newWelder);

						// Save the updated welder
						SaveWelder(newWelder);
					}
				}
				catch (WelderException ex)
				{
					getDelegate().addLogEntry(String.format("WelderManager.RefreshWelders: (WelderException) Error refreshing welder: %s", ex.getMessage()));

					// If we get a welder does not exist or account disabled error, remove the welder
					if (ex.getErrorCode() == WelderException.ErrorCode.WelderDoesNotExist.value || ex.getErrorCode() == WelderException.ErrorCode.AccountDisabled.value)
					{
						DeleteWelder(welder);
					}
				}
				catch(Exception ex)
				{
					getDelegate().addLogEntry(String.format("WelderManager.RefreshWelders: (Exception) Error refreshing welder: %s", ex.getMessage()));

					// Any other error stops refreshing the remaining welders
					return;
				}
			}
		}
		catch(Exception ex)
		{
			getDelegate().addLogEntry(String.format("WelderManager.RefreshWelders: Error refreshing welders: %s", ex.getMessage()));
		}
	}

	Welder m_welder;

	/// <summary>
	/// The currently logged in welder.
	/// </summary>
	/// <returns>The welder.</returns>
	public Welder getWelder()
	{
		return m_welder;
	}

	public Welder getWelderByReference(String reference) throws Exception {
		// get all welders
		Welder[] welders = getWelders();

		//find the one with the same reference
		for (Welder welder:
			welders) {
			if (welder.Reference.equalsIgnoreCase(reference))
				return welder;
		}

		return null;
	}

	public void setWelder(Welder welder) {
		this.m_welder = welder;
	}

	WelderProfile m_profile;

	/// <summary>
	/// The currently logged in profile.
	/// </summary>
	/// <value>The profile.</value>
	public WelderProfile getProfile()
	{
		return m_profile;
	}

	public void setProfile(WelderProfile profile) {
		this.m_profile = profile;
	}

	/// <summary>
	/// Value used to indicate if the user is logged in. Returns <see longword="true" />if the user is logged in;
	/// otherwise, <see longword="false" />.
	/// </summary>
	/// <value><c>true</c> if this instance is a logged in; otherwise, <c>false</c>.</value>
	public boolean isAuthenticated()
	{
		return (m_welder != null && m_profile != null);
	}

	/// <summary>
	/// Logs out the welder and profile.
	/// </summary>
	public void logout()
	{
		m_welder = null;
		m_profile = null;
	}

	/// <summary>
	/// Return the form in the current profile which is associated with the pass argument.
	/// </summary>
	/// <param name="stage">The stage value that a smart form should have in order to be returned.</param>
	/// <returns>A <see cref="SmartForm" /> instance which represents the form in the current profile which is associated with the pass argument.</returns>
	/// <remarks>
	/// This method attempts to find a form with a <see cref="SmartForm.Stage" /> property matching <paramref name="stage"/>. If there is only one form in the current
	/// profile, that form is returned no matter what <paramref name="stage"/> is.
	/// </remarks>
	public SmartForm getDefaultSmartForm(int stage)
	{
		if (!isAuthenticated()) return null;
		if (getProfile() == null) return null;
		if ((getProfile().SmartForms == null) || (getProfile().SmartForms.length == 0)) return null;

		if ((getProfile().SmartForms.length == 1))
		{
			return getProfile().SmartForms[0];
		}

		for (SmartForm form : getProfile().SmartForms)
		{
			if (form.Stage == stage) return form;
		}

		return null;
	}

	/// <summary>
	/// Converts the WelderManager to a String representation.
	/// This method will return a String representation of the item, which depends on whether or not the item is authenticated.
	/// </summary>
	/// <returns>The String representation of the item.</returns>
	@Override
	public String toString() {
		String rv = "";

		if (this.isAuthenticated()) {
			rv += String.format("WELDER=%s\r\n", m_welder.Reference);
			rv += String.format("PROFILE=%s\r\n", m_profile.Reference);
		}

		return rv;
	}

	private String getDownloadPath() {
		// Get the delegate to determine the download path.
		String downloadPath = getDelegate().getDownloadPath();

		//If there is nothing, return an empty string.
		if (downloadPath == null) return "";

		// If the download path is provided as a fully qualified domain, we need to remove any root schema to ensure
		// the download path is appended to the passed server.
		if (downloadPath.startsWith("http")) {
			try {
				HttpUrl url = HttpUrl.parse(downloadPath);

				if (url != null) {
					downloadPath = downloadPath.replaceFirst(url.scheme() + "://" + url.host(), "");
				}
			} catch (Exception ex) {
				// Any exceptions here - let them pass, no more thought required.
			}
		}

		return downloadPath;
	}

	private String cleanseServer(String server) throws WelderException {
		if (server == null) throw new WelderException("Server is null");

		URI uri = URI.create(server);
		return uri.getScheme() + "://" + uri.getHost();
	}

	HttpUrl createHttpUrl(String server, String operation, String queryString) throws WelderException {
		return decorateUrl(HttpUrl.get(createUrl(server, operation, queryString)));
	}

	String createUrl(String server, String operation, String queryString) throws WelderException {
		String downloadPath = getDownloadPath();
		String separator = (downloadPath.contains("?")) ? "&" : "?";
		server = cleanseServer(server);
		return server + ((server.endsWith("/")) ? "" : "/") + downloadPath + separator + "format=Json&operation=" + operation + "&" + queryString;
	}

	HttpUrl decorateUrl(HttpUrl httpUrl) {
		LoginManager.LoginManagerDelegate delegate = getDelegate();
		if (delegate == null) return httpUrl;

		AppDetails details = delegate.getAppDetails();

		return httpUrl.newBuilder()
					.setQueryParameter("app", details.appName)
					.setQueryParameter("appid", details.id.getId())
					.setQueryParameter("installid", details.installationId)
					.build();
	}

	private WelderSerializer getSerializer () {
		WelderSerializer serializer = getDelegate().getSerializer();

		if (serializer != null)
			return serializer;
		else
			return new WelderSerializerDefault();
	}
}
