package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.PushSettingView;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.util.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The rule stops every server this test started, even when an assertion fails partway through.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    /**
     * Clicks every ImageButton child of the toolbar; the navigation icon that starred reads is
     * shown in such a button.
     */
    private static void tapStar(DisplayActivity display) {
        Toolbar toolbar = toolbar(display);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static boolean starred(DisplayActivity display) {
        // The star counts as set when Robolectric's drawable shadow records that the navigation
        // icon came from the star_pressed resource.
        return shadowOf(toolbar(display).getNavigationIcon()).getCreatedFromResId() == R.drawable.star_pressed;
    }

    private static Bookmark local(String assetId) {
        // Returns null when no row exists for the id, which the unstar and delete checks below
        // wait for.
        return DatabaseHelper.getInstance().getBookmarkByAssetId(assetId, true);
    }

    private static Activity sideMenu(Activity from, String item) throws Exception {
        from.findViewById(R.id.side_menu_content).findViewWithTag(item).performClick();
        return AppHost.follow(from);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps Edit/Done in the list's toolbar and returns its new label. */
    private static String editOrDone(Activity list) throws Exception {
        TextView action = list.findViewById(R.id.tv_action);
        ((View) action.getParent()).performClick();
        // An always-true condition makes await run the main looper for a single 20 ms step before
        // the label is read.
        AppHost.await(() -> true);
        return action.getText().toString();
    }

    @Test
    public void starCreatesAndDeletesBookmarksListEditsAndOpensThemOfflineChangesFollow() throws Exception {
        server = AppHost.startServer();
        DisplayActivity start = (DisplayActivity) AppHost.follow(AppHost.launch());
        PushSettingView prompt = start.findViewById(R.id.pushSetting);
        assertFalse(starred(start));

        // The first tap stores 1001 as synced with push enabled, sends one request and shows the
        // push prompt.
        tapStar(start);
        assertTrue(AppHost.await(prompt::isShown));
        assertTrue(starred(start) && local("1001").isSynced() && local("1001").isPushEnabled());
        assertEquals(1, server.getRequestCount("me/bookmarks"));
        ((ViewGroup) prompt.getChildAt(1)).getChildAt(0).performClick();
        assertTrue(AppHost.await(() -> !prompt.isShown()));
        assertFalse(local("1001").isPushEnabled());
        assertEquals(3, server.getRequestCount("me/bookmarks"));

        // Unstarring removes the row and sends the fourth request. Starring again brings the row
        // back for the steps that follow.
        tapStar(start);
        assertTrue(AppHost.await(() -> local("1001") == null));
        assertFalse(starred(start));
        assertEquals(4, server.getRequestCount("me/bookmarks"));
        tapStar(start);
        assertTrue(AppHost.await(() -> local("1001") != null));

        EditText search = start.findViewById(R.id.et_search);
        search.setText("Hafen");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search "Hafen" opens another DisplayActivity, whose star stores asset 1002.
        DisplayActivity hafen = (DisplayActivity) AppHost.follow(start);
        tapStar(hafen);
        assertTrue(AppHost.await(() -> local("1002") != null));

        Activity list = sideMenu(hafen, "BOOKMARKS");
        RecyclerView rows = list.findViewById(R.id.list_view);
        // Row 0 holds 1002's bookmark and row 1 holds 1001's, and the steps below rely on that
        // order.
        assertTrue(AppHost.await(() -> rows.getChildCount() == 2));
        assertEquals("Hafenrundfahrt", text(rows.getChildAt(0), R.id.title));
        assertEquals("Stadtmagazin Willkommen", text(rows.getChildAt(1), R.id.title));
        // Expects a weekday word with an optional dot, a comma, then a day.month.year date and a
        // 24-hour time.
        assertTrue(text(rows.getChildAt(0), R.id.date).matches("\\w+\\.?, \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        ImageView icon = rows.getChildAt(1).findViewById(R.id.bPreviewImg);
        // The icon counts as loaded only once its drawable is a bitmap 120 pixels wide.
        assertTrue(AppHost.await(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 120));
        // The push switch in 1001's row turns off the push flag of that stored bookmark.
        rows.getChildAt(1).findViewById(R.id.push_clickable_area).performClick();
        assertTrue(AppHost.await(() -> !local("1001").isPushEnabled()));

        // Edit switches the list into selection mode and its label to Done. A tap on a row now
        // selects the row instead of opening it, and with one row selected the button reads
        // "Delete selected".
        assertEquals("Done", editOrDone(list));
        rows.getChildAt(0).performClick();
        TextView delete = list.findViewById(R.id.tv_delete);
        assertEquals("Delete selected", delete.getText().toString());
        delete.performClick();
        assertTrue(AppHost.await(() -> rows.getChildCount() == 1 && local("1002") == null));
        // Leaving edit mode brings back "Edit", so a tap on the remaining row opens its asset,
        // which still shows as starred.
        assertEquals("Edit", editOrDone(list));
        rows.getChildAt(0).performClick();
        DisplayActivity reopened = (DisplayActivity) AppHost.follow(list);
        assertTrue(starred(reopened));

        // With the server down, unstarring 1001 keeps its row and marks it deleted. Starring 1002
        // again stores it as not synced.
        server.stop();
        tapStar(reopened);
        assertTrue(AppHost.await(() -> local("1001").isDeleted()));
        assertFalse(starred(reopened));
        tapStar(hafen);
        assertTrue(AppHost.await(() -> local("1002") != null && !local("1002").isSynced()));

        // After the restart, the start screen shows 1001 as starred and its row is no longer
        // marked deleted. 1002 stays unsynced until the connectivity broadcast, which sends
        // exactly one request and marks it synced.
        server.restart();
        DisplayActivity again = (DisplayActivity) sideMenu(reopened, "START");
        assertTrue(starred(again));
        assertFalse(local("1001").isDeleted());
        int sent = server.getRequestCount("me/bookmarks");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.await(() -> local("1002").isSynced()));
        assertEquals(sent + 1, server.getRequestCount("me/bookmarks"));

        Activity all = sideMenu(again, "BOOKMARKS");
        RecyclerView allRows = all.findViewById(R.id.list_view);
        assertTrue(AppHost.await(() -> allRows.getChildCount() == 2));
        editOrDone(all);
        delete = all.findViewById(R.id.tv_delete);
        // With nothing selected the button reads "Delete all". It removes both rows, shows the
        // empty layout and sends two more requests.
        assertEquals("Delete all", delete.getText().toString());
        delete.performClick();
        assertTrue(AppHost.await(() -> all.findViewById(R.id.no_bookmarks_layout).isShown()));
        assertTrue(local("1001") == null && local("1002") == null);
        assertEquals(sent + 3, server.getRequestCount("me/bookmarks"));

        // This bookmark exists only in the local database. Opening it shows the no_tracking_result
        // toast, and the list screen stays open instead of finishing.
        Bookmark withdrawn = new Bookmark();
        withdrawn.setAssetId("9999");
        withdrawn.setTitle("Archiv");
        DatabaseHelper.getInstance().insertOrUpdateBookmark(withdrawn);
        Activity stale = sideMenu(again, "BOOKMARKS");
        RecyclerView staleRows = stale.findViewById(R.id.list_view);
        assertTrue(AppHost.await(() -> staleRows.getChildCount() == 1));
        staleRows.getChildAt(0).performClick();
        assertTrue(AppHost.await(() -> stale.getString(R.string.no_tracking_result).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(stale.isFinishing());
    }
}
