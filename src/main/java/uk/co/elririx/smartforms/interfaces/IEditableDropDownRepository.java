/*
 * Declares storage for drop-down items tied to one form and question: listing them, fetching one
 * by id, saving a new item from its name, and deleting an item after checking that it may be
 * deleted.
 */
package uk.co.elririx.smartforms.interfaces;

import java.util.List;

import uk.co.elririx.smartforms.model.DropDownItem;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;

public interface IEditableDropDownRepository {
    List<DropDownItem> getEditableDropDownItems(SmartForm smartForm, SmartFormQuestion question);
    DropDownItem getItem(SmartForm smartForm, SmartFormQuestion question, long itemId);
    DropDownItem saveItem(SmartForm smartForm, SmartFormQuestion question, String itemName);
    boolean canDeleteItem(DropDownItem item);
    void deleteItem(DropDownItem item);
}
