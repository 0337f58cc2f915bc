/*
 * Backs a spinner of Material choices from the list the caller supplies. The list is held by
 * reference, so the count and item lookups follow any later changes to it. Each row reuses
 * WeldingParameterViewHolder, showing only the title and hiding the caption. The drop-down is not
 * overridden, so BaseAdapter's default draws it with getView as well.
 */
package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.Material;

import java.util.List;

public class MaterialAdapater extends BaseAdapter implements SpinnerAdapter {
    private final Context context;
    /**
     * The caller's list is stored as it is, with no copy.
     */
    private final List<Material> materials;

    public MaterialAdapater(Context context, List<Material> materials) {
        this.context = context;
        this.materials = materials;
    }

    @Override
    public int getCount() {
        return materials.size();
    }

    @Override
    public Material getItem(int i) {
        return materials.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeldingParameterViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_bead_parameter_selection, parent, false);
            holder = new WeldingParameterViewHolder();
            // The caption view is still looked up, but every bind hides it.
            holder.title = convertView.findViewById(R.id.list_welding_parameter_selection_title);
            holder.caption = convertView.findViewById(R.id.list_welding_parameter_selection_caption);

            convertView.setTag(holder);
        } else {
            holder = (WeldingParameterViewHolder)convertView.getTag();
        }

        Material item = materials.get(position);
        // The name is resolved through the context, which lets a material supply resource-based
        // text.
        holder.title.setText(item.name(context));
        holder.caption.setVisibility(View.GONE);

        return convertView;
    }
}
