/*
 * Wraps a signature pad, its title, a clear button and an error text as one form element, with all
 * four views looked up by id inside a container view. The constructor checks that each view exists
 * and wires the clear button. When a listener is given, it also forwards the pad's start, signed
 * and clear events to that listener, tagged with the element id. Signed events are reported only
 * after a short quiet period. The nested Builder collects the resource ids, falls back to library
 * defaults for any left at zero, and passes everything to the constructor.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSignedListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

public class Signature extends DynamicView implements ActivityResultListener
{
    private static final String TAG = Signature.class.getSimpleName();
    /**
     * In debug builds the tag names the caller. Frame 0 of a fresh stack trace is getLogTAG
     * itself, so frame 1 is the method that asked for the tag, which gives class.method:line.
     * Release builds skip the stack walk and use the plain class name.
     */
    private String getLogTAG()
    {
        if (BuildConfig.DEBUG)
        {
            final StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();
            return ste[1].getClassName() + "." + ste[1].getMethodName() + ":" + ste[1].getLineNumber();
        }
        else
        {
            return TAG;
        }
    }

    /**
     * The pad is shared by the clear button, the listener bridge and the getters. It is set once
     * in the constructor and is checked non-null there.
     */
    private CPSignaturePad signature;

    protected TextView errorTextView;
    protected Button clearButton;

    /**
     * Holds the pending countdown from the latest onSigned call. Each call replaces it, so at most
     * one countdown is live.
     */
    private CountDownTimer onSignedWaitTimer;

    public Signature(Activity activity, int id, View containerView, Integer verticalMargin, int titleTextviewId, int signatureViewId, int clearButtonId, int errorTextViewId, String title, Bitmap defaultSignatureBitmap, String defaultSignatureSvg, OnSignedListener onSignedListener)
    {
        super(activity, id, containerView, Margin.Create(verticalMargin), titleTextviewId, title);

        Log.v(getLogTAG(), "Constructing input dynamic view");

        // The views are searched inside containerView, so the ids only need to be unique within
        // that container.
        signature = containerView.findViewById(signatureViewId);
        titleTextView = containerView.findViewById(titleTextviewId);
        clearButton = containerView.findViewById(clearButtonId);
        errorTextView = containerView.findViewById(errorTextViewId);

        if (signature == null) throw new IllegalArgumentException("signature must not be null");
        if (titleTextView == null) throw new IllegalArgumentException("titleTextView must not be null");
        if (clearButton == null) throw new IllegalArgumentException("clearButton must not be null");
        if (errorTextView == null) throw new IllegalArgumentException("errorTextView must not be null");
        // A non-empty SVG without a bitmap is refused because setSignature below takes both
        // together. A bitmap with no SVG, or with an empty SVG, is accepted.
        if (defaultSignatureSvg != null && !TextUtils.isEmpty(defaultSignatureSvg) && defaultSignatureBitmap == null)
        {
            throw new IllegalArgumentException("when supplying an SVG you need to provide a bitmap of the signature too (from signature.getSignatureBitmap())");
        }

        // The error view is made focusable, including by touch, because TextView shows the
        // setError message in a popup only while the view has focus.
        errorTextView.setClickable(true);
        errorTextView.setFocusable(true);
        errorTextView.setFocusableInTouchMode(true);

        // The clear button is wired whether or not a listener was supplied.
        clearButton.setOnClickListener(btn -> signature.clear());

        // Without a listener no pad listener is installed, so the countdown in onSigned is never
        // created.
        if (onSignedListener != null)
        {
            signature.setOnSignedListener(new SignaturePad.OnSignedListener()
            {
                @Override
                public void onStartSigning()
                {
                    onSignedListener.onStartSigning(id, signature);
                    // Starting a new stroke removes any validation error shown on this element.
                    setError(null);
                }

                @Override
                public void onSigned()
                {
                    // Each finished stroke cancels the earlier countdown. If two strokes end 300
                    // ms apart, the first timer never fires and the listener is called once, 500
                    // ms after the second stroke.
                    if (onSignedWaitTimer != null)
                    {
                        onSignedWaitTimer.cancel();
                    }

                    // Report the signature only once strokes have paused for a moment
                    onSignedWaitTimer = new CountDownTimer(500, 500)
                    {
                        // The tick interval equals the total length, so ticks carry no work and
                        // everything happens in onFinish.
                        @Override
                        public void onTick(long millisUntilFinished)
                        {

                        }

                        @Override
                        public void onFinish()
                        {
                            // The SVG and bitmap are read when the timer ends, so they include
                            // every stroke drawn during the wait.
                            onSignedListener.onSigned(id, signature, signature.getSignatureSvg(), signature.getSignatureBitmap());
                        }
                    }.start();
                }

                @Override
                public void onClear()
                {
                    // Clearing is forwarded at once, with no countdown.
                    onSignedListener.onClear(id, signature);
                }
            });
        }

        if (defaultSignatureBitmap != null)
        {
            // The default is drawn only when a bitmap is given; the SVG may be null or empty here.
            signature.setSignature(defaultSignatureBitmap, defaultSignatureSvg);
        }
    }

    @Override
    public void setError(String error)
    {
        // Errors are shown on the separate errorTextView, not on the pad; passing null clears the
        // error, as onStartSigning does.
        errorTextView.setError(error);
    }

    @Override
    public CharSequence getError()
    {
        return errorTextView.getError();
    }

    @Override
    public void onRemoved()
    {
        Log.v(getLogTAG(), "Removing");
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue)
    {
        super.setVisibility(visibility, retainValue);

        // Hiding the element without retainValue wipes the drawn strokes, while with retainValue
        // they are kept.
        if (!retainValue)
        {
            signature.clear();
        }
    }

    @Override
    public String toString()
    {
        // Signed is true as soon as the pad holds any stroke.
        return String.format("%s. Signed: %s", super.toString(), !signature.isEmpty());
    }

    public boolean isSigned()
    {
        return !signature.isEmpty();
    }

    public String getSignatureSvg()
    {
        return signature.getSignatureSvg();
    }
    public Bitmap getSignatureBitmap()
    {
        return signature.getSignatureBitmap();
    }

    @Override
    public boolean setErrorSupported()
    {
        return true;
    }

    /**
     * Every id field starts at 0, which create treats as unset.
     */
    public static class Builder extends ViewBuilder<Signature>
    {
        private String title;
        private int titleTextView;
        private int signatureView;
        private int clearButton;
        private int errorTextView;
        private Bitmap defaultBitmap;
        private String defaultSvg;
        private OnSignedListener onSignedListener;

        public Builder(Activity activity, int viewId, View container)
        {
            super(activity, viewId, container);
        }

        /**
         * A null or negative margin is ignored by _setVerticalMargin.
         */
        public Builder setVerticalMargin(Integer verticalMargin)
        {
            super._setVerticalMargin(verticalMargin);
            return this;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }
        public Builder setTitleTextView(int titleTextView)
        {
            this.titleTextView = titleTextView;
            return this;
        }
        public Builder setSignatureView(int signatureView)
        {
            this.signatureView = signatureView;
            return this;
        }
        public Builder setClearButton(int clearButton)
        {
            this.clearButton = clearButton;
            return this;
        }
        public Builder setErrorTextView(int errorTextView)
        {
            this.errorTextView = errorTextView;
            return this;
        }

        /**
         * The pair must meet the constructor's rule: a non-empty SVG with a null bitmap makes
         * create throw.
         */
        public Builder setDefaultValue(Bitmap defaultBitmap, String defaultSvg)
        {
            this.defaultBitmap = defaultBitmap;
            this.defaultSvg = defaultSvg;
            return this;
        }

        public Builder setOnSignedListener(OnSignedListener onSignedListener)
        {
            this.onSignedListener = onSignedListener;
            return this;
        }

        @Override
        public Signature create()
        {
            // Zero means unset, so each unset id takes the library's default; for example, an
            // unset clearButton becomes R.id.clear.
            if (titleTextView == 0) titleTextView = R.id.title;
            if (signatureView == 0) signatureView = R.id.signature;
            if (clearButton == 0) clearButton = R.id.clear;
            if (errorTextView == 0) errorTextView = R.id.error;

            return new Signature
            (
                activity,
                id,
                containerView,
                verticalMargin,
                titleTextView,
                signatureView,
                clearButton,
                errorTextView,
                title,
                defaultBitmap,
                defaultSvg,
                onSignedListener
            );
        }
    }
}
