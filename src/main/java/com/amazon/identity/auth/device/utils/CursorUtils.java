package com.amazon.identity.auth.device.utils;

import android.database.Cursor;

public final class CursorUtils {
        
        /**
         * If the column exists in the cursor, will return the string value.
         * If the column does not exist in the cursor, will return null.
         * This means callers do not need to check whether the column exists
         * in the cursor beforehand.
         *
         * @param cursor the cursor to fetch the string value
         * @param columnName the name of the string column
         * @return The string for the given column name in a cursor.
         * Null if the column does not exist in the cursor.
         */
        public static String getColumnString(final Cursor cursor, final String columnName) {
                final int columnIndex = cursor.getColumnIndex(columnName);
                // getColumnIndex reports a missing column as -1. Passing -1 to getString would
                // fail, so a missing column returns null here instead.
                if (columnIndex == -1) {
                        return null;
                }
                return cursor.getString(columnIndex);
        }
}
