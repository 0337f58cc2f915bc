/*
 * Shows each Welder as a grid cell containing only its name, recycling cells through a one-field
 * holder.
 */
package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.logic.WelderManager.Welder;

import java.util.List;

public class LoginUserAdapater extends ArrayAdapter<Welder> {
    Context context;

    public LoginUserAdapater(Context context, int resource, List<Welder> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    /*private view holder class*/
    private static class ViewHolder{
        TextView txtTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Welder objectItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            // Inflates the cell without a parent and caches its single title view in the tag.
            convertView = mInflater.inflate(R.layout.grid_welder, null);
            holder = new ViewHolder();
            holder.txtTitle = convertView.findViewById(R.id.grid_welder_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the welder's Name is shown; no other welder data is used.
        holder.txtTitle.setText(objectItem.Name);

        return convertView;
    }
}
