package com.bratarel.print4d.android.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class represents a simple sqlite database for mapping remote file urls with local
 * recources.
 *
 * @see FileMapping
 */
public class CacheDatabase extends SQLiteOpenHelper {
    public static final String TAG = CacheDatabase.class.getSimpleName();
    private static final String DATABASE_NAME = "cached_files_map";
    private static final String TABLE_MAP = "map_table";
    private static final String FILE_URL = "file_url";
    private static final String FILE_LOCAL_PATH = "local_path";
    private static final String MIME_TYPE = "mime_type";
    private static final String METADATA = "metadata";
    private static final String TIMESTAMP = "timestamp";
    /**
     * file_url is the primary key, so a url has at most one row. saveFileMapping relies on this to
     * replace a row rather than add a second one.
     */
    private static final String STMT_CREATE_MAP_TABLE = "CREATE TABLE map_table (" +
            FILE_URL + " TEXT PRIMARY KEY," +
            FILE_LOCAL_PATH + " TEXT," +
            MIME_TYPE + " TEXT," +
            METADATA + " TEXT," +
            TIMESTAMP + " INTEGER " +
            ");";
    private SQLiteDatabase database;

    /**
     * Creates a new database, with fixed name, at given context.
     *
     * @param context given context.
     */
    public CacheDatabase(Context context) {
        // Schema version 1. Raising it triggers onUpgrade, which changes nothing yet.
        super(context, DATABASE_NAME, null, 1);
        // Opening the writable database here runs onCreate on first use, so the table exists
        // before any save or lookup.
        this.database = getWritableDatabase();
    }

    /**
     * Will be called when the new database has been created.
     *
     * @param db the new database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(STMT_CREATE_MAP_TABLE);
    }

    /**
     * Will be called when the verion of database get's updated.
     *
     * @param db          the database to update.
     * @param oldVersion  old version of database.
     * @param newVersion  new version of database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no updates needed, yet
    }

    /**
     * Saves given file mapping into the database.
     *
     * @param mapping file mapping to save.
     */
    public void saveFileMapping(FileMapping mapping) {
        ContentValues values = new ContentValues();
        values.put(FILE_URL, mapping.getUrl());
        values.put(FILE_LOCAL_PATH, mapping.getLocalPath());
        // getMimeType() must not be null here. The mime string (e.g. "image/jpeg") is stored, and
        // fromString maps it back on read.
        values.put(MIME_TYPE, mapping.getMimeType().toString());
        values.put(METADATA, mapping.getMetadata());
        values.put(TIMESTAMP, mapping.getTimestamp());
        try {
            // CONFLICT_REPLACE overwrites the whole row for a url already stored, timestamp
            // included. A failure is only logged, and the caller gets no signal.
            database.insertWithOnConflict(TABLE_MAP, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Gets file mapping identified by given file url.
     *
     * @param fileUrl the file url the mapping browse for.
     * @return file mapping of given file url.
     */
    public FileMapping getFileMappingByUrl(String fileUrl) {
        // Returns null for a null url, and also when no row matches.
        if (fileUrl == null) {
            return null;
        }
        FileMapping mapping = null;
        String[] selectionArgs = {fileUrl};
        Cursor cursor = database.query(TABLE_MAP,
                null,
                FILE_URL + " = ?",
                selectionArgs,
                null,
                null,
                null);
        // moveToFirst is false on an empty result, so mapping stays null.
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            String localPath = cursor.getString(cursor.getColumnIndex(FILE_LOCAL_PATH));
            // A stored mime string that matches no MimeType gives a mapping with a null mime type.
            String mimeType = cursor.getString(cursor.getColumnIndex(MIME_TYPE));
            String metadata = cursor.getString(cursor.getColumnIndex(METADATA));
            long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
            mapping = new FileMapping(fileUrl,
                    localPath,
                    FileMapping.MimeType.fromString(mimeType),
                    metadata,
                    timestamp);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
        return mapping;
    }

    /**
     * Closes the database before it gets garbage collected
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        database.close();
        super.finalize();
    }
}
