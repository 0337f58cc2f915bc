/*
 * Binds messages to list rows that show the creation time, the title and an unread marker. getView
 * inflates the row layout only for a new row, caches its child views in a ViewHolder kept as the
 * row's tag, and rebinds that holder each time the row is reused. add skips any message whose Id
 * is already in the list.
 */
package com.dalrelor.bdi.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.managers.PostmanPat;

import org.joda.time.DateTime;

public class MessagesDataAdapter extends ArrayAdapter<PostmanPat.PostmanPatMessage> {

	/**
	 * The holder fields are filled from the inflated layout here, and later calls read them back
	 * through getTag.
	 */
	private final Activity m_activity;
	
	public static class ViewHolder {
		public TextView field1;
		public TextView field2;
		public ImageView newicon;
		public View container;
	}

	public MessagesDataAdapter(Activity context, int resource) {
		super(context, resource);
		this.m_activity = context;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		PostmanPat.PostmanPatMessage msg = getItem(position);
		
		if (rowView == null) {
			// Inflate the view
			LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.activity_messages_element, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.container = rowView.findViewById(R.id.element_container);
			viewHolder.field1 = rowView.findViewById(R.id.element_field_1);
			viewHolder.field2 = rowView.findViewById(R.id.element_field_2);
			viewHolder.newicon = rowView.findViewById(R.id.element_newmessage);
			rowView.setTag(viewHolder);
		}
		
		// fill the view
		ViewHolder holder = (ViewHolder) rowView.getTag();
		// A null item leaves the row as it is returned, including anything it showed before being
		// reused.
		if (msg != null) {
			int resource = R.drawable.app_message_new;
					
			String dateRepresentation = (new DateTime(msg.Created)).toString("dd/MM/yyyy HH:mm:ss");
			holder.field1.setText(dateRepresentation);
			holder.field2.setText(msg.Title);
			
			// Both branches set the icon visibility, and the background is set after them, so a
			// reused row never keeps another message's read state.
			if (msg.Read) {
				resource = R.drawable.app_background_blank;
				holder.newicon.setVisibility(View.GONE);
			}
			else {
				holder.newicon.setVisibility(View.VISIBLE);
			}
			holder.container.setBackgroundResource(resource);
		}
		return rowView;
	}
	
	@Override
	public void add(PostmanPat.PostmanPatMessage msg) {
		// Each add scans the whole list, and a duplicate Id returns without adding.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).Id == msg.Id)
				return; // do not add if message already in the list
		}
		super.add(msg);
	}
}
