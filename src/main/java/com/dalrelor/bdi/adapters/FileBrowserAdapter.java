/*
 * Shows each FileBrowserItem as a row with an icon, a name, a description and a date. The date is
 * rendered with the device's locale date format, and rows are recycled through a tag-stored
 * holder.
 */
package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.objects.FileBrowserItem;

import java.util.List;

public class FileBrowserAdapter extends ArrayAdapter<FileBrowserItem>  {
    /**
     * Used for the inflater and for the locale date format on every bind.
     */
    Context context;

    public FileBrowserAdapter(Context context, int resource, List<FileBrowserItem> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    /*private view holder class*/
    private static class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtDesc;
        TextView txtDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FileBrowserItem objectItem = getItem(position);


        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;

        if (convertView == null) {
            // The row is inflated without a parent, and the holder keeps its four views for later
            // rebinds.
            convertView = mInflater.inflate(R.layout.list_file_browser_item, null);
            holder = new ViewHolder();

            holder.txtTitle = convertView.findViewById(R.id.textview_title);
            holder.txtDesc = convertView.findViewById(R.id.textview_description);
            holder.txtDate = convertView.findViewById(R.id.textview_date);
            holder.imageView = convertView.findViewById(R.id.imageview_icon);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // The format is looked up on each bind, so it follows the user's current date settings. It
        // shows the date only, with no time.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.context);

        holder.txtTitle.setText(objectItem.getName());
        holder.txtDesc.setText(objectItem.getDescription());
        holder.txtDate.setText(dateFormat.format(objectItem.getDate()));
        // The drawable is taken from the item as it is, so each item supplies its own icon.
        holder.imageView.setImageDrawable(objectItem.getImage());
        return convertView;
    }
}
