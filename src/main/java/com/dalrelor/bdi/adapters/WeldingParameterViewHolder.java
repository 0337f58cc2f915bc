/*
 * Holds row child views so that adapters look them up once per inflated row.
 */
package com.dalrelor.bdi.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class WeldingParameterViewHolder {
	ImageView icon;
	TextView title;
	TextView caption;
	CheckBox checkbox;
}
