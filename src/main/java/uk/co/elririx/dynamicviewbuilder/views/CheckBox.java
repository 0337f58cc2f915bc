/*
 * Wraps a layout's checkbox and title view as a dynamic form field with a default state, an error
 * slot and an optional change callback tagged with the field id. The nested Builder collects
 * resource ids and settings. It fills in default ids for any left at zero, then constructs the
 * field, which finds its views inside the given container.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnCheckedChangeListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

public class CheckBox extends DynamicView implements ActivityResultListener {
    private static final String TAG = CheckBox.class.getSimpleName();

    /**
     * Index 0 of the trace is this method, so index 1 is its caller. Release builds skip the stack
     * walk and use the class name.
     */
    private String getLogTAG() {
        if (BuildConfig.DEBUG) {
            // Debug builds tag with the calling class, method and line
            StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
            return stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName() + ":" + stackTrace[1].getLineNumber();
        }
        return TAG;
    }

    /**
     * The wrapped platform checkbox found in containerView; every state, error and text call goes
     * through it.
     */
    private android.widget.CheckBox checkBox;

    public CheckBox(Activity activity, int id, View containerView, Integer verticalMargin, int titleTextViewResourceId, int checkBoxResourceId, String title, boolean defaultValue, OnCheckedChangeListener onCheckChangeListener) {
        super(activity, id, containerView, Margin.Create(verticalMargin), titleTextViewResourceId, title);
        Log.v(getLogTAG(), "Constructing input dynamic view");

        // Both views are looked up inside containerView, so the resource ids must name views in
        // that container; a missing one throws IllegalArgumentException.
        this.checkBox = containerView.findViewById(checkBoxResourceId);
        this.titleTextView = containerView.findViewById(titleTextViewResourceId);

        if(this.checkBox == null)
            throw new IllegalArgumentException("checkBox must not be null");
        if(this.titleTextView == null)
            throw new IllegalArgumentException("titleTextView must not be null");

        checkBox.setClickable(true);
        checkBox.setFocusable(true);
        checkBox.setFocusableInTouchMode(true);

        // The default is applied before the change listener is attached, so setting it never
        // triggers the callback.
        setChecked(defaultValue);

        if(onCheckChangeListener != null)
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                setError(null);
                onCheckChangeListener.onCheckedChanged(id, compoundButton, isChecked);
            });
    }

    /**
     * value is unboxed, so it must not be null.
     */
    public void setChecked(Boolean value){
        checkBox.setChecked(value);
    }

    public void setError(String error){
        checkBox.setError(error);
    }

    public CharSequence getError(){
        return checkBox.getError();
    }

    @Override
    public void onRemoved() {
        Log.v(getLogTAG(), "Removing");
        // Unchecking a checked box fires the change listener, if one was set, which also clears
        // the error.
        checkBox.setChecked(false);
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue) {
        super.setVisibility(visibility, retainValue);

        // Unless the value is retained, the box's label is blanked.
        if(!retainValue)
            checkBox.setText("");
    }

    public String toString(){
        // Appends the current checked state to the base description.
        return String.format("%s. Checked: %s",super.toString(), checkBox.isChecked());
    }

    @Override
    public boolean setErrorSupported() {
        return true;
    }

    /**
     * Resource ids left at 0 fall back to R.id.title and R.id.checkBox in create(); the default
     * value is false unless set.
     */
    public static class Builder extends ViewBuilder<CheckBox> {
        private String title;
        private int titleTextView;
        private int checkBox;
        private boolean defaultValue;
        private OnCheckedChangeListener onCheckChangeListener;

        public Builder(Activity activity, int id, View containerView){
            super(activity, id, containerView);
        }

        public Builder setVerticalMargin(Integer verticalMarginPixels){
            super._setVerticalMargin(verticalMarginPixels);
            return this;
        }

        public Builder setTitle(String value){
            this.title = value;
            return this;
        }

        public Builder setDefaultValue(boolean value){
            this.defaultValue = value;
            return this;
        }

        public Builder setTitleTextView(int titleTextViewResourceId){
            this.titleTextView = titleTextViewResourceId;
            return this;
        }

        public Builder setCheckBox(int checkBox){
            this.checkBox = checkBox;
            return this;
        }

        public Builder setOnCheckChangeListener(OnCheckedChangeListener listener){
            this.onCheckChangeListener = listener;
            return this;
        }

        @Override
        public CheckBox create() {
            // 0 is treated as unset, since it is not a valid resource id.
            if(titleTextView == 0)
                titleTextView = R.id.title;

            if(checkBox == 0)
                checkBox = R.id.checkBox;

            return new CheckBox(activity, id, containerView, verticalMargin, titleTextView, checkBox, title, defaultValue, onCheckChangeListener);
        }
    }
}
