package com.brirotec.calendar_plus;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brirotec.calendar_plus.storage.Settings;

import java.util.Locale;

/**
 * The application object. Its instance is set first thing in onCreate, before anything touches
 * Settings, whose static fields read a string through getInstance().
 */
public class CalendarApp extends Application {

	private static CalendarApp sInstance;

	// The locale the device had at start-up; an empty "default_locale" goes back to it.
	private Locale mDeviceLocale;

	public static CalendarApp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		sInstance = this;
		super.onCreate();
		mDeviceLocale = getResources().getConfiguration().locale;
		updateLocale(null);
	}

	public Settings getSettings() {
		return new Settings(this);
	}

	/**
	 * Applies the stored "default_locale" to the app's resources. A null config means the current
	 * one of the resources.
	 */
	public void updateLocale(Configuration config) {
		Resources res = getResources();
		Configuration conf = new Configuration(config != null ? config : res.getConfiguration());
		String language = getSettings().getString(Settings.KEY_DEFAULT_LOCALE, Settings.VALUE_DEFAULT_LOCALE);
		Locale locale = language.length() == 0 ? mDeviceLocale : new Locale(language);
		Locale.setDefault(locale);
		conf.locale = locale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
}
