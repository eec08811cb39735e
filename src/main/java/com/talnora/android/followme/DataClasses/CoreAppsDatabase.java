/*
 * Maps rows of the show database onto plain objects by reflection. query assembles SELECT * over
 * the table that tableName derives from the class, rawQuery runs any SQL through the current
 * ShowDatabase, and read fills a new instance from each row, matching columns to fields by name
 * while value converts by field type. load is query limited to one row.
 */
package com.talnora.android.followme.DataClasses;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talnora.android.followme.FMDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of the show database as objects: a class reads the table named after it (Event from
 * events), each column into the public field of the same name; epoch seconds become Dates.
 */
public class CoreAppsDatabase {

	private static final String TAG = "CoreAppsDatabase";

	private final Context context;

	private CoreAppsDatabase(Context context) {
		// Holding only the application context keeps an instance from pinning an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * A new, cheap instance on each call; the database is looked up again on every query, so a
	 * database put in place by a sync is picked up.
	 */
	public static CoreAppsDatabase getInstance(Context context) {
		return new CoreAppsDatabase(context);
	}

	private ShowDatabase database() {
		return FMDatabase.getDatabase(context);
	}

	public static String tableName(Class<?> type) {
		String name = type.getSimpleName();
		// Lower-cases the first letter and adds s: Event gives events, RoutePoint gives
		// routePoints.
		return Character.toLowerCase(name.charAt(0)) + name.substring(1) + "s";
	}

	public boolean hasResults(String sql, String[] args) {
		return database().queryHasResults(sql, args);
	}

	public <T> List<T> query(Class<T> type, String where, String[] args, String groupBy, String orderBy) {
		return query(type, where, args, groupBy, orderBy, null);
	}

	public <T> List<T> query(Class<T> type, String where, String[] args, String groupBy, String orderBy, String limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName(type));
		// where, groupBy, orderBy and limit go into the SQL as given; only args are bound as
		// parameters, so values belong there.
		if (where != null && where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (groupBy != null && groupBy.length() > 0) {
			sql.append(" GROUP BY ").append(groupBy);
		}
		if (orderBy != null && orderBy.length() > 0) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null && limit.length() > 0) {
			sql.append(" LIMIT ").append(limit);
		}
		return rawQuery(type, sql.toString(), args);
	}

	public <T> List<T> rawQuery(Class<T> type, String sql, String[] args) {
		List<T> rows = new ArrayList<T>();
		QueryResults results = database().rawQuery(sql, args);
		while (results.moveToNext()) {
			rows.add(read(type, results));
		}
		return rows;
	}

	public <T> T load(Class<T> type, String where, String[] args) {
		List<T> rows = query(type, where, args, null, null, "1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static <T> T read(Class<T> type, Cursor cursor) {
		try {
			// Needs a public no-argument constructor; any reflection failure is logged and
			// rethrown as IllegalStateException.
			T row = type.getDeclaredConstructor().newInstance();
			// getFields covers public fields, inherited ones too; a missing column or SQL NULL
			// leaves the field at its default.
			for (Field field : type.getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				int column = cursor.getColumnIndex(field.getName());
				if (column < 0 || cursor.isNull(column)) {
					continue;
				}
				field.set(row, value(field.getType(), cursor, column));
			}
			return row;
		} catch (Exception e) {
			Log.e(TAG, "Cannot read a " + type.getSimpleName(), e);
			throw new IllegalStateException(e);
		}
	}

	private static Object value(Class<?> type, Cursor cursor, int column) {
		if (type == String.class) {
			return cursor.getString(column);
		} else if (type == Date.class) {
			// Dates are stored as epoch seconds: 60 becomes 60000 ms.
			return new Date(cursor.getLong(column) * 1000L);
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(column);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(column);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(column);
		} else if (type == double.class || type == Double.class || type == Number.class) {
			return cursor.getDouble(column);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(column) != 0;
		}
		// Any other field type receives the column's text.
		return cursor.getString(column);
	}
}
