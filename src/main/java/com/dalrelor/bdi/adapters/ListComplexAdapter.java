/*
 * Lists items with a title and an optional caption, some of which carry a checkbox. When a
 * checkbox item is added, its position is recorded in a TreeSet, and getItemViewType uses that set
 * so checkbox rows and plain rows are recycled separately. A click stores the checkbox's new state
 * in its item and notifies an optional listener. Compact mode selects a smaller layout and only
 * affects rows inflated after it is set.
 */
package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrelor.bdi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ListComplexAdapter extends BaseAdapter {
    public static class ListComplexAdapterItem {
        public String Tag;
        public String Title;
        public String Caption;

        public ListComplexAdapterItem(String tag, String title, String caption) {
            Tag = tag;
            Title = title;
            Caption = caption;
        }
    }

    public static class ListComplexAdapterItemCheckbox extends ListComplexAdapterItem {
        public Boolean CheckboxValue;

        public ListComplexAdapterItemCheckbox(String tag, String title, String caption, Boolean checkboxValue) {
            super(tag, title, caption);
            CheckboxValue = checkboxValue;
        }
    }

    public interface OnCheckboxChangedListener {
        void onCheckboxChanged(ListComplexAdapterItemCheckbox checkboxItem);
    }

    /**
     * Stores list positions, which stay correct only because items are only ever appended.
     */
    private final TreeSet<Integer> checkboxItems;

    private final List<ListComplexAdapterItem> items;
    private final LayoutInflater inflater;

    private OnCheckboxChangedListener checkboxChangedCallback;
    /**
     * A Boolean that is unboxed when a row is inflated.
     */
    private Boolean compactMode;

    public ListComplexAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        checkboxItems = new TreeSet<>();
        checkboxChangedCallback = null;
        compactMode = false;
    }

    public ListComplexAdapter(Context context, OnCheckboxChangedListener checkboxChangedCallback) {
        this(context);
        this.checkboxChangedCallback = checkboxChangedCallback;
    }

    /**
     * Returns the adapter so calls can be chained after construction.
     */
    public ListComplexAdapter setCompactMode(Boolean compactMode) {
        this.compactMode = compactMode;
        return this;
    }

    public void addItem(final ListComplexAdapterItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItem(final ListComplexAdapterItemCheckbox item) {
        items.add(item);
        // Records the index of the item just appended, which is size minus one.
        checkboxItems.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a checkbox row and type 0 a plain row, matching the count of 2 below.
        return checkboxItems.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListComplexAdapterItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Searches every item, so with duplicate tags the last match wins. Returns null when no item
     * has the tag.
     */
    public ListComplexAdapterItem getItem(String tag) {
        ListComplexAdapterItem selectedItem = null;

        for (ListComplexAdapterItem item : items)
            if (item.Tag.equals(tag))
                selectedItem = item;

        return selectedItem;
    }

    /**
     * Returns null both when the tag is missing and when the tagged item has no checkbox.
     */
    public ListComplexAdapterItemCheckbox getCheckboxItem(String tag) {
        ListComplexAdapterItem selectedItem = getItem(tag);

        if (!(selectedItem instanceof ListComplexAdapterItemCheckbox))
            return null;

        return (ListComplexAdapterItemCheckbox)selectedItem;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeldingParameterViewHolder holder;
        final int type = getItemViewType(position);

        if (convertView == null) {
            // The layout is fixed when a row is inflated, and recycled rows keep theirs.
            convertView = inflater.inflate(compactMode ? R.layout.list_complex_compact : R.layout.list_complex, parent, false);
            holder = new WeldingParameterViewHolder();
            holder.title = convertView.findViewById(R.id.list_complex_title);
            holder.caption = convertView.findViewById(R.id.list_complex_caption);
            holder.checkbox = convertView.findViewById(R.id.list_complex_checkbox);

            convertView.setTag(holder);
        } else {
            holder = (WeldingParameterViewHolder)convertView.getTag();
        }

        final ListComplexAdapterItem item = items.get(position);
        holder.title.setText(item.Title);
        holder.caption.setText(item.Caption);

        // An empty caption, such as "" or null text, is hidden so the title takes the row.
        if (holder.caption.length() == 0)
            holder.caption.setVisibility(View.GONE);
        else
            holder.caption.setVisibility(View.VISIBLE);

        // Plain rows never touch the checkbox. They cannot reuse a checkbox row, because the two
        // view types are recycled separately.
        if (type == 1) {
            // This is a checkbox item.

            final ListComplexAdapterItemCheckbox checkboxItem = (ListComplexAdapterItemCheckbox)item;

            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(checkboxItem.CheckboxValue);

            final WeldingParameterViewHolder clickHolder = holder;
            // A new listener is set on every bind, replacing the old one, so a recycled row always
            // writes to the item it currently shows.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads isChecked inside the click handler, after the widget has already
                    // changed its state.
                    checkboxItem.CheckboxValue = clickHolder.checkbox.isChecked();

                    if (checkboxChangedCallback != null)
                        checkboxChangedCallback.onCheckboxChanged(checkboxItem);
                }
            });

            // Looks up a framework drawable by name at runtime. A result of 0 means it was not
            // found, and the default button image is kept.
            final int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
            if (id > 0)
                holder.checkbox.setButtonDrawable(id);
        }

        return convertView;
    }
}
