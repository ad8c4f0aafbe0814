/*
 * Small static helpers for the screen height and for checking email syntax.
 */
package com.brirotec.calendar_plus.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Display;

public class Util {

	public static int getScreenHeight(Activity activity) {
		// A null or finishing activity returns 0 instead of querying a window manager that may be
		// gone.
		if (activity == null || activity.isFinishing()) {
			return 0;
		}
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		int height = 0;
		// From API 13, getSize fills a Point; older devices fall back to getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		} else {
			height = display.getHeight();
		}
		
		return height;
	}
	
	public static final boolean isValidEmail(CharSequence target) {
	    // Null and empty input return false before the pattern is tried.
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
}
