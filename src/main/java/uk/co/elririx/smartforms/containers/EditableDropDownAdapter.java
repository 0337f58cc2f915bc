/*
 * Backs a spinner whose rows are the repository's editable items for one form question, followed
 * by an "Add..." row. Counts, ids, texts and positions are worked out from a fresh read of the
 * repository on each call, so they follow repository changes without rebuilding the adapter. The
 * map list handed to the base class at creation is not updated. In the open dropdown, rows the
 * repository allows to be deleted get a delete button, which passes the tapped item to the
 * listener set with setOnDeleteTapped.
 */
package uk.co.elririx.smartforms.containers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;
import uk.co.elririx.smartforms.R;
import uk.co.elririx.smartforms.interfaces.IEditableDropDownRepository;
import uk.co.elririx.smartforms.model.DropDownItem;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;

public class EditableDropDownAdapter extends SimpleSpinnerAdapter {

    /**
     * Receives the item whose delete button was tapped; the adapter itself does not remove it.
     */
    @FunctionalInterface
    public interface DeleteListener { void onDelete(DropDownItem item); }

    /**
     * Id reported for the "Add..." row; it is one below
     * DropDownAdapter.DROPDOWN_INDEX_NOT_SELECTED, so the two sentinels differ.
     */
    public static final int DROPDOWN_ID_ADD_CUSTOM = Integer.MAX_VALUE - 1;
    private final IEditableDropDownRepository repository;
    private final SmartForm smartForm;
    private final SmartFormQuestion question;
    private final LayoutInflater inflater;
    /**
     * Null until set, and while it is null no row shows a delete button.
     */
    private DeleteListener onDeleteTapped;

    /**
     * Copies the repository items into id/title maps and appends the "Add..." map, so with items A
     * and B the base list is A, B, Add... at positions 0, 1 and 2.
     */
    public static EditableDropDownAdapter Create(Context context, SmartForm smartForm, SmartFormQuestion question, IEditableDropDownRepository repository){
        String[] from = new String[] { "DisplayText" };
        int[] to = new int[] { android.R.id.text1 };

        List<DropDownItem> repoItems = repository.getEditableDropDownItems(smartForm, question);
        List<Map<String, ?>> items = new ArrayList<>();

        for(DropDownItem item : repoItems) {
            items.add(SimpleSpinnerAdapter.createMap(item.id, item.title));
        }

        items.add(SimpleSpinnerAdapter.createMap(DROPDOWN_ID_ADD_CUSTOM, "Add..."));

        return new EditableDropDownAdapter(context,
                items,
                android.R.layout.simple_expandable_list_item_1,
                from,
                to,
                "DisplayText",
                false,
                smartForm, question, repository
        );
    }

    private EditableDropDownAdapter(Context context,
                                    List<? extends Map<String, ?>> dataSource, int resource,
                                    String[] from, int[] to, String displayTextKey, boolean lastItemIsHintItem,
                                    SmartForm smartForm, SmartFormQuestion question, IEditableDropDownRepository repository) {
        super(context, dataSource, resource, from, to, displayTextKey, lastItemIsHintItem);

        this.smartForm = smartForm;
        this.question = question;
        this.repository = repository;

        inflater = LayoutInflater.from(context);
    }

    /**
     * Always false, because the trailing "Add..." row is an ordinary selectable entry rather than
     * a hint.
     */
    @Override
    public boolean lastItemIsHintItem() {
        return false;
    }

    @Override
    public long getItemId(int i) {
        List<DropDownItem> items = loadItems();

        // The position just past the stored items is the "Add..." row; with 2 items, position 2
        // returns DROPDOWN_ID_ADD_CUSTOM.
        if(i == items.size()) {
            return DROPDOWN_ID_ADD_CUSTOM;
        }
        if(i > items.size()) {
            return super.getItemId(i);
        }

        return items.get(i).id;
    }

    @Override
    public int getCount() {
        // The extra row is the "Add..." entry.
        return loadItems().size() + 1;
    }

    public void setOnDeleteTapped(DeleteListener onDeleteTapped) {
        this.onDeleteTapped = onDeleteTapped;
    }

    @Override
    public View getDropDownView(int i, View convertView, ViewGroup parent) {
        List<DropDownItem> items = loadItems();

        // The deletable layout is used only when a listener exists, and never for the "Add..."
        // row, because canDelete rejects positions at or past the end.
        if(canDelete(i, items) && onDeleteTapped != null) {

            // The editable layout is recognised by being a LinearLayout; any other recycled view
            // is replaced so that the delete button can be found.
            if(convertView == null || !(convertView instanceof LinearLayout)) {
                convertView = inflater.inflate(R.layout.layout_editable_list_item, null);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);

            String text = getItemText(i);

            textView.setText(text);

            ImageView deleteButton = convertView.findViewById(R.id.smartform_editable_list_item_delete);

            deleteButton.setClickable(true);

            // The lambda captures the list read at the start of this call, so it reports the item
            // as it stood when the row was drawn.
            deleteButton.setOnClickListener(view -> onDeleteTapped.onDelete(items.get(i)));

            return convertView;
        }

        // A recycled LinearLayout is the editable layout, so it is swapped for a plain two-line
        // row, of which only text1 is filled.
        if(convertView == null || convertView instanceof LinearLayout) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
        }

        TextView textView = convertView.findViewById(android.R.id.text1);

        String text = getItemText(i);

        textView.setText(text);

        return convertView;
    }

    /**
     * Positions at or past the end of the stored items, including the "Add..." row, are never
     * deletable; for the others the repository decides.
     */
    private boolean canDelete(int i, List<DropDownItem> items) {
        if(i >= items.size())
            return false;

        DropDownItem dropDownItem = items.get(i);
        return repository.canDeleteItem(dropDownItem);
    }

    private List<DropDownItem> loadItems() {
        return repository.getEditableDropDownItems(smartForm, question);
    }

    /**
     * The size check comes first, so getItem is never asked for the "Add..." position; the
     * not-selected sentinel shows "---", and any other position shows its item's title.
     */
    private String getItemText(int i) {
        String text;

        if(i == loadItems().size()) {
            text = "Add...";
        }
        else if(i == DropDownAdapter.DROPDOWN_INDEX_NOT_SELECTED) {
            text = "---";
        } else {
            DropDownItem item = (DropDownItem) getItem(i);
            text = item.title;
        }

        return text;
    }

    /**
     * Reads the repository list, not the base map list, so it is valid only for positions of
     * stored items.
     */
    @Override
    public Object getItem(int i) {
        List<DropDownItem> items = repository.getEditableDropDownItems(smartForm, question);
        return items.get(i);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
        }

        TextView textView = convertView.findViewById(android.R.id.text1);

        textView.setText(getItemText(i));

        return convertView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getDataItem(Class<T> dataType, int selectedItemPosition, String dataKey) throws ClassCastException {

        // For example, with 3 stored items, position 3 (the "Add..." row) returns the map for the
        // item at position 2.
        List<DropDownItem> items = loadItems();

        // Positions at or past the end of the stored items are read one place earlier; with no
        // stored items, the "Add..." row is read itself.
        if(selectedItemPosition >= items.size()) {
            return (T) (items.isEmpty() ? super.getDataItem(selectedItemPosition) : getDataItem(selectedItemPosition - 1));
        }

        return (T) getDataItem(selectedItemPosition);
    }

    /**
     * Returns the list position of the stored item with the given numeric id. A non-number or an
     * id that is not found gives null, and the "Add..." position is never returned. An Integer 7
     * and a Long 7 both match id 7.
     */
    @Override
    public Integer getPosition(Object value) {
        if(!(value instanceof Number)) {
            return null;
        }

        long id = ((Number)value).longValue();
        List<DropDownItem> source = repository.getEditableDropDownItems(smartForm, question);
        for(int i = 0 ; i < source.size() ; i++) {
            DropDownItem item = source.get(i);
            if(item.id == id) {
                return i;
            }
        }
        return null;
    }

    /**
     * Builds the same id/title map shape that Create gives the base list.
     */
    @Override
    public Map<String, ?> getDataItem(int i) {
        DropDownItem item = (DropDownItem) getItem(i);
        return SimpleSpinnerAdapter.createMap(item.id, item.title);
    }
}
