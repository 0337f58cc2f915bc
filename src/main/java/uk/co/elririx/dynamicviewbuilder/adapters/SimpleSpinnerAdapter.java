/*
 * Feeds a spinner from a list of maps, where each row holds at least an id and a display text
 * under configurable keys. getItem, getView and getPosition each read the same row maps through
 * different keys. When the hint flag is set, the last row is left out of the count, so it is never
 * offered as a selectable item. Builder fills unset layout, key and view-id arguments with
 * defaults. Those defaults match the keys createMap writes, so rows from createMap display with no
 * further setup.
 */
package uk.co.elririx.dynamicviewbuilder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;

public class SimpleSpinnerAdapter extends SimpleAdapter {

    /**
     * Public and static: changing it affects getPosition and createMap in every instance.
     */
    public static String mIdKeyDefault = "Id";
    private static String mDisplayTextKeyDefault = "DisplayText";
    private static final String TAG = "SimpleSpinnerAdapter";

    int[] mTo;
    String[] mFrom;
    private List<? extends Map<String, ?>> mData;
    private boolean mLastItemIsHintItem;
    private String mDisplayTextKey;
    LayoutInflater mInflater;

    private String getLogTAG() {
        if (BuildConfig.DEBUG) {
            // Element 1 of the new stack trace is the method that called getLogTAG, giving tags
            // such as "Class.method:123" in debug builds.
            StackTraceElement stackTraceElement = new Throwable().fillInStackTrace().getStackTrace()[1];
            return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber();
        }

        return TAG;
    }

    public SimpleSpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, String displayTextKey, boolean lastItemIsHintItem) {
        super(context, data, resource, from, to);
        mData = data;
        mFrom = from;
        mTo = to;
        mInflater = LayoutInflater.from(context);
        this.mDisplayTextKey = displayTextKey;
        this.mLastItemIsHintItem = lastItemIsHintItem;
    }

    /**
     * Returns the row's display text, not its map, so spinner selection callbacks receive the
     * visible string.
     */
    @Override
    public Object getItem(int position) {
        Map<String, ?> dataItem = getDataItem(position);

        return dataItem.get(mDisplayTextKey);
    }

    public Map<String, ?> getDataItem(int position) {
        return mData.get(position);
    }

    /**
     * Checks the runtime class with isAssignableFrom: an Integer value asked for as Number passes,
     * but asked for as String it is logged and rethrown as ClassCastException. A key with no value
     * gives null, and getClass then throws NullPointerException.
     */
    public <T> T getDataItem(Class<T> clazz, int position, String key) throws ClassCastException {
        Map<String, ?> dataItem = getDataItem(position);

        Object value = dataItem.get(key);

        if (!clazz.isAssignableFrom(value.getClass())) {
            String errorMessage = String.format("Value %s of type %s not castable to %s", value, value.getClass().getSimpleName(), clazz.getSimpleName());
            Log.e(getLogTAG(), errorMessage);
            throw new ClassCastException(errorMessage);
        }

        return (T) value;

    }

    /**
     * Matches on the "Id" key with equals across all rows, including a hidden hint row. For
     * example, with ids 1, 2, 3 and value 2 it returns 1. Returns null when nothing matches, and
     * every row must contain that key.
     */
    public Integer getPosition(Object value) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).get(mIdKeyDefault).equals(value)) {
                return i;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        int count = super.getCount();

        // For example, five rows with the hint flag set give four. The count > 0 guard keeps an
        // empty list at zero instead of -1.
        if (mLastItemIsHintItem && count > 0) {
            count -= 1;
        }

        return count;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            // Always inflates the platform spinner item, whatever resource was passed, and reads
            // rows directly from mData.
            view = mInflater.inflate(android.R.layout.simple_spinner_item, null);
        }

        // With Builder defaults this maps "DisplayText" to android.R.id.text1, the TextView id of
        // simple_spinner_item. A display key missing from mFrom gives null, and unboxing it into
        // toId throws NullPointerException.
        int toId = getFromToToMapping(mDisplayTextKey);

        TextView textView = view.findViewById(toId);
        // The display value must be a String or null, or the cast throws.
        textView.setText((String) mData.get(position).get(mDisplayTextKey));

        return view;
    }

    public static HashMap<String, Object> createMap(Object id, String text) {

        return createMap(mIdKeyDefault, id, mDisplayTextKeyDefault, text);
    }

    private static HashMap<String, Object> createMap(String idKey, Object id, String textKey, String text) {
        HashMap<String, Object> item = new HashMap<>();
        item.put(idKey, id);
        item.put(textKey, text);

        return item;
    }

    public boolean lastItemIsHintItem() {
        return mLastItemIsHintItem;
    }

    public void setLastItemIsHintItem(boolean lastItemIsHintItem) {
        this.mLastItemIsHintItem = lastItemIsHintItem;
    }

    /**
     * Uses the first matching index, so mFrom and mTo must be aligned and mTo must be at least as
     * long as the matched index.
     */
    private Integer getFromToToMapping(String key) {
        for (int i = 0; i < mFrom.length; i++) {
            if (mFrom[i].equals(key)) {
                return mTo[i];
            }
        }

        return null;
    }

    public static class Builder {

        private Context context;
        private List<? extends Map<String, ?>> data;
        private int resource;
        private String[] from;
        private int[] to;
        private String displayTextKey;
        private boolean lastItemIsHintItem;

        public Builder(Context context, List<? extends Map<String, ?>> data) {
            this.context = context;
            this.data = data;
        }

        public Builder setResource(int resource) {
            this.resource = resource;

            return this;
        }

        public Builder setFrom(String[] from) {
            this.from = from;

            return this;
        }

        public Builder setTo(int[] to) {
            this.to = to;

            return this;
        }

        public Builder setDisplayTextKey(String displayTextKey) {
            this.displayTextKey = displayTextKey;

            return this;
        }

        public Builder setLastItemIsHintItem(boolean lastItemIsHintItem) {
            this.lastItemIsHintItem = lastItemIsHintItem;

            return this;
        }

        /**
         * Zero, null or empty settings fall back to defaults. Only the resource is passed on to
         * SimpleAdapter, since getView here inflates its own layout.
         */
        public SimpleSpinnerAdapter create() {
            if (resource == 0) {
                resource = android.R.layout.simple_expandable_list_item_1;
            }

            if (from == null || from.length == 0) {
                from = new String[]{mDisplayTextKeyDefault};
            }

            if (to == null || to.length == 0) {
                to = new int[]{android.R.id.text1};
            }

            if (TextUtils.isEmpty(displayTextKey)) {
                displayTextKey = mDisplayTextKeyDefault;
            }

            return new SimpleSpinnerAdapter(context, data, resource, from, to, displayTextKey, lastItemIsHintItem);
        }
    }
}
