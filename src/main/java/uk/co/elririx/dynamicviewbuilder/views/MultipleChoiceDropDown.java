/*
 * Wraps a multi-select spinner, found in the container view, as a dynamic view whose selection is
 * a boolean array with one slot per adapter row. The builder fills in default view ids and calls
 * the constructor, which checks the adapter, configures the spinner, attaches a callback and
 * applies any default items. setSelectedItems maps item values to rows through the adapter's
 * getPosition, while getSelectedItems reports row indices. Programmatic changes (setting items,
 * clearing on removal, or hiding without retaining the value) go to the spinner and are then
 * reported to the stored listener with the view's id, as user selections are.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixrerix.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.List;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.dynamicviewbuilder.interfaces.OnSpinnerItemSelectedListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

@SuppressWarnings({"UnusedReturnValue"})
public class MultipleChoiceDropDown extends DynamicView {
    private static final String TAG = MultipleChoiceDropDown.class.getSimpleName();

    private MultiSpinner spinner;
    private OnSpinnerItemSelectedListener itemSelectedListener;

    /**
     * @return Class name with calling method name and line number
     */
    private String getLogTAG() {
        // In debug builds the tag comes from stackTrace[1], the frame of the method that called
        // getLogTAG, so it names that method and its line; release builds use the plain class
        // name.
        if (BuildConfig.DEBUG) {
            StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
            return stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName() + ":"
                    + stackTrace[1].getLineNumber();
        }
        return TAG;
    }

    public MultipleChoiceDropDown(
            final Activity activity,
            final int id,
            final View containerView,
            Integer verticalMargin,
            int titleTextViewId,
            int spinnerId,
            String title,
            SimpleSpinnerAdapter spinnerAdapter,
            List<Integer> defaultItems,
            OnSpinnerItemSelectedListener itemSelectedListener) {
        super(activity, id, containerView, DynamicView.Margin.Create(verticalMargin), titleTextViewId, title);

        Log.d(getLogTAG(), "Constructing dropdown dynamic view");

        if (spinnerAdapter == null)
            throw new IllegalArgumentException("spinnerAdapter must not be null");

        // Find and configure the spinner control
        spinner = containerView.findViewById(spinnerId);
        spinner.setDefaultText("–");
        spinner.setAllSelectedDisplayMode(MultiSpinner.AllSelectedDisplayMode.DisplayAllItems);
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);
        spinner.setClickable(true);
        // Kept in a field because setSelectedItems and clearSpinner report programmatic changes
        // through it; it may be null, and each call site checks for that.
        this.itemSelectedListener = itemSelectedListener;

        if (spinner == null)
            throw new IllegalArgumentException("spinner must not be null");

        // User selections are forwarded with this view's id; with a null listener the callback
        // does nothing.
        spinner.setAdapter(spinnerAdapter, false, new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] selected) {
                if (null != itemSelectedListener)
                    itemSelectedListener.onItemSelected(id, selected);
            }
        });

        // Set default data

        if (defaultItems != null) {
            // Defaults are applied after the adapter is attached because setSelectedItems sizes
            // its array from the spinner's adapter; this also calls the listener once during
            // construction. With null defaults the spinner keeps whatever selection setAdapter
            // left and the listener is not called.
            setSelectedItems(defaultItems);
        }
    }

    /**
     * Gets the currently selected values, or an empty list if none is selected
     *
     * @return Currently selected values, or an empty list if none is selected
     */
    public List<Integer> getSelectedItems() {
        // Returns row indices, not item values: a selection array of {false, true, true} gives [1,
        // 2], and an empty list means no row is selected.
        List<Integer> selectedValues = new ArrayList<>();
        // Convert boolean array to list of selected positions
        boolean[] selected = spinner.getSelected();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                selectedValues.add(i);
            }
        }
        return selectedValues;
    }

    /**
     * Sets the currently selected items from the given list in the dropdown list
     *
     * @param itemValues Values of the items to select from the adapter
     */
    public void setSelectedItems(List<Integer> itemValues) {
        Log.v(getLogTAG(), String.format("Setting selected items to %s",
                itemValues == null ? "<null>" : TextUtils.join(",", itemValues)));
        SimpleSpinnerAdapter adapter = getAdapter();
        // A fresh array sized to the adapter replaces the whole previous selection rather than
        // adding to it, so a null or empty list clears every row. For example, with 4 rows and
        // getPosition(7) returning 2, the list [7] yields {false, false, true, false}.
        boolean[] selected = new boolean[adapter.getCount()];
        if (itemValues != null) {
            for (int i = 0; i < itemValues.size(); i++) {
                int itemValue = itemValues.get(i);

                Integer pos = adapter.getPosition(itemValue);
                // Values the adapter cannot place are logged and skipped; a repeated value just
                // sets the same slot again.
                if (pos != null) {
                    selected[pos] = true;
                } else {
                    Log.w(getLogTAG(), String.format("Default item %s not found in adapter", itemValue));
                }
            }
        }
        // The same array is given to the spinner and then to the listener.
        spinner.setSelected(selected);

        // Notify the listener of the new selection manually
        if (null != itemSelectedListener)
            itemSelectedListener.onItemSelected(id, selected);
    }

    /**
     * Sets an error to display for the dynamic view
     *
     * @param error The error message to display, or null to clear
     */
    @Override
    public void setError(String error) {
        spinner.setError(error);
    }

    @Override
    public CharSequence getError() {
        return spinner.getError();
    }

    @Override
    public void onRemoved() {
        Log.v(getLogTAG(), "Removing");
        // Removal clears every row and notifies the listener with an all-false array.
        clearSpinner();
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue) {
        super.setVisibility(visibility, retainValue);
        // Hiding with retainValue false discards the selection the same way removal does; with
        // true the selection survives the visibility change.
        if (!retainValue) {
            clearSpinner();
        }
    }

    @Override
    public String toString() {
        // Build up list of selected items
        boolean[] selected = spinner.getSelected();
        // Boxing is needed because TextUtils.join takes an Iterable or an Object array, not
        // boolean[]. The boxed array is sized from the adapter, so any slot beyond the spinner's
        // array stays null and prints as null; {true, false} prints as true,false.
        Boolean[] selectedBoxed = new Boolean[spinner.getAdapter().getCount()];
        for (int i = 0; i < selected.length; i++) {
            selectedBoxed[i] = selected[i];
        }
        String selectedStr = TextUtils.join(",", selectedBoxed);

        // Format result
        return String.format("%s. Selected: %s", super.toString(), selectedStr);
    }

    /**
     * Clears the spinner value, resets it to empty, and notifies the listener
     */
    private void clearSpinner() {
        Log.v(getLogTAG(), String.format("Clearing spinner %d value", id));
        // A new boolean array starts all false, giving one cleared slot per adapter row.
        boolean[] selected = new boolean[spinner.getAdapter().getCount()];
        spinner.setSelected(selected);
        if (null != itemSelectedListener)
            itemSelectedListener.onItemSelected(id, selected);
    }

    /**
     * Gets this dynamic view's spinner adapter
     */
    private SimpleSpinnerAdapter getAdapter() {
        // The cast holds because the constructor is the only place in this class that installs an
        // adapter, and it is a SimpleSpinnerAdapter.
        return (SimpleSpinnerAdapter) spinner.getAdapter();
    }

    @Override
    public boolean setErrorSupported() {
        return true;
    }

    // Collects constructor arguments through chained setters; each setter only stores its value
    // and returns the builder, so call order does not matter and the last call wins.
    public static class Builder extends ViewBuilder<MultipleChoiceDropDown> {
        private int spinner;
        private int titleTextView;
        private String title;
        private SimpleSpinnerAdapter spinnerAdapter;
        /**
         * Item values, later mapped to rows by setSelectedItems; null makes the constructor skip
         * its default step.
         */
        private List<Integer> defaultItems;
        private OnSpinnerItemSelectedListener itemSelectedListener;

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

        public Builder setDefaultItems(List<Integer> defaultItems) {
            this.defaultItems = defaultItems;
            return this;
        }

        public Builder setItemSelectedListener(OnSpinnerItemSelectedListener itemSelectedListener) {
            this.itemSelectedListener = itemSelectedListener;
            return this;
        }

        /**
         * Unset view ids, left at 0, resolve to R.id.title and R.id.multispinner, so 0 itself
         * cannot be requested. The adapter is not checked here; a missing one surfaces as the
         * constructor's IllegalArgumentException.
         */
        @Override
        public MultipleChoiceDropDown create() {
            // Use defaults if required
            if (titleTextView == 0)
                titleTextView = R.id.title;
            if (spinner == 0)
                spinner = R.id.multispinner;

            // Create object
            return new MultipleChoiceDropDown(
                    this.activity,
                    this.id,
                    this.containerView,
                    this.verticalMargin,
                    this.titleTextView,
                    this.spinner,
                    this.title,
                    this.spinnerAdapter,
                    this.defaultItems,
                    this.itemSelectedListener);
        }
    }
}
