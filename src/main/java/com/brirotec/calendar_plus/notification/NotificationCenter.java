package com.brirotec.calendar_plus.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Builds and posts one status-bar notification. The setters return this so that they chain.
 */
public class NotificationCenter {

	private Context mContext;
	private Notification.Builder mBuilder;
	private int mNotifId;

	public NotificationCenter(Context context) {
		mContext = context;
		mBuilder = new Notification.Builder(context);
	}

	public NotificationCenter setNotifId(int id) {
		mNotifId = id;
		return this;
	}

	/**
	 * Tapping the notification starts contentIntent; autoCancel removes it then. largeIcon may be
	 * null.
	 */
	public NotificationCenter initNotification(Intent contentIntent, int smallIcon, String title, String text,
			boolean autoCancel, Bitmap largeIcon, String ticker) {
		PendingIntent pending = PendingIntent.getActivity(mContext, mNotifId, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pending)
				.setSmallIcon(smallIcon)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(autoCancel)
				.setLargeIcon(largeIcon)
				.setTicker(ticker)
				.setWhen(System.currentTimeMillis());
		return this;
	}

	// A null pattern means no vibration.
	public NotificationCenter setVibro(long[] pattern) {
		mBuilder.setVibrate(pattern);
		return this;
	}

	// A null location plays the device's default notification sound.
	public NotificationCenter setSound(String uriString) {
		mBuilder.setSound(uriString != null ? Uri.parse(uriString) : android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
		return this;
	}

	public void show() {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(mNotifId, mBuilder.build());
	}
}
