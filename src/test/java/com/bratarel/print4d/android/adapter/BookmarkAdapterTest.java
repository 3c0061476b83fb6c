/*
 * Persists three bookmarks through DatabaseHelper, loads them via the bookmark manager into
 * BookmarkAdapter, and shows it in a RecyclerView inside a bare Activity. Outside edit mode, a tap
 * reaches the click listener with asset id and position and selects nothing. In edit mode, taps
 * change the selection, the checkboxes and the count passed to the selection listener, and they
 * reach no click listener. The test also covers removal, the rule that an empty selection means
 * every id, and removing the last bookmark.
 */
package com.bratarel.print4d.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.util.DatabaseHelper;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BookmarkAdapterTest {

    /**
     * Set by the test before the row helpers are used.
     */
    private RecyclerView list;

    private View row(int position) {
        // Idling the main looper lets pending layout and binding run; otherwise the view holder
        // lookup can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean checked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void editModeTapsToggleSelectionAndEmptySelectionDeletesAll() {
        for (String id : new String[]{"a", "b", "c"}) {
            Bookmark b = new Bookmark();
            b.setAssetId(id);
            b.setTitle(id.toUpperCase());
            // The creation dates come from the char codes 97, 98 and 99. Rows are expected in the
            // order a, b, c, as the tap on row 1 reports "b@1".
            b.setCreationDate(id.charAt(0));
            DatabaseHelper.getInstance().insertOrUpdateBookmark(b);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // The adapter starts empty; `setData` fills it later.
        BookmarkAdapter adapter = new BookmarkAdapter(new ArrayList<Bookmark>(), activity.getResources().getBoolean(R.bool.optional_push));
        list.setAdapter(adapter);
        activity.setContentView(list);
        List<String> clicked = new ArrayList<>();
        List<Integer> selectedCounts = new ArrayList<>();
        adapter.setBookmarkClickListener((bookmark, pos) -> clicked.add(bookmark.getAssetId() + "@" + pos));
        adapter.setBookmarkSelectionListener(selectedIds -> selectedCounts.add(selectedIds.size()));
        adapter.setData(ManagerProvider.getBookmarkManager().getPersistedBookmarks());
        adapter.setEditMode(false);

        row(1).performClick();
        assertEquals(Arrays.asList("b@1"), clicked);
        assertTrue(adapter.getSelections().isEmpty());

        adapter.clearSelections();
        adapter.setEditMode(true);
        row(0).performClick();
        row(2).performClick();
        // Tapping rows 0 and 2 selects a and c, and their checkboxes are ticked.
        assertEquals(new HashSet<>(Arrays.asList("c", "a")), adapter.getSelections());
        assertTrue(checked(0) && !checked(1) && checked(2));
        row(0).performClick();
        assertEquals(new HashSet<>(Arrays.asList("a")), adapter.getSelections());
        assertFalse(checked(0));
        assertEquals(1, (int) selectedCounts.get(selectedCounts.size() - 1));
        // Edit-mode taps never reached the click listener, so only the first tap is recorded.
        assertEquals(1, clicked.size());

        // Removing a bookmark returns true here and clears the selection. The selection listener
        // then reports a count of 0.
        assertTrue(adapter.removeBookmark("a"));
        assertTrue(adapter.getSelections().isEmpty());
        assertEquals(0, (int) selectedCounts.get(selectedCounts.size() - 1));

        // Takes the selection when it is non-empty, otherwise every id. With nothing selected,
        // that is b and c.
        Set<String> toDelete = adapter.getSelections().size() > 0 ? adapter.getSelections() : adapter.getAllBookmarkIds();
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), toDelete);
        assertTrue(adapter.removeBookmark("c"));
        row(0).performClick();
        assertEquals(new HashSet<>(Arrays.asList("b")), adapter.getSelections());
        // Removing b, the last bookmark, returns false and leaves the adapter with no items.
        assertFalse(adapter.removeBookmark("b"));
        assertEquals(0, adapter.getItemCount());
    }
}
