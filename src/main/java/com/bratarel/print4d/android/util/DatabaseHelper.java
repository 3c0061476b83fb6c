/*
 * Keeps bookmarks and cached layer states in a local SQLite database, reached through one shared
 * instance that opens a writable connection when the class is first used and creates or migrates
 * both tables at that moment. Bookmark writes turn booleans into 1/0 integers, and reads turn them
 * back through a single cursor-mapping method. Deleting a synced bookmark only sets is_deleted, so
 * default reads hide the row while reads with includeDeleted still return it. Layer states are
 * looked up by layer id and stamped with the current time on insert and update.
 */
package com.bratarel.print4d.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.CachedLayerState;
import com.bratarel.print4d.android.parser.BookmarkParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * Built when the class loads, so Print4DManager must already hold a context by the first call
	 * that touches this class; the constructor opens the database right away.
	 */
	private static final DatabaseHelper INSTANCE = new DatabaseHelper(Print4DManager.getContext());

	private static final String DATABASE_NAME = "print4ddb";
	public static final String TABLE_BOOKMARKS = "bookmarks";
	public static final String BOOKMARK_ASSET_ID = "asset_id";
	private static final String BOOKMARK_BRAND_NAME = "brandname";
	private static final String BOOKMARK_CREATION_DATE = "creation_date";
	private static final String BOOKMARK_ICON_PATH = "icon_path";
	private static final String BOOKMARK_IS_SYNCED = "is_synced";
	private static final String BOOKMARK_IS_DELETED = "is_deleted";
	private static final String BOOKMARK_TITLE = "title";
	private static final String BOOKMARK_PUSH_ENABLED = "push_enabled";
	/**
	 * Schema for new installs: asset_id is the primary key, so there is one row per asset, and
	 * push_enabled, is_synced and is_deleted hold booleans as INTEGER 0/1.
	 */
	private static final String BOOKMARKS_TABLE_CREATE_STMT = "CREATE TABLE " + TABLE_BOOKMARKS + " (" + BOOKMARK_ASSET_ID + " TEXT PRIMARY KEY," + BOOKMARK_BRAND_NAME + " TEXT," + BOOKMARK_CREATION_DATE + " INTEGER," + BOOKMARK_ICON_PATH + " TEXT," + BOOKMARK_PUSH_ENABLED + " INTEGER," + BOOKMARK_TITLE + " TEXT," + BOOKMARK_IS_SYNCED + " INTEGER," + BOOKMARK_IS_DELETED + " INTEGER" + " );";
	private static final String TABLE_CACHED_LAYER_STATE = "cached_layer_state";
	private static final String CACHED_LAYER_ID = "layer_id";
	private static final String CACHED_LAYER_STATE = "state";
	private static final String CACHED_LAYER_STATE_SET = "state_set";
	private static final String CACHED_LAYER_LAST_UPDATE = "last_update";

	/**
	 * One writable connection shared by every method, opened in the constructor and closed in
	 * finalize.
	 */
	private SQLiteDatabase db;

	private DatabaseHelper(Context context) {
		// Schema version 4: SQLiteOpenHelper runs onUpgrade when the stored version is lower and
		// onCreate when no database exists yet.
		super(context, DATABASE_NAME, null, 4);

		// Opening here makes onCreate or onUpgrade run during construction rather than at the
		// first query.
		db = getWritableDatabase();
	}

	public static DatabaseHelper getInstance() {
		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Creating database...");
		db.execSQL(BOOKMARKS_TABLE_CREATE_STMT);
		// Rows get a surrogate autoincrement key and layer_id has no unique constraint, so several
		// rows can share one layer id.
		db.execSQL("CREATE TABLE " + TABLE_CACHED_LAYER_STATE + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CACHED_LAYER_ID + " TEXT," +
				CACHED_LAYER_STATE + " INTEGER," +
				CACHED_LAYER_STATE_SET + " INTEGER," +
				CACHED_LAYER_LAST_UPDATE + " INTEGER" +
				" );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs for every stored version below its number, so an old database climbs
		// through all later steps in order; for example, version 2 runs the steps for 3 and 4.
		if (oldVersion < 2) {
			Log.d(TAG, "Updating db to version 2...");
			db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " ADD COLUMN " + BOOKMARK_ICON_PATH + " TEXT;");
		}

		if (oldVersion < 3) {
			Log.d(TAG, "Updating db to version 3...");
			// Rows already present get push enabled through the default 1.
			db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " ADD COLUMN " + BOOKMARK_PUSH_ENABLED + " INTEGER DEFAULT 1;");
		}

		if (oldVersion < 4) {
			Log.d(TAG, "Updating db to version 4...");
			// Rebuilds bookmarks by copying into temp, dropping, recreating and copying back, all
			// in one transaction; the rebuilt table has six columns, and the sync and delete flags
			// are added after it.
			try {
				db.beginTransaction();
				db.execSQL("CREATE TABLE temp (asset_id TEXT PRIMARY KEY, title TEXT, brandname TEXT, creation_date INTEGER, icon_path TEXT, push_enabled INTEGER);\n");
				db.execSQL("INSERT INTO temp SELECT asset_id, title, brandname, creation_date, creation_date, push_enabled FROM bookmarks;\n");
				db.execSQL("DROP TABLE bookmarks;\n");
				db.execSQL("CREATE TABLE bookmarks (asset_id TEXT PRIMARY KEY, title TEXT, brandname TEXT, creation_date INTEGER, icon_path TEXT, push_enabled INTEGER);\n");
				db.execSQL("INSERT INTO bookmarks SELECT * FROM temp;\n");
				db.execSQL("DROP TABLE temp;\n");
				// Without this mark, endTransaction rolls back every statement of the rebuild.
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				Log.e(TAG, e.getClass().getSimpleName(), e);
			}
			finally {
				db.endTransaction();
			}

			// Existing rows count as synced and not deleted, from the column defaults 1 and 0.
			db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " ADD COLUMN is_synced INTEGER DEFAULT 1;\n");
			db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " ADD COLUMN is_deleted INTEGER DEFAULT 0;\n");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "Closing database...");
		db.close();
		super.finalize();
	}

	/**
	 * Inserts a bookmark into the database.
	 * If a bookmark with the given assetId is already in the db, the method will overwrite its values
	 * instead of adding a new bookmark.
	 *
	 * @param bookmarkToAdd
	 */
	public void insertOrUpdateBookmark(Bookmark bookmarkToAdd) {
		if (bookmarkToAdd == null) {
			return;
		}

		// Booleans become 1 or 0 here, and getBookmarkFromCursor reads only 1 as true.
		ContentValues values = new ContentValues();
		values.put(BOOKMARK_ASSET_ID, bookmarkToAdd.getAssetId());
		values.put(BOOKMARK_BRAND_NAME, bookmarkToAdd.getBrandName());
		values.put(BOOKMARK_CREATION_DATE, bookmarkToAdd.getCreationDate());
		values.put(BOOKMARK_ICON_PATH, bookmarkToAdd.getIconPath());
		values.put(BOOKMARK_PUSH_ENABLED, bookmarkToAdd.isPushEnabled() ? 1 : 0);
		values.put(BOOKMARK_TITLE, bookmarkToAdd.getTitle());
		values.put(BOOKMARK_IS_SYNCED, bookmarkToAdd.isSynced() ? 1 : 0);
		values.put(BOOKMARK_IS_DELETED, bookmarkToAdd.isDeleted() ? 1 : 0);

		try {
			// CONFLICT_REPLACE deletes the row with the same asset_id and inserts this one, so
			// every column is overwritten, including the sync and delete flags. Failures are only
			// logged, so the caller is not told whether the write happened.
			db.insertWithOnConflict(TABLE_BOOKMARKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			Log.d(TAG, "Bookmark inserted in local db: " + BookmarkParser.toJsonString(bookmarkToAdd));
		}
		catch (Exception e) {
			Log.e(TAG, e.getClass().getSimpleName(), e);
		}
	}


	/**
	 * Removes a bookmark from the local database.
	 *
	 * @param assetIdOfBookmarkToRemove
	 */
	public void removeBookmark(String assetIdOfBookmarkToRemove) {
		try {
			// Deletes the row outright, whatever its sync or delete flags; an id with no row is
			// not an error.
			db.delete(TABLE_BOOKMARKS, BOOKMARK_ASSET_ID + "=?", new String[]{assetIdOfBookmarkToRemove});
			Log.d(TAG, "Bookmark removed from local db. AssetId: " + assetIdOfBookmarkToRemove);
		}
		catch (Exception e) {
			Log.e(TAG, e.getClass().getSimpleName(), e);
		}
	}

	/**
	 * Marks a synced bookmark as deleted instead of removing it immediately.
	 * A bookmark that is not synced yet is removed right away.
	 *
	 * @param assetIdOfBookmarkToRemove
	 */
	public void markBookmarkAsDeleted(String assetIdOfBookmarkToRemove) {
		// The default lookup hides rows already marked deleted, so a second call for the same id
		// does nothing, and neither does an unknown id.
		Bookmark bookmark = getBookmarkByAssetId(assetIdOfBookmarkToRemove);
		if (bookmark == null) {
			return;
		}

		if (bookmark.isSynced()) {
			try {
				// The row stays in the table: reads with includeDeleted still return it, while
				// default reads skip it.
				db.execSQL("UPDATE " + TABLE_BOOKMARKS + " SET " + BOOKMARK_IS_DELETED + " = 1 " +
								   "WHERE " + BOOKMARK_ASSET_ID + " = ?;", new Object[]{assetIdOfBookmarkToRemove});
				Log.d(TAG, "Bookmark marked as deleted. AssetId: " + assetIdOfBookmarkToRemove);
			}
			catch (Exception e) {
				Log.e(TAG, e.getClass().getSimpleName(), e);
			}
		}
		else {
			removeBookmark(assetIdOfBookmarkToRemove);
		}
	}

	/**
	 * Marks a bookmark as synced.
	 *
	 * @param assetId
	 */
	public void markBookmarkAsSynced(String assetId) {
		try {
			// Sets only is_synced; an id with no row changes nothing.
			db.execSQL("UPDATE " + TABLE_BOOKMARKS + " SET " + BOOKMARK_IS_SYNCED + " = 1 " +
							   "WHERE " + BOOKMARK_ASSET_ID + " = ?;", new Object[]{assetId});
			Log.d(TAG, "Bookmark marked as synced. AssetId: " + assetId);
		}
		catch (Exception e) {
			Log.e(TAG, e.getClass().getSimpleName(), e);
		}
	}

	/**
	 * Returns null for a bookmark marked deleted.
	 */
	public Bookmark getBookmarkByAssetId(final String assetId) {
		return getBookmarkByAssetId(assetId, false);
	}

	public Bookmark getBookmarkByAssetId(final String assetId, boolean includeDeleted) {
		if (assetId == null) {
			return null;
		}

		String[] selectionArgs = new String[]{assetId};
		// asset_id is the primary key, so the cursor holds at most one row.
		Cursor dbCursor = db.query(TABLE_BOOKMARKS, null, BOOKMARK_ASSET_ID + " = ?", selectionArgs, null, null, null);
		Bookmark result = null;
		if (dbCursor.moveToFirst() && !dbCursor.isAfterLast()) {
			result = getBookmarkFromCursor(dbCursor);
		}

		// The deleted filter runs after the read, not in the query, so a soft-deleted row gives
		// null unless includeDeleted is set.
		if (!includeDeleted && result != null && result.isDeleted()) {
			result = null;
		}

		dbCursor.close();
		return result;
	}

	public List<Bookmark> getBookmarks() {
		return getBookmarks(false);
	}


	public boolean hasBookmarks() {
		return hasBookmarks(false);
	}

	/**
	 * LIMIT 1 makes the count either 0 or 1, which answers the question without loading every row.
	 */
	public boolean hasBookmarks(boolean includeDeleted) {
		String[] columns = new String[]{BOOKMARK_ASSET_ID};
		String selection = includeDeleted ? null : BOOKMARK_IS_DELETED + " = ?";
		// The flag is compared to the string "0"; with includeDeleted, both the selection and its
		// arguments are null, so every row counts.
		String[] selectionArgs = includeDeleted ? null : new String[]{"0"};
		String sortOrder = BOOKMARK_CREATION_DATE + " DESC";
		String limit = "1";
		Cursor cursor = db.query(TABLE_BOOKMARKS, columns, selection, selectionArgs, null, null, sortOrder, limit);
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	/**
	 * Returns rows newest first by creation_date; an empty table gives an empty list, never null.
	 */
	public List<Bookmark> getBookmarks(boolean includeDeleted) {
		List<Bookmark> result = new ArrayList<>();
		String selection = includeDeleted ? null : BOOKMARK_IS_DELETED + " = ?";
		String[] selectionArgs = includeDeleted ? null : new String[]{"0"};
		String sortOrder = BOOKMARK_CREATION_DATE + " DESC";
		Cursor cursor = db.query(TABLE_BOOKMARKS, null, selection, selectionArgs, null, null, sortOrder);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Bookmark bookmark = getBookmarkFromCursor(cursor);
				// A row with a null or empty asset_id maps to null and is skipped instead of
				// ending the loop.
				if (bookmark == null) {
					cursor.moveToNext();
					continue;
				}

				result.add(bookmark);
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	/**
	 * Maps the cursor's current row to a Bookmark without moving the cursor, and returns null when
	 * asset_id is null or empty.
	 */
	private Bookmark getBookmarkFromCursor(Cursor dbCursor) {
		int assetIdColumnIndex = dbCursor.getColumnIndex(BOOKMARK_ASSET_ID);
		String assetId = dbCursor.getString(assetIdColumnIndex);

		if (TextUtils.isEmpty(assetId)) {
			return null;
		}

		int titleColumnIndex = dbCursor.getColumnIndex(BOOKMARK_TITLE);
		int brandNameColumnIndex = dbCursor.getColumnIndex(BOOKMARK_BRAND_NAME);
		int creationDateColumnIndex = dbCursor.getColumnIndex(BOOKMARK_CREATION_DATE);
		int iconPathColumnIndex = dbCursor.getColumnIndex(BOOKMARK_ICON_PATH);
		int pushEnabledColumnIndex = dbCursor.getColumnIndex(BOOKMARK_PUSH_ENABLED);

		Bookmark bookmark = new Bookmark();
		bookmark.setAssetId(assetId);
		bookmark.setTitle(dbCursor.getString(titleColumnIndex));
		bookmark.setBrandName(dbCursor.getString(brandNameColumnIndex));
		bookmark.setCreationDate(dbCursor.getLong(creationDateColumnIndex));
		bookmark.setIconPath(dbCursor.getString(iconPathColumnIndex));
		bookmark.setPushEnabled(dbCursor.getInt(pushEnabledColumnIndex) == 1);

		// getColumnIndex returns -1 when the column is absent from the cursor, and the flag is
		// then left unset on the Bookmark.
		int isDeletedColumnIndex = dbCursor.getColumnIndex(BOOKMARK_IS_DELETED);
		if (isDeletedColumnIndex >= 0) {
			bookmark.setDeleted(dbCursor.getInt(isDeletedColumnIndex) == 1);
		}

		int isSyncedColumnIndex = dbCursor.getColumnIndex(BOOKMARK_IS_SYNCED);
		if (isSyncedColumnIndex >= 0) {
			bookmark.setSynced(dbCursor.getInt(isSyncedColumnIndex) == 1);
		}

		return bookmark;
	}

	/**
	 * Always inserts a new row, even when the layer id already has one; last_update takes the
	 * current time in milliseconds, and the object's own last update is not read.
	 */
	public void addCachedLayerState(CachedLayerState stateToAdd) {
		if (stateToAdd == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(CACHED_LAYER_ID, stateToAdd.getLayerId());
		values.put(CACHED_LAYER_STATE_SET, stateToAdd.getStateSet());
		values.put(CACHED_LAYER_STATE, stateToAdd.getState());
		values.put(CACHED_LAYER_LAST_UPDATE, new Date().getTime());

		db.insert(TABLE_CACHED_LAYER_STATE, null, values);
	}

	public void updateCachedLayerState(String layerId, int newState) {
		if (layerId == null) {
			return;
		}

		String selection = CACHED_LAYER_ID + "=?";
		String[] selectionArgs = new String[]{layerId};
		ContentValues values = new ContentValues();
		values.put(CACHED_LAYER_STATE, newState);
		// state_set receives the current time here, while addCachedLayerState stores the value
		// taken from the object.
		values.put(CACHED_LAYER_STATE_SET, new Date().getTime());
		values.put(CACHED_LAYER_LAST_UPDATE, new Date().getTime());
		// Updates every row with this layer id; when none match, nothing is written and no row is
		// created.
		db.update(TABLE_CACHED_LAYER_STATE, values, selection, selectionArgs);
	}

	public void deleteCachedLayerState(String layerId) {
		if (layerId == null) {
			return;
		}

		String selection = CACHED_LAYER_ID + "=?";
		String[] selectionArgs = new String[]{layerId};
		// Removes every row for the layer id.
		db.delete(TABLE_CACHED_LAYER_STATE, selection, selectionArgs);
	}

	public CachedLayerState getCachedLayerState(String layerId) {
		String[] columns = new String[]{CACHED_LAYER_ID, CACHED_LAYER_STATE, CACHED_LAYER_STATE_SET, CACHED_LAYER_LAST_UPDATE};
		String selection = CACHED_LAYER_ID + " = ?";
		// String.valueOf turns a null layerId into the text "null", and that text is what gets
		// searched.
		String[] selectionArgs = new String[]{String.valueOf(layerId)};
		Cursor cursor = db.query(TABLE_CACHED_LAYER_STATE, columns, selection, selectionArgs, null, null, null);

		// Only the first row of the cursor is read, so when a layer id has several rows, just one
		// of them is returned.
		if (cursor.moveToFirst()) {
			int layerIdColumnIndex = cursor.getColumnIndex(CACHED_LAYER_ID);
			int stateColumnIndex = cursor.getColumnIndex(CACHED_LAYER_STATE);
			int stateSetColumnIndex = cursor.getColumnIndex(CACHED_LAYER_STATE_SET);
			int lastUpdateColumnIndex = cursor.getColumnIndex(CACHED_LAYER_LAST_UPDATE);
			CachedLayerState state = new CachedLayerState();
			state.setLayerId(cursor.getString(layerIdColumnIndex));
			state.setState(cursor.getInt(stateColumnIndex));
			state.setStateSet(cursor.getLong(stateSetColumnIndex));
			state.setLastUpdate(cursor.getLong(lastUpdateColumnIndex));

			cursor.close();
			return state;
		}

		cursor.close();
		// Returns null when no row exists for the id.
		return null;
	}
}
