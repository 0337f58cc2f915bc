/*
 * Checks whether Google Play services are usable and, from an activity, shows the library's error
 * dialog when the user can resolve the problem. checkPlayServices queries availability, shows the
 * dialog for recoverable codes and then queries again for its return value.
 */
package com.dalrelor.bdi.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesHelper
{
    public static boolean googlePlayServicesAvailable(final Context context)
    {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    public static boolean checkPlayServices(final Activity activity, final int requestCode)
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                showResolveErrorDialog(activity, resultCode, requestCode);
            }

            // show() does not block, so this recheck runs before the user acts on the dialog; the
            // outcome of the resolution reaches the activity under requestCode.
            return googlePlayServicesAvailable(activity);
        }
        else
        {
            return true;
        }
    }

    private static void showResolveErrorDialog(final Activity activity, final int resultCode, final int requestCode)
    {
        final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, requestCode);
        // Not cancelable, so back or a touch outside cannot dismiss it.
        errorDialog.setCancelable(false);

        errorDialog.show();
    }
}
