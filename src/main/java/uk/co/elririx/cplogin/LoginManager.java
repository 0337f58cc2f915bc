package uk.co.elririx.cplogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import java.io.File;

import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cplogin.serializer.WelderSerializer;
import uk.co.elririx.cplogin.ui.ActivityLogin;

public class LoginManager
{
	/// <summary>
	/// The singleton instance of the class.
	/// </summary>
	static LoginManager instance = null;

	/// <summary>
	/// Interface for receiving events and configuration from calling apps.
	/// </summary>
	LoginManagerDelegate delegate;

	public static class ActivitySetup {
		public int layoutId;
		public Class layoutClass;

		public ActivitySetup(int layoutId, Class layoutClass)
		{
			this.layoutId = layoutId;
			this.layoutClass = layoutClass;
		}
	}

	/// <summary>
	/// Interface used to deal with LoginManager events.
	/// </summary>
	public interface LoginManagerDelegate
	{
		/// <summary>
		/// Get the network availability.
		/// </summary>
		/// <value><c>true</c> if a network is available; <c>false</c> if no network is available.</value>
		boolean isNetworkAvailable();

		/// <summary>
		/// Returns if this is a debug build. Do not return true for release builds.
		/// </summary>
		/// <value><c>true</c> if this is a debug build; otherwise, <c>false</c>.</value>
		boolean isDebugBuild();

		/// <summary>
		/// Gets the application preferences name.
		/// </summary>
		/// <value>The name of the application preferences.</value>
		String getAppPrefsName();

		/// <summary>
		/// Gets the welder root path, the directory where welder logins are stored.
		/// </summary>
		/// <value>The welder root path.</value>
		File getWelderRoot();

		/// <summary>
		/// Gets the details of the application, which are added to every remote request.
		/// </summary>
		/// <value> The application details.</value>
		AppDetails getAppDetails();

		/// <summary>
		/// Gets the download path.
		/// This value is appended to the server when building the url for remote requests.
		/// </summary>
		/// <value>The download path.</value>
		String getDownloadPath();

		/// <summary>
		/// Gets the default server to use if none has ever been provided.
		/// The default server should include the scheme (http://) and the host name. Only the scheme and host are used.
		/// </summary>
		/// <value>The default server</value>
		String getDefaultServer();

		/// <summary>
		/// WelderSerializer tells smartforms how to serialize/deserialize welder objects.
		///
		/// Return null to use the default serialize/deserialize logic.
		/// </summary>
		/// <value>The welder serializer</value>
		WelderSerializer getSerializer();

		void loginActivityCreated(Activity activity);

		ActivitySetup getLoginActivitySetup();

		ActivitySetup getAddNewUserActivitySetup();

		void loginComplete();

		void showAboutScreen(Activity activity);

		void loginCancelled(Activity activity);

		void addLogEntry(String message);

		default boolean handleLoginMenuItem(Context context, MenuItem item)
		{
			return false;
		}
	}

	/// <summary>
	/// Sets the delegate for the manager.
	/// </summary>
	/// <param name="delegate">Delegate.</param>
	public void setDelegate(LoginManagerDelegate delegate)
	{
		this.delegate = delegate;
	}

	/// <summary>
	/// Returns the current delegate for the manager
	/// </summary>
	/// <returns></returns>
	public LoginManagerDelegate getDelegate()
	{
		return this.delegate;
	}

	/// <summary>
	/// Returns the singleton instance of the manager.
	/// </summary>
	/// <returns>LoginManager.</returns>
	public static LoginManager getInstance()
	{
		if (instance == null)
		{
			synchronized (LoginManager.class)
			{
				if (instance == null)
				{
					instance = new LoginManager();
				}
			}
		}
		return instance;
	}

	public LoginManager use(Plugin plugin)
	{
		WelderManager.getInstance().use(plugin);
		return this;
	}

	private LoginManager()
	{

	}

	/// <summary>
	/// Shows the login view.
	/// </summary>
	public void showLogin(Context context) throws Exception {
		// Make sure delegate is set
		if (this.delegate == null) {
			throw new Exception("Delegate must be set before attempting to login");
		}

		Class cls = ActivityLogin.class;
		if (this.delegate.getLoginActivitySetup() != null)
			cls = this.delegate.getLoginActivitySetup().layoutClass;

		context.startActivity(new Intent(context, cls));
	}

}
