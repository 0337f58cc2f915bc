package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnFocusChangeListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.TextChangedWatcher;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

/**
 * A text field with an optional barcode scan button. It implements ActivityResultListener so the
 * host can hand the scan result back to it.
 */
@SuppressWarnings({"UnusedReturnValue"})
public class Input extends DynamicView implements ActivityResultListener {
    private static final String TAG = Input.class.getSimpleName();

    private EditText editText;
    private ImageButton scanButton;

    /**
     * @return Class name with calling method name and line number
     */
    private String getLogTAG() {
        // The stack trace is built only in debug builds. Index 1 is the caller of this method.
        if (BuildConfig.DEBUG) {
            StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
            return stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName() + ":"
                    + stackTrace[1].getLineNumber();
        }
        return TAG;
    }

    public Input(
            final Activity activity,
            final int id,
            final View containerView,
            Integer verticalMargin,
            int titleTextViewId,
            int editTextId,
            int inputType,
            boolean singleLine,
            int scanButtonId,
            boolean scannable,
            String title,
            String prompt,
            String defaultValue,
            final TextChangedWatcher textChangedWatcher,
            final OnFocusChangeListener onFocusChangeListener) {
        super(activity, id, containerView, DynamicView.Margin.Create(verticalMargin), titleTextViewId, title);

        Log.v(getLogTAG(), "Constructing input dynamic view");

        editText = containerView.findViewById(editTextId);
        scanButton = containerView.findViewById(scanButtonId);

        // Both views must exist even when scanning is off, because a non-scannable input only
        // hides the button.
        if (editText == null) {
            throw new IllegalArgumentException("editText must not be null");
        }
        if (scanButton == null) {
            throw new IllegalArgumentException("scanButton must not be null");
        }

        // The default text is set here, before any watcher is attached below, so it does not reach
        // textChangedWatcher as a change.
        setScanButtonVisibility(scannable);
        setInputType(inputType);
        setSingleLine(singleLine);
        setText(defaultValue);
        setPrompt(prompt);

        // If given, wire-up text changed watcher interface methods
        if (null != textChangedWatcher) {
            // Every callback is forwarded with this view's id so one watcher can serve several
            // inputs.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    textChangedWatcher.beforeTextChanged(id, s, start, count, after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    textChangedWatcher.onTextChanged(id, s, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    textChangedWatcher.afterTextChanged(id, s);
                }
            });
        }

        // If given, wire-up focus changed event handler
        if (null != onFocusChangeListener) {
            // This replaces any focus listener already on the EditText, and forwards the change
            // with this view's id.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onFocusChangeListener.onFocusChange(id, v, hasFocus);
                }
            });
        }

        // Set up click listener for the scan button
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBarcodeScan();
            }
        });
    }

    /**
     * Sets the edit text control input type
     *
     * @param inputType Input type to use
     */
    private void setInputType(int inputType) {
        // setRawInputType changes only the content type the keyboard sees. It does not swap the
        // key listener or transformation the way setInputType does.
        editText.setRawInputType(inputType);
    }

    /**
     * Sets whether the text box should allow multiple lines
     *
     * @param singleLine TRUE for single line, FALSE for multiline input
     */
    private void setSingleLine(boolean singleLine) {
        editText.setSingleLine(singleLine);
    }

    /**
     * Sets the edit text value
     */
    public void setText(String value) {
        editText.setText(value);
    }

    /**
     * Gets the value for the edit text associated with this input control
     *
     * @return The value for the edit text associated with this input control
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Sets the prompt text for the edit text associated with this input control
     */
    public void setPrompt(String prompt) {
        editText.setHint(prompt);
    }

    /**
     * Sets an error to display for the dynamic view
     *
     * @param error The error message to display, or null to clear
     */
    @Override
    public void setError(String error) {
        editText.setError(error);
    }

    @Override
    public CharSequence getError() {
        return editText.getError();
    }

    /**
     * Sets the visibility of the scan button
     *
     * @param visible If TRUE the scan button will be visible, otherwise invisible
     */
    public void setScanButtonVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button also gives up its layout space.
        scanButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRemoved() {
        Log.v(getLogTAG(), "Removing");
        // Clearing the text also fires any attached text watcher with the change.
        editText.setText("");
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue) {
        super.setVisibility(visibility, retainValue);
        if (!retainValue)
            editText.setText("");
    }

    @Override
    public String toString() {
        return String.format("%s. Value: %s", super.toString(), editText.getText().toString());
    }

    // The request code passed in is ignored. IntentIntegrator.REQUEST_CODE is handed on instead,
    // so the result is always parsed as a scan. The method always reports the result as handled,
    // even for a cancelled scan, which leaves the text untouched.
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Attempt to process the result
        Log.v(getLogTAG(), String.format("Handling barcode scan result %d", resultCode));

        if (resultCode == Activity.RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE,
                    resultCode, data);

            if (scanResult != null) {
                String resultString = scanResult.getContents();
                Log.v(getLogTAG(), String.format("Scan result %s (%s)", resultString, scanResult.getFormatName()));
                editText.setText(resultString);
                // An empty result leaves the cursor where setText put it. Otherwise the cursor
                // moves to the end of the scanned text.
                if (resultString.length() > 0)
                    editText.setSelection(editText.length());
            } else {
                Log.e(getLogTAG(), "Scan result null, can't handle");
            }
        }

        return true;
    }

    /**
     * Manually starts a barcode scan via an intent
     */
    private void startBarcodeScan() {
        // This method does not start the scanner itself. The intent goes to startIntentListener
        // with the view's id so the host can launch it and route the result back. Without a listener, a
        // tap on the button only logs a warning.
        Log.v(getLogTAG(), "Creating barcode scan intent");
        if (startIntentListener == null) {
            Log.w(getLogTAG(), "startIntentListener null, unable to issue intent");
            return;
        }

        IntentIntegrator integrator = new IntentIntegrator(activity);

        // Hand the scan intent to the listener to start
        startIntentListener.onIntentCreated(id, integrator.createScanIntent());
    }

    @Override
    public boolean setErrorSupported() {
        return true;
    }

    // Defaults are single-line on, scanning off, and ids of 0 resolved to the R.id title, editText
    // and scanButton views. An inputType of 0 becomes TYPE_CLASS_TEXT, so TYPE_NULL (0) cannot be
    // requested through the builder.
    public static class Builder extends ViewBuilder<Input> {
        private int editText;
        private int titleTextView;
        private int scanButton;
        private String title;
        private String prompt;
        private String defaultValue;
        private TextChangedWatcher textChangedWatcher;
        private OnFocusChangeListener onFocusChangeListener;
        private int inputType;
        private boolean singleLine = true;
        private boolean scannable;

        public Builder(final Activity activity, final int viewId, final View containerView) {
            super(activity, viewId, containerView);
        }

        public Builder setVerticalMargin(Integer verticalMargin) {
            super._setVerticalMargin(verticalMargin);
            return this;
        }

        public Builder setTitleTextView(int titleTextView) {
            this.titleTextView = titleTextView;
            return this;
        }

        public Builder setEditText(int editText) {
            this.editText = editText;
            return this;
        }

        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        /**
         * The parameter is boxed, so passing null throws NullPointerException when it is unboxed
         * into the field.
         */
        public Builder setSingleLine(Boolean singleLine) {
            this.singleLine = singleLine;
            return this;
        }

        public Builder setScanButton(int scanButton) {
            this.scanButton = scanButton;
            return this;
        }

        public Builder setScannable(boolean scannable) {
            this.scannable = scannable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPrompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder setTextChangedWatcher(TextChangedWatcher textChangedWatcher) {
            this.textChangedWatcher = textChangedWatcher;
            return this;
        }

        public Builder setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
            this.onFocusChangeListener = onFocusChangeListener;
            return this;
        }

        @Override
        public Input create() {
            // Use defaults if required
            if (titleTextView == 0)
                titleTextView = R.id.title;
            if (editText == 0)
                editText = R.id.editText;
            if (inputType == 0)
                inputType = InputType.TYPE_CLASS_TEXT;
            if (scanButton == 0)
                scanButton = R.id.scanButton;

            // Create object
            return new Input(
                    this.activity,
                    this.id,
                    this.containerView,
                    this.verticalMargin,
                    this.titleTextView,
                    this.editText,
                    this.inputType,
                    this.singleLine,
                    this.scanButton,
                    this.scannable,
                    this.title,
                    this.prompt,
                    this.defaultValue,
                    this.textChangedWatcher,
                    this.onFocusChangeListener);
        }
    }
}
