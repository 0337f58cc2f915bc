package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

/**
 * A single-choice dropdown backed by a SimpleSpinnerAdapter. Any selection change clears the shown
 * error before it is passed on to the optional listener.
 */
@SuppressWarnings({"UnusedReturnValue"})
public class DropDown extends DynamicView {
    private static final String TAG = DropDown.class.getSimpleName();

    private Spinner spinner;
    private TextView spinnerErrorTextView;

    /**
     * @return Class name with calling method name and line number
     */
    private String getLogTAG() {
        // Only debug builds pay for building a stack trace on each log call. Release builds log
        // under the plain class name.
        if (BuildConfig.DEBUG) {
            // Index 0 is getLogTAG itself, so index 1 is the method that asked for the tag.
            StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
            return stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName() + ":"
                    + stackTrace[1].getLineNumber();
        }
        return TAG;
    }

    public DropDown(
            final Activity activity,
            final int id,
            final View containerView,
            Integer verticalMargin,
            int titleTextViewId,
            int spinnerId,
            String title,
            SimpleSpinnerAdapter spinnerAdapter,
            Object defaultItem,
            OnSpinnerItemSelectedListener spinnerItemSelectedListener) {
        super(activity, id, containerView, DynamicView.Margin.Create(verticalMargin), titleTextViewId, title);

        Log.d(getLogTAG(), "Constructing dropdown dynamic view");

        // The adapter is needed below for setAdapter, getCount and the default lookup, so a null
        // one is rejected early.
        if (spinnerAdapter == null)
            throw new IllegalArgumentException("spinnerAdapter must not be null");

        // Initialise components
        spinner = containerView.findViewById(spinnerId);

        if (spinner == null)
            throw new IllegalArgumentException("spinner must not be null");

        // Register spinner list
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // Clearing happens whether or not a listener was given, so picking any item
                // removes a stale error.
                DropDown.this.setError(null);
                if (null != spinnerItemSelectedListener)
                    spinnerItemSelectedListener.onItemSelected(id, parent, view, position, rowId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                DropDown.this.setError(null);
                if (null != spinnerItemSelectedListener)
                    spinnerItemSelectedListener.onNothingSelected(id, parent);
            }
        });

        // Assign spinner list
        spinner.setAdapter(spinnerAdapter);

        // Set default data
        int itemCount = spinnerAdapter.getCount();
        // The hint is looked up at getCount() when the adapter has one, and at the last counted
        // item otherwise. For a count of 5 that is position 5 with a hint and position 4 without.
        int hintItemIndex = spinnerAdapter.lastItemIsHintItem() ? 0 : -1;
        Object hintItem = spinnerAdapter.getDataItem(Object.class, itemCount + hintItemIndex,
                SimpleSpinnerAdapter.mIdKeyDefault);

        // This is a reference comparison with the hint item, not equals(). A null default, or the
        // hint itself, selects the hint when there is one. Otherwise the spinner keeps its initial
        // selection.
        if (defaultItem == null || (spinnerAdapter.lastItemIsHintItem() && defaultItem == hintItem)) {
            if (spinnerAdapter.lastItemIsHintItem())
                spinner.setSelection(spinnerAdapter.getCount());
        } else {
            // getPosition returns null for an item the adapter does not hold. That case only logs
            // a warning and leaves the selection as it was.
            if (spinnerAdapter.getPosition(defaultItem) != null) {
                spinner.setSelection(spinnerAdapter.getPosition(defaultItem));
                spinnerAdapter.notifyDataSetChanged();
            } else {
                Log.w(getLogTAG(), String.format("Default item %s not found in adapter", defaultItem));
            }
        }
    }

    /**
     * Gets the position of the currently selected item
     *
     * @return Position of the currently selected item
     */
    public int getSelectedItem() {
        // Returns a position, not a data item. Spinner reports -1 (INVALID_POSITION) when nothing
        // is selected.
        return spinner.getSelectedItemPosition();
    }

    /**
     * Sets the currently selected item to the item in the list at position
     *
     * @param position Position of item to select in spinner list
     */
    public void setSelectedItem(int position) {
        spinner.setSelection(position);
    }


    /**
     * Sets an error to display for the dynamic view
     *
     * @param error The error message to display, or null to clear
     */
    @Override
    public void setError(String error) {
        // The error is drawn on the selected row's TextView, which exists only after layout and
        // is replaced by each new selection, so it is looked up on every call. Until that view
        // exists, this does nothing.
        if (initSpinnerErrorTextView()) {
            spinnerErrorTextView.setError(error);
        }
    }

    @Override
    public CharSequence getError() {
        if (initSpinnerErrorTextView()) {
            return spinnerErrorTextView.getError();
        }
        return null;
    }

    @Override
    public void onRemoved() {
        Log.v(getLogTAG(), "Removing");
        spinner.setSelected(false);
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue) {
        super.setVisibility(visibility, retainValue);
        if (!retainValue)
            spinner.setSelected(false);
    }

    @Override
    public String toString() {
        // getSelectedItem comes from the adapter and can be null, which prints as "null".
        return String.format("%s. Selected: %s", super.toString(), spinner.getSelectedItem());
    }

    /**
     * Sets up the spinner text box error
     *
     * @return TRUE if error text box has been set up, FALSE otherwise
     */
    private Boolean initSpinnerErrorTextView() {
        // Get spinner selected item view
        spinnerErrorTextView = (TextView) spinner.getSelectedView();

        // getSelectedView is null until the spinner has been laid out. Returning false lets
        // setError and getError skip quietly instead of throwing.
        if (spinnerErrorTextView == null) {
            Log.e(getLogTAG(), "Unable to find text box; has view been rendered?");
            return false;
        }

        // Make the text box focusable and clickable so the error can be shown
        spinnerErrorTextView.setFocusable(true);
        spinnerErrorTextView.setFocusableInTouchMode(true);
        spinnerErrorTextView.setClickable(true);

        return true;
    }

    @Override
    public boolean setErrorSupported() {
        return true;
    }

    // Id fields left at 0 fall back to R.id.title and R.id.spinner in create(). An unset adapter
    // is passed through and rejected by the constructor.
    public static class Builder extends ViewBuilder<DropDown> {
        private int spinner;
        private int titleTextView;
        private String title;
        private SimpleSpinnerAdapter spinnerAdapter;
        private Object defaultItem;
        private OnSpinnerItemSelectedListener spinnerItemSelectedListener;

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

        public Builder setSpinner(int spinner) {
            this.spinner = spinner;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSpinnerAdapter(SimpleSpinnerAdapter spinnerAdapter) {
            this.spinnerAdapter = spinnerAdapter;
            return this;
        }

        public Builder setDefaultItem(Object defaultItem) {
            this.defaultItem = defaultItem;
            return this;
        }

        public Builder setSpinnerItemSelectedListener(OnSpinnerItemSelectedListener spinnerItemSelectedListener) {
            this.spinnerItemSelectedListener = spinnerItemSelectedListener;
            return this;
        }

        @Override
        public DropDown create() {
            // Use defaults if required
            if (titleTextView == 0)
                titleTextView = R.id.title;
            if (spinner == 0)
                spinner = R.id.spinner;

            // Create object
            return new DropDown(
                    this.activity,
                    this.id,
                    this.containerView,
                    this.verticalMargin,
                    this.titleTextView,
                    this.spinner,
                    this.title,
                    this.spinnerAdapter,
                    this.defaultItem,
                    this.spinnerItemSelectedListener);
        }
    }
}
