/*
 * Abstract class whose callbacks are all empty, so a subclass overrides only the ones it needs.
 * One overload passes a boolean array instead of a position.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnSpinnerItemSelectedListener {
    public void onItemSelected(int id, AdapterView<?> parent, View view, int position, long rowId) {

    }

    public void onNothingSelected(int id, AdapterView<?> parent) {

    }

    public void onItemSelected(int id, boolean[] selectedValues) {

    }
}
