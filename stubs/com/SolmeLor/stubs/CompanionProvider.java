/*
 * Keeps its rows only in this instance's list; getType gives null, and update and delete change
 * nothing and return 0.
 */
package com.SolmeLor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the companion app's content provider, registered in a run by register(). Each insert keeps one row, the newline-separated device names under NAMES; query returns the
 * rows in that order, an id in column 0 and the names in column 1, so row n is channel n.
 */
public class CompanionProvider extends ContentProvider {
    public static final String NAMES = "names";

    private final List<String> rows = new ArrayList<>();

    /** Registers a provider under the companion's authority, holding these rows: row n is channel n. */
    public static void register(String... rows) {
        CompanionProvider companion = Robolectric.setupContentProvider(CompanionProvider.class, "com.SolmeLor.ForceTubeVRChannels");
        for (String names : rows) {
            ContentValues row = new ContentValues();
            row.put(NAMES, names);
            companion.insert(Uri.parse("content://com.SolmeLor.ForceTubeVRChannels"), row);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values.getAsString(NAMES));
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", NAMES});
        for (int i = 0; i < rows.size(); i++) {
            cursor.addRow(new Object[]{i, rows.get(i)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
