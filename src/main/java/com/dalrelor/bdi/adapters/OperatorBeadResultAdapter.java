package com.dalrelor.bdi.adapters;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.logic.OperatorBeadResultManager;
import com.dalrelor.bdi.objects.OperatorBeadResult;

import java.util.List;

/* An .Adapter class is used to populate layouts with components
 * from an array of items. It uses the OperatorBeadResultViewHolder
 * class as a representation for the generated components in the
 * view. */
public class OperatorBeadResultAdapter extends BaseAdapter implements
		SpinnerAdapter {
	private final Context context;
	private final List<OperatorBeadResult> operatorBeadResults;
	private final OperatorBeadResultManager operatorBeadResultManager;

	public OperatorBeadResultAdapter(Context context,
			List<OperatorBeadResult> operatorBeadResults) {
		this.context = context;
		// The manager is used only to turn each result into its display text.
		this.operatorBeadResultManager = new OperatorBeadResultManager();
		// The list is kept as passed, not copied, so getCount and getView read whatever it holds
		// at call time.
		this.operatorBeadResults = operatorBeadResults;
	}

	@Override
	public int getCount() {
		return operatorBeadResults.size();
	}

	@Override
	public OperatorBeadResult getItem(int i) {
		return operatorBeadResults.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return i;
	}

	/* This method is executed once per displayed element */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* We want to use a pre-defined theme so we create a
		 * ContextThemeWrapper for the current context. */
		LayoutInflater inflater = LayoutInflater
				.from(new ContextThemeWrapper(context,
						R.style.Theme_AppCompat_Light));
		// The inflater is built on every call, even when a reused row means it is not needed.
		OperatorBeadResultViewHolder operatorBeadResultViewHolder;

		/* If convertView is null, then we're dealing with a new view
		 * and we need to substantiate it from the layout file. */
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.list_operator_bead_result_selection, parent,
					false);

			/* Use the ViewHolder as a generalised view to get references
			 * to the layout items for the individual layout. */
			operatorBeadResultViewHolder = new OperatorBeadResultViewHolder();
			operatorBeadResultViewHolder.title = convertView
					.findViewById(R.id.list_operator_bead_result_selection_title);
			operatorBeadResultViewHolder.caption = convertView
					.findViewById(R.id.list_operator_bead_result_selection_caption);

			convertView.setTag(operatorBeadResultViewHolder);
		} else {
			// this view already exists so we can reuse it.
			operatorBeadResultViewHolder = (OperatorBeadResultViewHolder) convertView
					.getTag();
		}

		/* We can now bind data to the specific components in the view.*/
		OperatorBeadResult operatorBeadResult = operatorBeadResults
				.get(position);
		// The title text is supplied by the manager, so the description wording lives there.
		operatorBeadResultViewHolder.title
				.setText(operatorBeadResultManager.getDescription(context,
						operatorBeadResult));
		// The caption is always hidden, so a reused row never shows stale caption text.
		operatorBeadResultViewHolder.caption.setVisibility(View.GONE);

		return convertView;
	}

}
