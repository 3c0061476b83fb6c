/*
 * Shows the bookmark list in a fragment. When a bookmark is tapped, it looks up the channel for
 * the bookmark's asset, opens DisplayActivity with it and closes itself. An asset sent from a push
 * is not opened here: it is returned to the caller as a RESULT_OK result with an asset_id extra
 * and an optional layer_id extra, and the screen finishes. Back presses go to the list fragment
 * first.
 */
package com.bratarel.print4d.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.adapter.BookmarkAdapter;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.fragments.BookmarksListFragment;
import com.bratarel.print4d.android.webservices.RequestCallback;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

public class BookmarksActivity extends BaseActivity implements BookmarkAdapter.OnBookmarkClickListener {

    public static final String TAG = BookmarksActivity.class.getSimpleName();

    private BookmarksListFragment fragment;

    public static void startInstance(Context context) {
        Intent intent = new Intent(context, BookmarksActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Window features must be requested before content is added, so this has to stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_bookmarks);

        // Setup action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        showBookmarks();
    }

    @Override
    public void showAssetFromPushNotification(String assetId, String layerId) {
        // layer_id is only added when present, so the result holds no null layer entry.
        Intent data = new Intent();
        data.putExtra("asset_id", assetId);
        if(layerId != null) {
            data.putExtra("layer_id", layerId);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /*
     * Fragment management / navigation
     */

    private void showBookmarks() {
        FragmentManager manager = getSupportFragmentManager();
        // Clears the whole back stack so the list is the only fragment state left.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction();

        // Reuses a list fragment the manager already holds under its tag, for example after
        // recreation, instead of adding a second one.
        if(manager.findFragmentByTag(BookmarksListFragment.TAG) == null) {
            fragment = new BookmarksListFragment();
        } else {
            fragment = (BookmarksListFragment) manager.findFragmentByTag(BookmarksListFragment.TAG);
        }

        transaction.replace(R.id.content_fragment, fragment, BookmarksListFragment.TAG);
        transaction.commit();
    }

    /*
     * Click listener
     */

    @Override
    public void onBookmarkClick(Bookmark bookmark, int position) {
        retrieveChannelAndShow(bookmark.getAssetId());
    }

    private void retrieveChannelAndShow(final String assetId) {
        setLoading(true);
        ManagerProvider.getAssetInfoManager().retrieveChannelByAssetId(assetId, new RequestCallback<ChannelInfo>() {
            @Override
            public void onResponse(boolean success, ChannelInfo channelInfo) {
                // An answer that arrives while the screen is paused is dropped, together with the
                // rest of this callback.
                if (!isRunning()) return;

                setLoading(false);
                if (!success) {
                    showNoResult();
                    return;
                }

                // Finishing after the start keeps the bookmarks screen from staying behind the
                // display screen.
                DisplayActivity.startInstance(BookmarksActivity.this, channelInfo, assetId);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back; the default back runs only when it
        // returns false or no fragment exists yet.
        if (fragment == null || !fragment.handleBackPress()) {
            super.onBackPressed();
        }
    }
}
