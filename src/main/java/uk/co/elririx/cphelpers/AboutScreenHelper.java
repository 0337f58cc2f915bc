package uk.co.elririx.cphelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class AboutScreenHelper {

	private static final String TAG = AboutScreenHelper.class.getSimpleName();

	/**
	 * Asks to phone support and opens the dialler with the number filled in. A null number falls
	 * back to the UK support number. On devices without telephony nothing is shown.
	 */
	public static void phoneSupport(final Activity activity, String phoneNumber) {
		final String number = phoneNumber != null ? phoneNumber : PhoneNumber.UK_NUMBER;
		try {
			PackageManager pm = activity.getPackageManager();

			if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				new AlertDialog.Builder(activity)
					.setTitle(activity.getResources().getText(R.string.app_name))
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(activity.getResources().getText(R.string.dialog_contact_support_confirm))
					.setNegativeButton(activity.getResources().getText(R.string.no).toString(), null)
					.setPositiveButton(activity.getResources().getText(R.string.yes).toString(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// ACTION_DIAL only opens the dialer, so no call-phone permission is needed.
								Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setData(Uri.parse("tel:" + number));

								activity.startActivity(intent);
							} catch (Exception ex) {
								Log.v(TAG, ex.getMessage());
							}
						}
					})
					.create().show();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error setting up phone support", ex);
		}
	}
}
