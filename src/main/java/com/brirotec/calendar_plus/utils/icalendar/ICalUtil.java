/*
 * Imports .ics files into a local calendar, exports a local calendar to an .ics file, and searches
 * directories for candidate files. parseCalendar parses a file with ical4j and converts its
 * events, to-dos, journals and free/busy blocks through ICalImportUtil. It stores them and then
 * starts the next notification alarm. saveCalendar gets the calendar from ICalExportUtil and
 * writes it into a CalendarPlus folder on external storage, named after the calendar and the
 * current time. The two constants are shared with the import code for the all-day extension and
 * the SMS alarm marker.
 */
package com.brirotec.calendar_plus.utils.icalendar;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;
import com.brirotec.calendar_plus.storage.database.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.ValidationException;

public class ICalUtil {

	private File parentDir;
	private Context context;
	public static final String EXTENSION_ALL_DAY = "X-FUNAMBOL-ALLDAY";
	public static final String CALENDAR_SMS_APPLICATION_INDICATOR = "ftp://android.application/application_sms";

	public ICalUtil(Context context) {
		this.context = context;
	}

	/**
	 * Lists src's children and keeps those whose absolute path contains fileNamePart, ignoring
	 * case. It then appends the matches from every child directory, so shallower hits come first
	 * and matching directories are returned too. The depth check counts split pieces (/sdcard/a
	 * gives three), so paths with nine or more separators are not searched. A non-directory src
	 * yields an empty list, which ends the recursion.
	 */
	public static List<File> getFilesOfDirectory(File src, String fileNamePart) {
		List<File> result = new ArrayList<File>();
		// skip paths containing "root" and paths nested 10 or more levels deep
		if (src.exists() && src.isDirectory() && !src.getAbsolutePath().contains("root") && src.getAbsolutePath().split("/").length < 10) {
			Log.i("fileSearch", "search in directory " + src.getAbsolutePath());
			File[] files = src.listFiles();
			if (files != null) {
				result = new ArrayList<File>(Arrays.asList(files));
			}
		} else {
			result = Collections.emptyList();
		}
		List<File> resultFiltered = new ArrayList<File>();
		for (File file : result) {
			// path contains fileNamePart, case-insensitive
			if (file.getAbsolutePath().toLowerCase().contains(fileNamePart.toLowerCase())) {
				resultFiltered.add(file);
			}
		}
		List<File> morePossibleFiles = new ArrayList<File>();
		for (File dir : result) {
			if (dir.isDirectory()) {
				morePossibleFiles.addAll(getFilesOfDirectory(dir, fileNamePart));
			}
		}
		resultFiltered.addAll(morePossibleFiles);
		return resultFiltered;
	}

	/**
	 * The stream is closed even when parsing throws. Components are gathered by kind in a fixed
	 * order: events, to-dos, journals, then free/busy. The notification alarm is started only
	 * after all of them are stored.
	 */
	public void parseCalendar(Context context, File file, long catalendarId) throws IOException, ParserException {
		FileInputStream fin = new FileInputStream(file);
		CalendarBuilder builder = new CalendarBuilder();
		Calendar calendar;
		try {
			calendar = builder.build(fin);
		} finally {
			fin.close();
		}

		ArrayList<Event> data = new ArrayList<Event>();
		ComponentList vEvents = calendar.getComponents().getComponents(Component.VEVENT);
		for (int i = 0; i < vEvents.size(); i++) {
			Event evt = ICalImportUtil.getEventFromVevent(vEvents.get(i));
			data.add(evt);
		}
		ComponentList vToDos = calendar.getComponents().getComponents(Component.VTODO);
		for (int i = 0; i < vToDos.size(); i++) {
			Event evt = ICalImportUtil.getEventFromTodo(vToDos.get(i));
			data.add(evt);
		}
		ComponentList vJournals = calendar.getComponents().getComponents(Component.VJOURNAL);
		for (int i = 0; i < vJournals.size(); i++) {
			Event evt = ICalImportUtil.getEventFromJournal(vJournals.get(i));
			data.add(evt);
		}
		ComponentList vFreeBusys = calendar.getComponents().getComponents(Component.VFREEBUSY);
		for (int i = 0; i < vFreeBusys.size(); i++) {
			Event evt = ICalImportUtil.getEventFromFreeBusy(vFreeBusys.get(i));
			data.add(evt);
		}

		ICalImportUtil.insertEventsToDB(context, catalendarId, data);
		new NotificationHelper(context).startNextNotificationAlarm();
	}

	/**
	 * An empty export throws a NullPointerException with the message "Empty calendar" instead of
	 * writing a file. An existing file with the same name is replaced. If ical4j rejects the
	 * calendar on output, the error is logged and null is returned, and the created file stays in
	 * place.
	 */
	public File saveCalendar(boolean insertAttendee, long catalendarId) throws IOException, NullPointerException {
		Calendar calendar;
		ICalExportUtil calendarUtil = new ICalExportUtil(context);

		calendar = calendarUtil.getParsedCalendar(catalendarId, insertAttendee);
		if (calendar.getComponents().isEmpty()) {
			throw new NullPointerException("Empty calendar");
		}

		File file = new File(getParentDir(), getCalendarName(catalendarId) + getCurrentDate() + ".ics");
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		FileOutputStream fout = new FileOutputStream(file);
		CalendarOutputter calendarOutputter = new CalendarOutputter();
		try {
			calendarOutputter.output(calendar, fout);
		} catch (ValidationException ex) {
			Log.i("TAG", "Error: ", ex);
			return null;
		} finally {
			fout.close();
		}
		return file;
	}

	/**
	 * The folder is resolved once and cached. Anything at that path that is not a directory is
	 * deleted, and the folder is made with a single mkdir.
	 */
	private File getParentDir() {
		if (parentDir != null) {
			return parentDir;
		}
		parentDir = new File(Environment.getExternalStorageDirectory(), "CalendarPlus");
		if (!parentDir.isDirectory()) {
			parentDir.delete();
		}
		if (!parentDir.exists()) {
			parentDir.mkdir();
		}
		return parentDir;
	}

	/**
	 * Returns "" when no row matches the id.
	 */
	public String getCalendarName(long catalendarId) {
		Database database = Database.getInstance(context);
		Cursor cursor = database.query("table_calendars", new String[] {"catlendar_name"}, "catlendar_id" + "==" + catalendarId);
		String calendarName = "";
		if (cursor != null && cursor.moveToFirst()) {
			calendarName = cursor.getString(0);
		} else if (cursor != null) {
			cursor.close();
		}
		return calendarName;
	}

	/**
	 * Formats the current local time for use in the export file name.
	 */
	private String getCurrentDate() {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_sss");
		return dateFormat.format(calendar.getTime());
	}
}
