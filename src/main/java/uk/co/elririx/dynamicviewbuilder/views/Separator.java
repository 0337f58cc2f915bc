/*
 * A divider view with no controls or state of its own; it only hands its container and an optional
 * vertical margin to DynamicView and logs construction and removal, and its Builder passes the
 * stored values straight through.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

public class Separator extends DynamicView
{
	private final static String TAG = "Separator";

	/**
	 * In debug builds, frame 1 of a fresh stack trace is the caller, giving e.g.
	 * Separator.onRemoved:827; otherwise the fixed TAG.
	 */
	private String getLogTAG()
	{
		if (BuildConfig.DEBUG)
		{
			// caller's class, method and line number
			StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
			return stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName() + ":" + stackTrace[1].getLineNumber();
		}
		return TAG;
	}

	public Separator(Activity activity, int id, View containerView, Integer verticalMargin)
	{
		super(activity, id, containerView, Margin.Create(verticalMargin));
		Log.d(getLogTAG(), "Constructing separator dynamic view");
	}

	@Override
	public void onRemoved()
	{
		Log.v(getLogTAG(), "Removing");
	}

	public static class Builder extends ViewBuilder<Separator>
	{
		public Builder(Activity activity, int id, View containerView)
		{
			super(activity, id, containerView);
		}

		public Builder setVerticalMargin(Integer verticalMargin)
		{
			_setVerticalMargin(verticalMargin);
			return this;
		}

		/**
		 * No defaults are applied here, unlike PhotoGallery.Builder.
		 */
		public Separator create()
		{
			return new Separator(activity, id, containerView, verticalMargin);
		}
	}
}
