/*
 * Loads a drawable resource as a Bitmap, retrying once after a garbage-collection request if the
 * first decode runs out of memory.
 */
package com.brirotec.calendar_plus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtils {

	public static Bitmap getBitmapFromRes(Context context, int res) {
		Bitmap bmp = null;
		try{
			// The cast assumes the resource is a bitmap drawable; any other drawable type throws
			// ClassCastException.
			bmp = ((BitmapDrawable)context.getResources().getDrawable(res)).getBitmap();
		} catch(OutOfMemoryError e) {
			System.gc();
			bmp = ((BitmapDrawable)context.getResources().getDrawable(res)).getBitmap();
		}
		return bmp;
	}
}
