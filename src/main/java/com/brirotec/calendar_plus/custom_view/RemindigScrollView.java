/*
 * A ScrollView that can be built only with attributes, as layout inflation does.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class RemindigScrollView extends ScrollView {

	public RemindigScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
