/*
 * Builds spinner adapters over a list of maps, showing each map's "DisplayText" entry in a
 * one-line row and taking item ids from each map's "Id" entry. The factory is the only way to
 * construct one, and it turns hint-row mode off.
 */
package uk.co.elririx.smartforms.containers;

import android.content.Context;

import java.util.List;
import java.util.Map;

import uk.co.elririx.dynamicviewbuilder.adapters.SimpleSpinnerAdapter;

public class DropDownAdapter extends SimpleSpinnerAdapter {

    /**
     * Sentinel stored as a dropdown answer when nothing was picked; answer validation parses the
     * stored answer and compares it with this value.
     */
    public static final int DROPDOWN_INDEX_NOT_SELECTED = Integer.MAX_VALUE;

    public static DropDownAdapter Create(Context context, List<? extends Map<String, ?>> dropDownSource){
        String[] from = new String[] { "DisplayText" };
        int[] to = new int[] { android.R.id.text1 };
        return new DropDownAdapter(context,
                dropDownSource,
                android.R.layout.simple_expandable_list_item_1,
                from,
                to,
                "DisplayText",
                false);
    }

    private List<? extends Map<String, ?>> data;

    private DropDownAdapter(Context context,
                            List<? extends Map<String, ?>> dataSource, int resource,
                            String[] from, int[] to, String displayTextKey, boolean lastItemIsHintItem) {
        super(context, dataSource, resource, from, to, displayTextKey, lastItemIsHintItem);
        data = dataSource;
    }

    @Override
    public long getItemId(int i) {
        if(i >= data.size()) {
            return super.getItemId(i);
        }

        Map<String, ?> dataItem = data.get(i);

        Object o = dataItem.get("Id");
        if(o == null) {
            return super.getItemId(i);
        }

        // Only an Integer id is used; positions past the list, maps without "Id", and any other
        // "Id" type such as a Long all fall back to the base id.
        if(o instanceof Integer) {
            return (int) o;
        }

        return super.getItemId(i);
    }
}
