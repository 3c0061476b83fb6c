/*
 * Checks how BookmarkManager keeps bookmarks in step with the server. With the server up, created
 * bookmarks are synced and a delete removes the row. With it down, a create reports failure but
 * keeps an unsynced bookmark. A delete then removes unsynced bookmarks and keeps synced ones
 * flagged as deleted locally. Each helper calls an asynchronous manager method and waits for its
 * callback.
 */
package com.bratarel.print4d.android.webservices.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.util.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /**
     * Fetches the channel by asset id and waits for it, since bookmarks are created from a
     * ChannelInfo.
     */
    private static ChannelInfo channel(String assetId) throws Exception {
        AtomicReference<ChannelInfo> channel = new AtomicReference<>();
        ManagerProvider.getAssetInfoManager().retrieveChannelByAssetId(assetId, (success, result) -> channel.set(result));
        assertTrue(AppHost.await(() -> channel.get() != null));
        return channel.get();
    }

    private static boolean create(ChannelInfo channel) throws Exception {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        ManagerProvider.getBookmarkManager().createBookmark(channel, true, (success, bookmark) -> answer.set(success));
        assertTrue(AppHost.await(() -> answer.get() != null));
        return answer.get();
    }

    private static List<String> delete(String... assetIds) throws Exception {
        List<String> answers = new ArrayList<>();
        // Collects one "success id" string per asset id and waits until there are as many answers
        // as ids passed.
        ManagerProvider.getBookmarkManager().deleteBookmarks(Arrays.asList(assetIds), (success, id) -> answers.add(success + " " + id));
        assertTrue(AppHost.await(() -> answers.size() == assetIds.length));
        return answers;
    }

    private static List<String> ids(List<Bookmark> bookmarks) {
        List<String> ids = new ArrayList<>();
        for (Bookmark b : bookmarks) {
            ids.add(b.getAssetId());
        }
        return ids;
    }

    @Test
    public void withoutServerCreateStaysUnsyncedAndDeleteOnlyFlagsSyncedBookmarks() throws Exception {
        server = AppHost.startServer();
        AppHost.register();
        BookmarkManager manager = ManagerProvider.getBookmarkManager();
        ChannelInfo hafen = channel("1002"), kultur = channel("1003"), sport = channel("1004");

        assertTrue(create(hafen));
        assertTrue(create(sport));
        // Both creates reached the server, so nothing is left unsynced.
        assertTrue(manager.getNotSyncedBookmarks().isEmpty());
        assertEquals(Collections.singletonList("true 1004"), delete("1004"));
        // The row is gone even when deleted rows are included: a delete the server confirms leaves
        // nothing behind.
        assertNull(DatabaseHelper.getInstance().getBookmarkByAssetId("1004", true));

        server.stop();
        server = null;
        // The create fails without a server, yet the asset is marked bookmarked and its bookmark
        // is kept as unsynced.
        assertFalse(create(kultur));
        assertTrue(kultur.getSelectedAsset().isBookmarked());
        assertEquals(Collections.singletonList("1003"), ids(manager.getNotSyncedBookmarks()));
        // Newest first: 1003 was created after 1002.
        assertEquals(Arrays.asList("1003", "1002"), ids(manager.getPersistedBookmarks()));

        // Both deletes fail without a server. 1002 was synced, so it stays as locally deleted;
        // 1003 never was, so it is gone.
        assertEquals(Arrays.asList("false 1002", "false 1003"), delete("1002", "1003"));
        assertEquals(Collections.singletonList("1002"), ids(manager.getLocallyDeletedBookmarks()));
        assertTrue(manager.getNotSyncedBookmarks().isEmpty());
        // No bookmark counts as persisted, though the flagged row of 1002 remains.
        assertFalse(manager.hasPersistedBookmarks());
    }
}
