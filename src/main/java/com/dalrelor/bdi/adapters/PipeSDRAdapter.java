/*
 * Feeds a list of SDR values into a spinner, one row per value. getView inflates the shared
 * parameter-selection layout only when no reused view is passed in. It keeps the row's title and
 * caption in a WeldingParameterViewHolder tag, writes the value through the pipe_SDR_format string
 * and hides the caption. Item ids are the row positions.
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

public class PipeSDRAdapter extends BaseAdapter implements SpinnerAdapter {
	private final Context context;
	private final List<Double> SDRs;

	public PipeSDRAdapter(Context context, List<Double> SDRs) {
		this.context = context;
		this.SDRs = SDRs;
	}

	@Override
	public int getCount() {
		return SDRs.size();
	}

	@Override
	public Double getItem(int i) {
		return SDRs.get(i);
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
			// A reused row carries the holder set when it was first inflated, so the view lookups
			// are not repeated.
			holder = (WeldingParameterViewHolder) convertView.getTag();
		}

		/* Set data */
		double SDR = SDRs.get(position);
		holder.title.setText(String.format(
				context.getString(R.string.pipe_SDR_format), SDR));
		holder.caption.setVisibility(View.GONE);

		return convertView;
	}
}
