/*
 * Copies the three text-change callbacks and adds an item id to each. Every method has an empty
 * body, so a subclass overrides only the ones it uses.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.text.Editable;

public abstract class TextChangedWatcher {
    public void beforeTextChanged(int id, CharSequence s, int start, int count,
                                  int after) {

    }

    public void onTextChanged(int id, CharSequence s, int start, int before,
                              int count) {

    }

    public void afterTextChanged(int id, Editable s) {
    }
}
