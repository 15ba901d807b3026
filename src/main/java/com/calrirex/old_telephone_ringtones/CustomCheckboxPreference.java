/*
 * A checkbox preference whose title may wrap over several lines instead of being cut to one;
 * nothing else about the standard preference changes.
 */
package com.calrirex.old_telephone_ringtones;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(final Context context) {
		super(context);
	}
	
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		
		super.onBindViewHolder(holder);
		
		// The title view is looked up after the superclass has bound the row; a layout without it
		// is left as it is.
		final TextView textView = (TextView) holder.findViewById(android.R.id.title);
	    
	    if (textView != null) {
	        textView.setSingleLine(false);
	    }
	}
}
