/*
 * Feeds a list of integer pipe diameters into a spinner, one row per diameter. getView reuses a
 * row when one is given; otherwise it inflates the shared parameter-selection layout and stores
 * its title and caption in a WeldingParameterViewHolder tag. Each diameter is written through the
 * pipe_size_format string, and the caption is hidden. Item ids equal the positions.
 */
package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.dalrelor.bdi.R;

import java.util.List;

public class PipeSizeAdapater extends BaseAdapter implements SpinnerAdapter {
	private final Context context;
	private final List<Integer> diameters;

	public PipeSizeAdapater(Context context, List<Integer> diameters) {
		this.context = context;
		this.diameters = diameters;
	}

	@Override
	public int getCount() {
		return diameters.size();
	}

	@Override
	public Integer getItem(int i) {
		return diameters.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* View holder creation if needed */
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WeldingParameterViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.list_bead_parameter_selection, parent, false);

			holder = new WeldingParameterViewHolder();
			holder.title = convertView
					.findViewById(R.id.list_welding_parameter_selection_title);
			holder.caption = convertView
					.findViewById(R.id.list_welding_parameter_selection_caption);

			convertView.setTag(holder);
		} else {
			holder = (WeldingParameterViewHolder) convertView.getTag();
		}

		/* Set data */
		int diameter = diameters.get(position);
		holder.title.setText(String.format(
				context.getString(R.string.pipe_size_format), diameter));
		// Because the caption is hidden on every bind, it takes no space in the row.
		holder.caption.setVisibility(View.GONE);

		return convertView;
	}
}
