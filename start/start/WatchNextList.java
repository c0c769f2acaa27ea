/*
 * Holds Watch Next rows in an in-memory map under Robolectric, so the app's inserts, deletes and
 * queries on TvContract.WatchNextPrograms land here. television() must run first: it registers
 * this provider under TvContract.AUTHORITY with the report sink, and each insert or actual delete
 * then sends one line to that sink. tap() reads the rows back through the content resolver, which
 * reaches this same instance.
 */
package start;

import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the TV home screen's part, which is the host's and not the app's: the provider of
 * TvContract.WatchNextPrograms, the launcher's "Watch Next" row. It keeps the inserted rows in memory, deletes them
 * on delete, answers queries, and reports each row's title and intent when it changes. The start registers it for --tv;
 * {@link #tap} starts a row's intent as the TV launcher does.
 */
public class WatchNextList extends ContentProvider {
    /**
     * Insertion order is kept, so query lists rows oldest first and tap ends on the newest
     * surviving row.
     */
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Incremented before use, so ids start at 1, and it never goes down, so a deleted id is never
     * handed out again.
     */
    long lastId;
    /**
     * Prints to standard output until television() sets the sink.
     */
    Consumer<String> report = System.out::println;

    /** Makes the device a television (UI mode type television) whose launcher keeps a Watch Next row. */
    static void television(Context app, Consumer<String> report) {
        // Code that reads UiModeManager.getCurrentModeType after this sees
        // UI_MODE_TYPE_TELEVISION.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // setupContentProvider returns the instance it registered, so the sink is set on the
        // provider the resolver will reach.
        Robolectric.setupContentProvider(WatchNextList.class, TvContract.AUTHORITY).report = report;
    }

    /** The user picks the newest Watch Next entry: the launcher starts its intent. */
    static void tap(Context app) throws URISyntaxException {
        String intent = null;
        // The provider ignores projection, selection and sort, so passing nulls still yields every
        // row.
        try (Cursor rows = app.getContentResolver().query(WatchNextPrograms.CONTENT_URI, null, null, null, null)) {
            while (rows != null && rows.moveToNext()) intent = rows.getString(rows.getColumnIndexOrThrow(WatchNextPrograms.COLUMN_INTENT_URI));
        }
        // Reached when there are no rows, or when the last row has no intent URI, even if earlier
        // rows have one.
        if (intent == null) throw new IllegalStateException("no entry in the Watch Next row");
        // The string must be in the "intent:" form that URI_INTENT_SCHEME parses; the new-task
        // flag is needed because app is not an Activity.
        app.startActivity(Intent.parseUri(intent, Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later edits by the caller don't change the stored row; the
        // target uri is ignored.
        rows.put(++lastId, new ContentValues(values));
        report.accept("Watch Next row " + lastId + ": " + values.getAsString(WatchNextPrograms.COLUMN_TITLE)
                + ", intent " + values.getAsString(WatchNextPrograms.COLUMN_INTENT_URI));
        // The first insert returns CONTENT_URI with /1 appended, which the app can later pass to
        // delete.
        return ContentUris.withAppendedId(WatchNextPrograms.CONTENT_URI, lastId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection and its arguments are ignored, so only a single-row URI such as the one insert
        // returned removes anything.
        long id = ContentUris.parseId(uri);
        // An unknown or already removed id returns 0 with no report, so deleting the same row
        // twice reports once.
        if (rows.remove(id) == null) return 0;
        report.accept("Watch Next row " + id + " deleted");
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The three columns are always the same, whatever projection was asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] {WatchNextPrograms._ID, WatchNextPrograms.COLUMN_TITLE, WatchNextPrograms.COLUMN_INTENT_URI});
        for (Map.Entry<Long, ContentValues> row : rows.entrySet())
            cursor.addRow(new Object[] {row.getKey(), row.getValue().getAsString(WatchNextPrograms.COLUMN_TITLE),
                    row.getValue().getAsString(WatchNextPrograms.COLUMN_INTENT_URI)});
        return cursor;
    }

    /** The app changes no row once inserted. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any update is dropped, reported as 0 rows changed, and sends no line to the report sink.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
