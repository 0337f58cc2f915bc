/*
 * Stand-in for com.ixrerix.widget.MultiSpinner, an outside multi-select spinner widget that no
 * package registry serves. Written from its one caller, MultipleChoiceDropDown, with only the
 * members that it uses: a text view that opens a multiple-choice dialog over a ListAdapter's items
 * and shows the chosen ones, comma-joined.
 */
package com.ixrerix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;

public class MultiSpinner extends TextView {

    public enum AllSelectedDisplayMode {
        UseAllText,
        DisplayAllItems
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private static final String ALL_TEXT = "All";

    private ListAdapter adapter;
    private boolean[] selected;
    private MultiSpinnerListener listener;
    private String defaultText = "";
    private AllSelectedDisplayMode allSelectedDisplayMode = AllSelectedDisplayMode.UseAllText;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
        refreshText();
    }

    public void setAllSelectedDisplayMode(AllSelectedDisplayMode allSelectedDisplayMode) {
        this.allSelectedDisplayMode = allSelectedDisplayMode;
        refreshText();
    }

    /**
     * Every item starts selected when selectAll is true, none otherwise. The listener is told of
     * each choice the user makes in the dialog.
     */
    public void setAdapter(ListAdapter adapter, boolean selectAll, MultiSpinnerListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        selected = new boolean[adapter.getCount()];
        Arrays.fill(selected, selectAll);
        refreshText();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * One flag per adapter position.
     */
    public boolean[] getSelected() {
        return selected;
    }

    /**
     * Replaces the selection and shows it; the listener is not called.
     */
    public void setSelected(boolean[] selected) {
        this.selected = selected;
        refreshText();
    }

    /**
     * A click opens the choice dialog. Closing it, by OK or otherwise, keeps the choices, shows
     * them and tells the listener.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (adapter == null) {
            return true;
        }

        CharSequence[] labels = new CharSequence[adapter.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(adapter.getItem(i));
        }

        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(labels, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refreshText();
                        if (listener != null) {
                            listener.onItemsSelected(selected);
                        }
                    }
                })
                .show();
        return true;
    }

    private void refreshText() {
        if (adapter == null || selected == null) {
            setText(defaultText);
            return;
        }

        StringBuilder text = new StringBuilder();
        boolean allSelected = true;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(adapter.getItem(i));
            } else {
                allSelected = false;
            }
        }

        if (text.length() == 0) {
            setText(defaultText);
        } else if (allSelected && allSelectedDisplayMode == AllSelectedDisplayMode.UseAllText) {
            setText(ALL_TEXT);
        } else {
            setText(text);
        }
    }
}
