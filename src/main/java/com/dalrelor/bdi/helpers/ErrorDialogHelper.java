/*
 * Builds, but does not show, alert dialogs with a warning icon, an error title taken from
 * resources or supplied by the caller, a message, and one OK button that only dismisses.
 */
package com.dalrelor.bdi.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.dalrelor.bdi.R;

import java.util.List;

public class ErrorDialogHelper
{
    public static Dialog getErrorDialog(Context appContext, CharSequence message)
    {
        return getErrorDialog(appContext, appContext.getResources().getString(R.string.dialog_error), message);
    }

    public static Dialog getErrorDialog(Context appContext, List<String> messages)
    {
        // Several messages are joined one per line into a single message.
        return getErrorDialog(appContext, appContext.getResources().getString(R.string.dialog_error), TextUtils.join("\n", messages));
    }

    public static Dialog getErrorDialog(Context appContext, CharSequence title, CharSequence message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        // The caller must call show on the returned dialog.
        return alertDialogBuilder.create();
    }
}
