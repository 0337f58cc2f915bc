/*
 * Callback that receives an item id and the Date chosen for it.
 */
package uk.co.elririx.dynamicviewbuilder.interfaces;

import java.util.Date;

public interface DateTimePickerValueSelectedListener {
    void onValueSelected(int itemId, Date value);
}
