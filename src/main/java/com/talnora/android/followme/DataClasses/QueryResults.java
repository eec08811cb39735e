/*
 * Copies every row of a cursor into a MatrixCursor and closes the source, so the results stay
 * readable after the database cursor is gone.
 */
package com.talnora.android.followme.DataClasses;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * The rows of a query held in memory, so that callers need not close it.
 */
public class QueryResults extends MatrixCursor {

	public QueryResults(Cursor cursor) {
		super(cursor.getColumnNames(), Math.max(cursor.getCount(), 1));
		int columns = cursor.getColumnCount();
		while (cursor.moveToNext()) {
			Object[] row = new Object[columns];
			for (int i = 0; i < columns; i++) {
				// Values keep their SQLite type: integers as Long, floats as Double, blobs as byte
				// arrays, anything else as text.
				switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row[i] = cursor.getLong(i);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row[i] = cursor.getDouble(i);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row[i] = cursor.getBlob(i);
						break;
					case Cursor.FIELD_TYPE_NULL:
						row[i] = null;
						break;
					default:
						row[i] = cursor.getString(i);
				}
			}
			addRow(row);
		}
		cursor.close();
	}

	public QueryResults() {
		// No columns and no rows: getColumnIndex gives -1 for any name and moveToNext gives false,
		// which ShowDatabase returns for a failed query.
		super(new String[0]);
	}
}
