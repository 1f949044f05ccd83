/*
 * A checkbox preference whose title can wrap onto several lines. Each constructor only forwards to
 * CheckBoxPreference, and binding turns off single-line mode on the standard title view after the
 * parent has bound the row.
 */
package com.braraZo.myapp;

import android.content.Context;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	
	public CustomCheckboxPreference(Context context) {
	  super(context);
	}

	public CustomCheckboxPreference(
		Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(
		Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
		// The parent binds first so the title view is already filled. The null check skips layouts
		// that have no view with the android title id.
		super.onBindViewHolder(viewHolder);

		TextView title = 
			(TextView)viewHolder.findViewById(android.R.id.title);

		if (title != null) {
			title.setSingleLine(false);
		}
	}
}
