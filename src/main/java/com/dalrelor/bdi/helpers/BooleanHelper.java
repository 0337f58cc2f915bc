/*
 * Turns a Boolean into the app's localized yes or no string; a null value throws when it is
 * unboxed.
 */
package com.dalrelor.bdi.helpers;

import android.content.Context;

import com.dalrelor.bdi.R;

public final class BooleanHelper
{
    public static String toYesNo(final Context appContext, Boolean value)
    {
        return appContext.getString(value ? R.string.yes : R.string.no);
    }
}
