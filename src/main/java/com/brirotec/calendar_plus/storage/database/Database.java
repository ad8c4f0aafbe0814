/*
 * Shares one SQLite connection behind synchronized insert, query, update and delete methods, and
 * getInstance rebuilds it when it has been closed. The constructor creates the helper, then open
 * stores a writable handle in a static field, so every caller uses the same connection. Apart from
 * insert returning -1 for null values, the data methods pass their arguments straight to
 * SQLiteDatabase. leftJoin builds a SELECT string and runs it through rawQuery.
 */
package com.brirotec.calendar_plus.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirotec.calendar_plus.widgets.BaseWidgetProvider;

public class Database {

	/**
	 * All three are static, so building a new instance replaces the helper and connection for
	 * every caller.
	 */
	private static SQLHelper helper;
	private static SQLiteDatabase db;
	private static Database database;

	private Database(Context context) {
		helper = new SQLHelper(context, "com.brirotec.calendar_plus.android.db", null,
				DBF.DATABASE_VERSION);
		open();
	}

	/**
	 * Lazy singleton, recreated when the database has been closed.
	 */
	public static synchronized Database getInstance(final Context context) {
		// The null check comes first because db is only set once an instance exists, so on the
		// first call db.isOpen() is never reached.
		if (database == null || !db.isOpen())
			database = new Database(context);
		return database;
	}

	public synchronized void open() {
		// Must run before any data method, since each of them dereferences db; the constructor
		// calls it.
		db = helper.getWritableDatabase();
	}

	/**
	 * Inserts a row in a table
	 * 
	 * @return Row ID of the newly inserted row
	 */
	public synchronized long insert(String table, ContentValues values) {
		// -1 is also what SQLiteDatabase.insert returns on failure, so callers cannot tell the two
		// cases apart.
		return values == null ? -1 : db.insert(table, null, values);
	}

	/**
	 * Runs a query involving all columns of a table
	 * 
	 * @return a Cursor over the result set
	 */
	public synchronized Cursor query(String table, String query) {
		// Null columns select every column, so callers index the cursor by the table's column
		// order.
		return db.query(table, null, query, null, null, null, null);
	}

	public synchronized Cursor query(String table, String query,
			String[] queryArgs) {
		return db.query(table, null, query, queryArgs, null, null, null);
	}

	public synchronized Cursor query(String table, String[] columns,
			String where) {
		return db.query(table, columns, where, null, null, null, null, null);
	}

	public synchronized Cursor query(String table, String[] columns,
			String where, String sortBy) {
		return db.query(table, columns, where, null, null, null, sortBy, null);
	}
	
	/**
	 * Runs a query with all the SQLite query options
	 * 
	 * @return a Cursor over the result set
	 */
	public synchronized Cursor query(String table, String[] columns,
			String where, String[] selectionArgs, String groupByClause,
			String havingClause, String sortBy, String limit) {
		return db.query(table, columns, where, selectionArgs, groupByClause,
				havingClause, sortBy, limit);
	}

	/**
	 * Updates the rows matching the where clause
	 * 
	 * @return the number of rows affected
	 */
	public synchronized int update(String table, String where,
			ContentValues values) {
		return db.update(table, values, where, null);
	}

	public synchronized int update(String table, String where,
			String[] whereArgs, ContentValues values) {
		return db.update(table, values, where, whereArgs);
	}

	public synchronized int delete(String table, String query) {
		// A null query deletes every row, which dropAll relies on.
		return db.delete(table, query, null);
	}

	public synchronized int delete(String table, String query, String[] args) {
		return db.delete(table, query, args);
	}

	public synchronized void dropAll() {
		// Clears the rows of only these four tables; the tables themselves stay.
		delete("table_attendies", null);
		delete("table_calendars", null);
		delete("table_events", null);
		delete("table_location", null);
	}

	public Cursor leftJoin(String tabA, String tabB, String aField,
			String bField, String[] wheres, String[] orderBy, String limit) {

		StringBuilder query = new StringBuilder();
		query.append("SELECT DISTINCT * FROM ").append(tabA)
				.append(" a LEFT JOIN ").append(tabB).append(" b ON a.")
				.append(aField).append("=b.").append(bField);

		if (wheres != null) {
			query.append(" WHERE ");
			for (int i = 0; i < wheres.length; i++) {
				if (i != 0)
					query.append(" AND ");
				// Each term gets an "a." prefix, so {"x=1","y=2"} gives " WHERE a.x=1 AND a.y=2".
				query.append("a." + wheres[i]);

			}
		}
		if (orderBy != null) {
			query.append(" ORDER BY ");
			for (int i = 0; i < orderBy.length; i++) {
				if (i != 0) {
					query.append(", ");
				}
				// Order terms get no prefix and are joined with ", ".
				query.append(orderBy[i]);
			}
		}
		if (limit != null)
			query.append(limit);

		return rawQuery(query.toString());
	}

	public synchronized Cursor rawQuery(String query) {
		// No bind arguments, so the string must be complete SQL.
		return db.rawQuery(query, null);
	}

	public synchronized void executeOnDb(String sql) {
		db.execSQL(sql);
	}

	public static void notifyWidgets(Context context) {
        BaseWidgetProvider.updateAllWidgets(context);
	}
}
