/*
 * Checks DatabaseHelper over the print4ddb database. A version 1 file built by hand must upgrade
 * and keep its bookmarks and layer states. Bookmark rows must be replaced by asset id, listed
 * newest first, and hidden or dropped when marked deleted. The a_ and b_ prefixes give the run
 * order that the class comment requires.
 */
package com.bratarel.print4d.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.bratarel.print4d.android.data.Bookmark;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The helper opens its database once per process: the upgrade case must come first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseHelperTest {

    /**
     * Sets only the id, title, creation time and synced flag; every other field keeps the value a
     * new Bookmark has.
     */
    private static Bookmark bookmark(String id, String title, long created, boolean synced) {
        Bookmark b = new Bookmark();
        b.setAssetId(id);
        b.setTitle(title);
        b.setCreationDate(created);
        b.setSynced(synced);
        return b;
    }

    /**
     * Returns asset ids in list order, so assertions check order as well as membership.
     */
    private static List<String> ids(List<Bookmark> bookmarks) {
        List<String> ids = new ArrayList<>();
        for (Bookmark b : bookmarks) {
            ids.add(b.getAssetId());
        }
        return ids;
    }

    @Test
    public void a_upgradeFromVersion1KeepsBookmarksAndLayerStates() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("print4ddb");
        // The databases folder may not exist yet in a new app, and opening the file needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old schema has no columns for push, synced or deleted state, which the assertions
        // below read after the upgrade.
        v1.execSQL("CREATE TABLE bookmarks (asset_id TEXT PRIMARY KEY, title TEXT, brandname TEXT, creation_date INTEGER);");
        v1.execSQL("CREATE TABLE cached_layer_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, layer_id TEXT, state INTEGER, state_set INTEGER, last_update INTEGER);");
        v1.execSQL("INSERT INTO bookmarks VALUES (?, ?, ?, ?);", new Object[]{"1002", "Hafenfest", "Stadtmagazin", 1500000000000L});
        v1.execSQL("INSERT INTO cached_layer_state (layer_id, state, state_set, last_update) VALUES (?, ?, ?, ?);", new Object[]{"p1", 1, 42L, 42L});
        // The stored version 1 is what makes the helper treat this file as old when it first opens
        // it.
        v1.setVersion(1);
        v1.close();

        DatabaseHelper db = DatabaseHelper.getInstance();
        Bookmark kept = db.getBookmarkByAssetId("1002");
        assertEquals("Hafenfest", kept.getTitle());
        assertEquals("Stadtmagazin", kept.getBrandName());
        assertEquals(1500000000000L, kept.getCreationDate());
        // Old rows come through as push-enabled, synced and not deleted.
        assertTrue(kept.isPushEnabled() && kept.isSynced() && !kept.isDeleted());
        assertEquals(1, db.getCachedLayerState("p1").getState());
        assertEquals(42L, db.getCachedLayerState("p1").getStateSet());
    }

    @Test
    public void b_bookmarkRowsAreReplacedHiddenWhenDeletedAndNewestFirst() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Clears rows left by the upgrade test; the true flag includes deleted rows too.
        for (Bookmark b : db.getBookmarks(true)) {
            db.removeBookmark(b.getAssetId());
        }
        db.insertOrUpdateBookmark(bookmark("a", "A", 1000, true));
        db.insertOrUpdateBookmark(bookmark("b", "B", 3000, false));
        db.insertOrUpdateBookmark(bookmark("c", "C", 2000, true));
        // Saving asset id c a second time replaces its row: the list keeps three entries and the
        // title becomes C2.
        db.insertOrUpdateBookmark(bookmark("c", "C2", 2000, true));
        // Sorted by creation time descending: b at 3000, c at 2000, a at 1000.
        assertEquals(Arrays.asList("b", "c", "a"), ids(db.getBookmarks()));
        assertEquals("C2", db.getBookmarkByAssetId("c").getTitle());

        // a was synced, so it stays stored and is only flagged. b was never synced, so marking it
        // deleted removes its row, which is why the true-flag list holds c and a only.
        db.markBookmarkAsDeleted("a");
        db.markBookmarkAsDeleted("b");
        assertEquals(Arrays.asList("c"), ids(db.getBookmarks()));
        assertNull(db.getBookmarkByAssetId("a"));
        assertTrue(db.getBookmarkByAssetId("a", true).isDeleted());
        assertEquals(Arrays.asList("c", "a"), ids(db.getBookmarks(true)));

        db.markBookmarkAsDeleted("c");
        // When only deleted rows remain, the plain check is false and the true-flag check is true.
        assertTrue(!db.hasBookmarks() && db.hasBookmarks(true));
    }
}
