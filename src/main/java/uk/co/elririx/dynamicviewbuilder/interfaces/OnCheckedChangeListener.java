/*
 * Callback that receives an item id, its view and the new checked state.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.view.View;

public interface OnCheckedChangeListener {
    void onCheckedChanged(int id, View view, boolean newValue);
}
