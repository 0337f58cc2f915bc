/*
 * Collects a remote username and password plus a local password, checks them, then downloads the
 * user in the background from the chosen server. onDownload validates the form and starts
 * DownloadWelderAsync. Its background step fetches the user, and its post step saves the user and
 * hands it to the registered OnUserDownloadedPlugin. The activity finishes with RESULT_OK only
 * after that plugin reports success and the user confirms the message. The server starts as the
 * delegate default and can be replaced through the select-server dialog, which reports back
 * through onServerSelected.
 */
package uk.co.elririx.cplogin.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.R;
import uk.co.elririx.cplogin.managers.WelderManager;

/**
 * 
 * Activity class that is used to add a new worker.
 *
 */
public class ActivityAddUser extends AppCompatActivity implements LoginSelectServerFragment.OnLoginSelectServerListener
{
	/**
	 * plugin interface notified once a user has been downloaded
	 */
	public interface OnUserDownloadedPlugin
	{
		/**
		 * Called after a user is downloaded so that the specific application can do further work.
		 * @param activity - the activity that downloaded the user
		 * @param welder - the downloaded user
		 * @param callback - the callback to indicate when the secondary download is complete
		 */
        void onUserDownloaded(ActivityAddUser activity, WelderManager.Welder welder, Consumer<Boolean> callback);
	}

	// fields
	/**
	 * Fields that must have values before an attempt to download
	 */
	private int[] _requiredFields = { R.id.username, R.id.password, R.id.localpassword, R.id.localpasswordconfirm };
	/**
	 * The server selected
	 */
	private String _server = "https://server.example";
	
	/**
	 * method that gets called when the activity is created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The field initializer is overwritten here by the delegate's default, so it only applies
		// before onCreate runs.
		_server = LoginManager.getInstance().getDelegate().getDefaultServer();
		// A delegate-supplied layout must still contain the four required ids, because onDownload
		// and onCreate look them up by id and cast them without checks.
		setContentView(LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup() != null
				? LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup().layoutId : R.layout.activity_addnewuser);
		setTitle(getResources().getText(R.string.welderAdd).toString());
		
		// Debug builds pre-fill all four fields so a download can be tried without typing.
		if (LoginManager.getInstance().getDelegate().isDebugBuild())
		{
			((EditText)findViewById(R.id.username)).setText("demouser");
			((EditText)findViewById(R.id.password)).setText("demopassword");
			((EditText)findViewById(R.id.localpassword)).setText("1234");
			((EditText)findViewById(R.id.localpasswordconfirm)).setText("1234");
		}

		LoginManager.getInstance().getDelegate().loginActivityCreated(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_new_user, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The delegate gets the first chance at the item; when it handles it, neither the built-in
		// actions nor the superclass see it.
		if (LoginManager.getInstance().getDelegate().handleLoginMenuItem(this, item))
		{
			return true;
		}
		int id = item.getItemId();

		if (id == R.id.action_about)
		{
			LoginManager.getInstance().getDelegate().showAboutScreen(this);
		}
		else if (id == R.id.action_select_server)
		{
			launchSelectServerDialog();
		}

		// Also reached after either built-in action, so handling them here does not consume the
		// event.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onServerSelected(String server)
	{
		if (server != null && !server.isEmpty())
		{
			if (server.startsWith("http"))
			{
				_server = server;
			}
			else
			{
				_server = "https://"+server;
			}
		} 
	}
	
	public void onDownload(View _button)
	{
		int requiredFailures = 0;
		// Every required field is checked before returning, so all empty fields show their error
		// at once rather than only the first.
		for (int id : _requiredFields)
		{
			TextView view = findViewById(id);
			view.setError(null);
			if (view.getText().toString().length() == 0)
			{
				view.setError(getResources().getText(R.string.thisFieldIsRequired).toString());
				requiredFailures++;
			}
		}
		if (requiredFailures > 0)
		{
			return;
		}

		TextView localPasswordTv = findViewById(R.id.localpassword);
		TextView localPasswordConfirmTv = findViewById(R.id.localpasswordconfirm);
		localPasswordConfirmTv.setError(null);
		// Runs only when all four fields are filled; the local passwords are compared untrimmed,
		// while the username and password are trimmed below.
		if (!localPasswordTv.getText().toString().equals(localPasswordConfirmTv.getText().toString())) 
		{
			localPasswordConfirmTv.setError(getResources().getText(R.string.passwordsDoNotMatch).toString());
			return;
		}
		// Order matters: doInBackground reads index 0 as username, 1 as password and 2 as server.
		String[] values = 
		{ 
			((EditText)findViewById(R.id.username)).getText().toString().trim(),
			((EditText)findViewById(R.id.password)).getText().toString().trim(),
			_server
		};
		new DownloadWelderAsync().execute(values);
	}
	
	/**
	 * launches the Select Server dialog.
	 */
	private void launchSelectServerDialog()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removing any dialog already shown under the same tag keeps a single select-server dialog
		// on screen.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("selectServer");
		if (prev != null) 
		{
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		String value = _server;
		// _server is set from the delegate in onCreate, but it may still be null if the delegate
		// returned none.
		if (value == null)
		{
			value = LoginManager.getInstance().getDelegate().getDefaultServer();
		}
		LoginSelectServerFragment newFragment = LoginSelectServerFragment.newInstance(value);
		newFragment.show(ft, "selectServer");
	}

	/**
	 * Downloads and saves the new user.
	 */
	class DownloadWelderAsync extends AsyncTask<String[], Void, WelderManager.Welder>
	{
		/**
		 * Built when the task is constructed in onDownload, on the UI thread, and tied to this
		 * activity.
		 */
		ProgressDialog _dialog = new ProgressDialog(ActivityAddUser.this);

		@Override
		protected void onPreExecute()
		{
			_dialog.setMessage(getResources().getText(R.string.downloadingWelder).toString());
			_dialog.setCancelable(false);
			_dialog.show();
			super.onPreExecute();
		}

		@Override
		protected WelderManager.Welder doInBackground(String[]... params)
		{
			try
			{
				// A missing third entry or a null server falls back to the delegate default.
				String server = params[0].length > 2 ? params[0][2] : null;
				if (server == null)
				{
					server = LoginManager.getInstance().getDelegate().getDefaultServer();
				}
				
				final WelderManager.Welder _welder = WelderManager.getInstance().DownloadWelder(server, params[0][0], params[0][1]);
				// Records on the user the server it was downloaded from, before the user is saved
				// in onPostExecute.
				_welder.Server = server;
				final EditText _localPassword = findViewById(R.id.localpassword);
				// The user's Password field is set to the local password typed on this device, not
				// the server password; the view is read through the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_welder.Password = _localPassword.getText().toString();
					}
				});
				
		    	return _welder;
			}
			catch (WelderManager.WelderException e) 
			{
				runOnUiThread(() -> {
					String _message = e.getErrorDescription();
					// Error codes map to an optional string resource named after the code, for
					// example code 5 looks up cplogin_errormessage_code_5. An id of 0 means there
					// is no such resource, so the server's description is shown instead.
					int resId = getResources().getIdentifier("cplogin_errormessage_code_" + e.getErrorCode(), "string", getApplication().getPackageName());
					if (resId != 0)
					{
						_message = getString(resId);
					} 					
					MessageBoxHelper helper = new MessageBoxHelper(ActivityAddUser.this);
					helper.showMessageBox(_message,null,null);
				});
			}
			catch (Exception e)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						MessageBoxHelper helper = new MessageBoxHelper(ActivityAddUser.this);
						helper.showMessageBox(e.getMessage(),null,null);
					}
				});
			}
	    	// Both failure paths fall through to null, which makes onPostExecute skip saving and
	    	// only dismiss the dialog.
	    	return null;
		}
		@Override
		protected void onPostExecute(WelderManager.Welder _welder)
		{
			if (_welder != null)
			{
				try
				{
					// The save happens before the plugin call, so the user stays stored even if
					// the plugin later reports failure.
					WelderManager.getInstance().SaveWelder(_welder);
					WelderManager.getInstance().getPluginRegister().getOnUserDownloadedPlugin().onUserDownloaded(ActivityAddUser.this, _welder, (success) -> 
					{
				    	// The plugin may call back on any thread, so the message is posted to the
				    	// UI thread; a false or null result leaves the activity open with no
				    	// message.
				    	if (success != null && success) 
				    	{
				    		runOnUiThread(() ->
				    		{
								MessageBoxHelper.MessageBoxCallback callback = (button) ->
								{
									// Only a positive button closes the screen with RESULT_OK.
									if (button)
									{
										setResult(RESULT_OK);
                        				finish();
									}
								};
								MessageBoxHelper helper = new MessageBoxHelper(ActivityAddUser.this);
								helper.showMessageBox(getResources().getString(R.string.downloadedWelder), callback);
				    		});
				    	}
					});
				}
				catch (Exception e)
				{
					// Failures in saving or in starting the plugin are only logged, and the screen
					// stays open.
					LoginManager.getInstance().getDelegate().addLogEntry(String.format("Error adding welding: %s", e.getMessage()));
				}
			}
			// Dismissed on every outcome, including a null user and logged errors, because the
			// plugin callback runs separately.
			_dialog.dismiss();
			super.onPostExecute(_welder);
		}
	}
}
