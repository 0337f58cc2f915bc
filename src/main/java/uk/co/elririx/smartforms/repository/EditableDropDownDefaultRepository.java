package uk.co.elririx.smartforms.repository;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.elririx.smartforms.interfaces.IEditableDropDownRepository;
import uk.co.elririx.smartforms.interfaces.ISmartFormKeyValueStore;
import uk.co.elririx.smartforms.model.DropDownItem;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormQuestionOption;

/**
 * Merges a question's fixed options with titles the user adds at run time. The added titles are
 * kept as one JSON array in the key-value store, shared by every form and question.
 */
public class EditableDropDownDefaultRepository implements IEditableDropDownRepository {

    public static final String EDITABLE_DROP_DOWN_LIST_KEY = "editabledropdowndefaultrespository.dropdownlist";

    private final ISmartFormKeyValueStore store;
    /**
     * Activity.getPreferences gives a preferences file private to this activity class, so items
     * saved through one activity are not seen from another.
     */
    public EditableDropDownDefaultRepository(Activity activity) {
        this(new SmartFormDefaultKeyValueStore(activity.getPreferences(Context.MODE_PRIVATE)));
    }

    public EditableDropDownDefaultRepository(ISmartFormKeyValueStore store) {
        this.store = store;
    }

    /**
     * Filled by getEditableDropDownItems and kept until it is asked for another form or question,
     * whose references itemsRef holds. saveItem and deleteItem change it in place.
     */
    private List<DropDownItem> items = null;
    private String itemsRef = null;


    /**
     * Get all drop down items, both defined in the question, and those created at run time by
     * the user
     */
    @Override
    public List<DropDownItem> getEditableDropDownItems(SmartForm smartForm, SmartFormQuestion question) {

        // Once cached, this list is returned as is while the same form and question are passed.
        if (this.items != null && (smartForm.Reference + question.Reference).equals(itemsRef)) {
            return items;
        }

        final List<DropDownItem> items = new ArrayList<>();
        final String smartFormRef = smartForm.Reference;
        final String questionRef = question.Reference;

        if (question.Options != null) {

            for (SmartFormQuestionOption option : question.Options) {
                DropDownItem item = new DropDownItem();
                item.smartFormRef = smartFormRef;
                item.questionRef = questionRef;
                // Ids are list positions, with options first and then stored items. Three options
                // and two stored items give ids 0 to 4.
                item.id = items.size();
                item.title = option.Name;
                item.isFromOriginalQuestion = true;
                items.add(item);
            }
        }

        for (DropDownItem storedItem : getQuestionDropDownItems(smartForm, question)) {
            // Any stored id is overwritten with the item's position here.
            storedItem.id = items.size();
            items.add(storedItem);
        }
        this.items = items;
        this.itemsRef = smartForm.Reference + question.Reference;
        return items;
    }

    @Override
    public DropDownItem getItem(SmartForm smartForm, SmartFormQuestion question, long itemId) {

        List<DropDownItem> items = getEditableDropDownItems(smartForm, question);

        for (DropDownItem item : items) {
            if (item.id == itemId) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean canDeleteItem(DropDownItem item) {
        return !item.isFromOriginalQuestion;
    }

    @Override
    public void deleteItem(DropDownItem item) {

        List<DropDownItem> allItems = getAllDropDownItems();

        // List.remove matches by equals, because the stored list and the cached list hold
        // different objects.
        allItems.remove(item);

        storeDropDownItems(allItems);

        items.remove(item);
    }

    /**
     * Create a new item in the drop down list
     */
    @Override
    public DropDownItem saveItem(SmartForm smartForm, SmartFormQuestion question, String title) {
        DropDownItem item = new DropDownItem();
        item.smartFormRef = smartForm.Reference;
        item.questionRef = question.Reference;
        item.id = -1;
        item.title = title;
        getEditableDropDownItems(smartForm, question);
        return saveItem(item);
    }

    /**
     * Save a new drop down item
     *
     * @param item the drop down item to save
     * @return the stored item, or null if the title is empty or already present
     */
    private DropDownItem saveItem(DropDownItem item) {

        if (item.title == null || item.title.length() == 0) {
            return null;
        }

        // this.items holds the item's question, filled by getEditableDropDownItems. The title match
        // is exact and case-sensitive, and includes the question's own options.
        for (DropDownItem existing : this.items) {
            if (existing.title.equals(item.title)) {
                return null;
            }
        }

        DropDownItem newItem = new DropDownItem();
        newItem.smartFormRef = item.smartFormRef;
        newItem.questionRef = item.questionRef;

        // Takes the id after the last listed one, e.g. id 5 when ids 0 to 4 are listed, in line
        // with the numbering in getEditableDropDownItems; ids left by deleted items stay unused.
        newItem.id = this.items.isEmpty() ? 0 : this.items.get(this.items.size() - 1).id + 1;
        newItem.title = item.title;

        // Reads, appends and writes back the whole array, so items of every form and question are
        // kept.
        List<DropDownItem> allItems = getAllDropDownItems();

        allItems.add(newItem);

        storeDropDownItems(allItems);

        this.items.add(newItem);

        return newItem;
    }

    private List<DropDownItem> getQuestionDropDownItems(SmartForm smartForm, SmartFormQuestion question) {
        List<DropDownItem> allItems = getAllDropDownItems();

        List<DropDownItem> items = new ArrayList<>();
        for (DropDownItem item : allItems) {
            if (item.doesBelongToQuestion(smartForm, question)) {
                items.add(item);
            }
        }
        return items;
    }

    private List<DropDownItem> getAllDropDownItems() {

        String rawJson = store.getValue(EDITABLE_DROP_DOWN_LIST_KEY);

        // A missing key or an empty string means nothing is stored yet, and an empty list is
        // returned.
        if (rawJson != null && rawJson.length() != 0) {
            DropDownItem[] items = dropDownGson().fromJson(rawJson, DropDownItem[].class);
            ArrayList<DropDownItem> itemList = new ArrayList<>();

            Collections.addAll(itemList, items);

            return itemList;
        }
        return new ArrayList<>();
    }

    private void storeDropDownItems(List<DropDownItem> items) {
        String json = dropDownGson().toJson(items.toArray(new DropDownItem[0]));
        this.store.setValue(EDITABLE_DROP_DOWN_LIST_KEY, json);
    }

    private Gson dropDownGson() {
        return new GsonBuilder().create();
    }
}
