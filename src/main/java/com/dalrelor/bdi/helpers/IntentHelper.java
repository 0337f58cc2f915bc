/*
 * Reports whether any activity on the device can handle an implicit intent with the given action,
 * by asking the package manager for matches.
 */
package com.dalrelor.bdi.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class IntentHelper
{
	public static boolean isIntentAvailable(final Context context, final String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category, the ones
		// startActivity can resolve for an implicit intent.
		final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfoList.size() > 0;
	}
}
