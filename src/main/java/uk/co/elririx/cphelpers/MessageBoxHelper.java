/*
 * Builds and shows modal message dialogs for an Activity, titled with the app name and wired to
 * optional callbacks. The show methods build the dialog, then create and display it on the UI
 * thread.
 */
package uk.co.elririx.cphelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MessageBoxHelper {
	Activity context;

	public MessageBoxHelper(Activity theActivity) {
		context = theActivity;
	}

	public void showMessageBox(String message) {
		showMessageBox(message, null, null);
	}

	public void showMessageBox(String message, MessageBoxCallback onYes) {
		showMessageBox(message, onYes, null);
	}

	public void showMessageBox(String message, final MessageBoxCallback onYes, MessageBoxCallback onNo) {
		final AlertDialog.Builder alertDialog = createMessageBox(message, onYes, onNo);
		// The builder is filled in on the caller's thread; the dialog is created and shown on the UI thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.create().show();
			}
		});
	}

	public AlertDialog.Builder createMessageBox(String message, final MessageBoxCallback onYes,
			final MessageBoxCallback onNo) {
		// Not cancelable, so the dialog closes only through one of its buttons.
		AlertDialog.Builder result = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getText(R.string.app_name).toString()).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info).setCancelable(false);

		// With no callbacks there is a single OK button without a listener. With only onYes the
		// positive button is labelled OK, and with onNo present it is labelled Yes and a No button
		// is added.
		if (onYes == null && onNo == null) {
			result.setPositiveButton(context.getResources().getText(R.string.ok).toString(), null);
		} else {
			int resText = onNo == null ? R.string.ok : R.string.yes;
			result.setPositiveButton(context.getResources().getText(resText).toString(),

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							onYes.execute(true);
						}
					});

			if (onNo != null) {
				result.setNegativeButton(context.getResources().getText(R.string.no).toString(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								onNo.execute(false);
							}
						});
			}
		}

		return result;
	}

	/**
	 * Gets true from the positive button and false from the negative one.
	 */
	public interface MessageBoxCallback {
		void execute(boolean ok);
	}
}
