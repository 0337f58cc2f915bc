package uk.co.elririx.dynamicviewbuilder.interfaces;

import android.view.View;

/**
 * Mirrors the view focus callback and adds the id of the item.
 */
public interface OnFocusChangeListener {

    /**
     * Called when the focus state of a view has changed.
     *
     * @param v        The view whose state has changed.
     * @param hasFocus The new focus state of v.
     */
    void onFocusChange(int id, View v, boolean hasFocus);
}
