/*
 * Replaces Robolectric's DownloadManager query so that results come back with the column types a
 * device uses. The shadow's own cursor still applies the query's filters. Each of its rows is
 * copied into a MatrixCursor with seven fixed columns: id, sizes and byte counts as longs, status
 * as an int, and URIs and title as strings. The source cursor is closed before the copy is
 * returned.
 */
package com.garratec.abctest;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** Robolectric's download queue, answering queries with every column typed as a device's does. */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
    /**
     * The order here sets the column order of the returned cursor, whatever order the parent
     * cursor uses.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor found = super.query(query);
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        while (found.moveToNext()) {
            // Values are looked up by column name, so each value is read from the parent cursor's
            // matching column, wherever it sits, and written in COLUMNS order.
            rows.addRow(new Object[]{found.getLong(found.getColumnIndex(COLUMNS[0])), found.getInt(found.getColumnIndex(COLUMNS[1])),
                    found.getLong(found.getColumnIndex(COLUMNS[2])), found.getLong(found.getColumnIndex(COLUMNS[3])),
                    found.getString(found.getColumnIndex(COLUMNS[4])), found.getString(found.getColumnIndex(COLUMNS[5])), found.getString(found.getColumnIndex(COLUMNS[6]))});
        }
        // Callers receive only the copy, so the parent cursor is closed here.
        found.close();
        return rows;
    }
}
