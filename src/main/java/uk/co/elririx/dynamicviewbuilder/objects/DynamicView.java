/*
 * Base class for views built at runtime: it wraps a container View identified by an int id, may
 * hold a title TextView, and pads the container using values given in dp. Construction rejects a
 * null activity or container, tags the container with the id and applies the padding; the title
 * constructor then looks up the title view inside the container and sets its text. By default
 * error display is unsupported and activity results go unhandled, so subclasses override those
 * methods, and every subclass must implement onRemoved. Margin holds four non-negative dp values
 * and returns a pixel copy for a given context's display density.
 */
package uk.co.elririx.dynamicviewbuilder.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.elririx.dynamicviewbuilder.interfaces.StartIntentListener;

public abstract class DynamicView {
    private static final String TAG = "DynamicView";

    /**
     * Stored in dp and converted each time applyPadding runs; a null padding leaves the
     * container's padding as it was.
     */
    protected final Margin padding;
    protected int id;
    protected View containerView;
    protected TextView titleTextView;
    protected Activity activity;
    protected StartIntentListener startIntentListener;

    public DynamicView(Activity activity, int id, View containerView, Margin padding) {
        Log.v(this.getLogTAG(), "Constructing");
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        if (containerView == null) {
            throw new IllegalArgumentException("containerView must not be null");
        }
        this.activity = activity;
        this.id = id;
        this.containerView = containerView;
        this.padding = padding;
        // The container's tag is set to the boxed id, so the id can be read back from the view
        // itself.
        containerView.setTag(id);

        applyPadding();
    }

    public DynamicView(Activity activity, int id, View containerView, Margin padding, int titleTextViewId, String title) {
        this(activity, id, containerView, padding);

        Log.v(this.getLogTAG(), "Constructing with title text");
        // The title view is searched for only inside the container; if it is not found,
        // construction throws.
        this.titleTextView = containerView.findViewById(titleTextViewId);
        if (titleTextView == null) {
            throw new IllegalArgumentException("titleTextView must not be null");
        }
        setTitle(title);

        applyPadding();
    }

    @Override
    public String toString() {
        // Example output: "Id 5. Text: Name", or "Id 5. Text: <null>" when there is no title view.
        return String.format(Locale.getDefault(), "Id %d. Text: %s", id, titleTextView == null ? "<null>" : titleTextView.getText().toString());
    }

    public abstract void onRemoved();

    /**
     * Callers check this before calling setError or getError, because here it returns false and
     * both of those throw; a subclass that shows errors overrides all three.
     */
    public boolean setErrorSupported() {
        return false;
    }

    public void setError(String error) {
        throw new UnsupportedOperationException(String.format("Not supported. Call setErrorSupported() for type %s.", this.getClass().getName()));
    }

    public CharSequence getError() {
        throw new UnsupportedOperationException(String.format("Not supported. Call setErrorSupported() for type %s.", this.getClass().getName()));
    }

    /**
     * Here retainValue is only logged, and the container's visibility is changed only when it
     * differs from the requested value.
     */
    public void setVisibility(int visibility, boolean retainValue) {
        Log.v(this.getLogTAG(), String.format("Setting item %d visibility to %d. Retain value %s", id, visibility, retainValue));
        if (containerView != null) {
            if (containerView.getVisibility() != visibility) {
                containerView.setVisibility(visibility);
            }
        } else {
            Log.w(this.getLogTAG(), String.format("Item %d containerView null, can't change visibility", id, visibility));
        }
    }

    /**
     * Null is rejected, so once a listener has been set this field never goes back to null.
     */
    public void setStartIntentListener(StartIntentListener startIntentListener) {
        if (startIntentListener == null) {
            throw new IllegalArgumentException("startIntentListener must not be null");
        }
        this.startIntentListener = startIntentListener;
    }

    /**
     * Returns false so the caller knows this view did not handle the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(this.getLogTAG(), String.format("Unhandled result %d for request %d", requestCode, resultCode));
        return false;
    }

    public View getContainerView() {
        return containerView;
    }

    /**
     * Padding is applied again to the new container; unlike the constructor, this setter accepts
     * null and does not put the id tag on the view.
     */
    public void setContainerView(View containerView) {
        Log.v(this.getLogTAG(), String.format("Setting container view to %s", containerView));
        this.containerView = containerView;
        applyPadding();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        Log.v(this.getLogTAG(), String.format("Setting id to %d", id));
        this.id = id;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void setTitleTextView(TextView titleTextView) {
        Log.v(this.getLogTAG(), String.format("Setting title text view to %s", titleTextView));
        this.titleTextView = titleTextView;
    }

    /**
     * With no title view, the text is dropped with a warning instead of throwing.
     */
    public void setTitle(String titleText) {
        Log.v(this.getLogTAG(), String.format("Setting title text to %s", titleText));
        if (titleTextView == null) {
            Log.w(this.getLogTAG(), "Title text view not initiated");
        } else {
            titleTextView.setText(titleText);
        }
    }

    public void saveInstanceState(Bundle outState) {}

    public void restoreInstanceState(Bundle savedInstanceState){}

    /**
     * In debug builds the tag is built from stack frame 1, which is the method that called
     * getLogTAG, as class, method and line; release builds use the fixed TAG.
     */
    private String getLogTAG() {
        if (BuildConfig.DEBUG) {
            StackTraceElement[] st = new Throwable().fillInStackTrace().getStackTrace();
            return st[1].getClassName() + "." + st[1].getMethodName() + ":" + st[1].getLineNumber();
        } else {
            return TAG;
        }
    }

    /**
     * Does nothing unless both the container and the padding are set; otherwise it converts the dp
     * padding against the container's display metrics.
     */
    private void applyPadding() {
        if (containerView != null && padding != null) {
            Context context = containerView.getContext();
            Margin resolvedMargin = padding.resolveDeviceIndependentPixels(context);
            containerView.setPadding(resolvedMargin.leftMargin, resolvedMargin.topMargin, resolvedMargin.rightMargin, resolvedMargin.bottomMargin);
        }
    }

    /**
     * Immutable four-sided spacing in dp or px, depending on where it came from; negative inputs
     * are clamped to zero.
     */
    public static class Margin {
        private static final int DEFAULT_VERTICAL_MARGIN = 16;
        private static final int DEFAULT_HORIZONTAL_MARGIN = 0;
        private final int topMargin;
        private final int bottomMargin;
        private final int leftMargin;
        private final int rightMargin;

        /**
         * Null gives the defaults of 16 top and bottom and 0 left and right; a value n gives n top
         * and bottom and 0 at the sides.
         */
        public static Margin Create(Integer contentMargin) {
            if (contentMargin == null) {
                return new Margin();
            } else {
                return new Margin(contentMargin, 0);
            }
        }

        public Margin() {
            this(DEFAULT_VERTICAL_MARGIN, DEFAULT_HORIZONTAL_MARGIN);
        }

        public Margin(int verticalMargin, int horizontalMargin) {
            this(verticalMargin, verticalMargin, horizontalMargin, horizontalMargin);
        }

        public Margin(int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
            this.topMargin = topMargin < 0 ? 0 : topMargin;
            this.bottomMargin = bottomMargin < 0 ? 0 : bottomMargin;
            this.leftMargin = leftMargin < 0 ? 0 : leftMargin;
            this.rightMargin = rightMargin < 0 ? 0 : rightMargin;
        }

        /**
         * Returns a new Margin in pixels, or this same unconverted instance when there is no
         * context or resources. Example: 16 dp at density 2.0 becomes 32 px.
         */
        public Margin resolveDeviceIndependentPixels(Context context) {
            if (context == null) {
                return this; //can't do anything with margins
            }
            Resources r = context.getResources();
            if (r == null) {
                return this; //can't do anything without resources
            }

            DisplayMetrics metrics = r.getDisplayMetrics();

            int resolvedTopMargin = dpToPx(metrics, topMargin);
            int resolvedBottomMargin = dpToPx(metrics, bottomMargin);
            int resolvedLeftMargin = dpToPx(metrics, leftMargin);
            int resolvedRightMargin = dpToPx(metrics, rightMargin);

            return new Margin(resolvedTopMargin, resolvedBottomMargin, resolvedLeftMargin, resolvedRightMargin);
        }

        private int dpToPx(DisplayMetrics displayMetrics, int dp) {
            // The dp value is scaled by density and the cast truncates, so 3 dp at density 1.5
            // gives 4.5, stored as 4.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        }
    }
}
