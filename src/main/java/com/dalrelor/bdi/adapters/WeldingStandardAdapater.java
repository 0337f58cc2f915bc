/*
 * Lists welding standards in a spinner. Each row shows the standard's name, its revision as a
 * caption, and an icon only for custom standards. When no reused view is given, getView inflates
 * the row under the light AppCompat theme and caches the icon, title and caption in a
 * WeldingParameterViewHolder tag. It then rebinds them from the standard at that position. Item
 * ids are positions.
 */
package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.interfaces.WeldingStandard;

import java.util.List;

public class WeldingStandardAdapater extends BaseAdapter implements
		SpinnerAdapter {
	private final Context context;
	private final List<WeldingStandard> weldingStandards;

	public WeldingStandardAdapater(Context context,
			List<WeldingStandard> weldingStandards) {
		this.context = context;
		this.weldingStandards = weldingStandards;
	}

	@Override
	public int getCount() {
		return weldingStandards.size();
	}

	@Override
	public WeldingStandard getItem(int i) {
		return weldingStandards.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* View holder creation if needed */
		LayoutInflater inflater = LayoutInflater
				.from(new ContextThemeWrapper(context,
						R.style.Theme_AppCompat_Light));
		WeldingParameterViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.list_welding_parameter_selection, parent, false);

			holder = new WeldingParameterViewHolder();
			holder.icon = convertView.findViewById(R.id.list_welding_parameter_selection_icon_builtin);
			holder.title = convertView.findViewById(R.id.list_welding_parameter_selection_title);
			holder.caption = convertView.findViewById(R.id.list_welding_parameter_selection_caption);

			convertView.setTag(holder);
		} else {
			holder = (WeldingParameterViewHolder) convertView.getTag();
		}

		/* Set data */
		WeldingStandard weldingStandard = weldingStandards.get(position);
		// INVISIBLE still reserves the icon's space, unlike GONE.
		holder.icon.setVisibility(weldingStandard.custom() ? View.VISIBLE : View.INVISIBLE);
		holder.title.setText(weldingStandard.name(context));
		holder.caption.setText(weldingStandard.revision(context));

		/* Special: do not output a space if there is no caption */
		if (holder.caption.length() == 0) {
			holder.caption.setVisibility(View.GONE);
		} else {
			holder.caption.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

}
