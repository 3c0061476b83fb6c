package com.bratarel.print4d.android.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.util.DatabaseHelper;
import com.bratarel.print4d.android.webservices.manager.BookmarkManager;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * Registered by BaseActivity for CONNECTIVITY_ACTION on the application context while the app is
 * in the foreground. Whenever a connection is up it sends the bookmark changes that were kept
 * offline: bookmarks flagged deleted are deleted on the server and then removed from the table,
 * bookmarks not synced are created on the server and then marked synced. Anything that fails
 * again keeps its flag for the next change.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkStateChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The connectivity state is read directly; SystemUtil.isNetworkAvailable would block the
        // main thread with its ping.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();
        Log.d(TAG, "Network state changed. Connected: " + connected);

        if (connected) {
            syncBookmarks();
        }
    }

    /**
     * Server calls run in the background; the table is written in onPostExecute on the main
     * thread, as BookmarkManager does.
     */
    private void syncBookmarks() {
        // Taken here, on the main thread, since the first call builds the manager.
        final BookmarkManager manager = ManagerProvider.getBookmarkManager();

        new AsyncTask<Void, Void, Void>() {
            private List<String> deletedOnServer = new LinkedList<>();
            private List<String> createdOnServer = new LinkedList<>();

            @Override
            protected Void doInBackground(Void... params) {
                for (Bookmark bookmark : manager.getLocallyDeletedBookmarks()) {
                    if (manager.deleteBookmarkRemotely(bookmark.getAssetId())) {
                        deletedOnServer.add(bookmark.getAssetId());
                    }
                }

                for (Bookmark bookmark : manager.getNotSyncedBookmarks()) {
                    // A bookmark flagged deleted must not be created again.
                    if (!bookmark.isDeleted() && manager.createBookmarkRemotely(bookmark)) {
                        createdOnServer.add(bookmark.getAssetId());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                for (String assetId : deletedOnServer) {
                    manager.removeBookmarkLocally(assetId);
                }

                for (String assetId : createdOnServer) {
                    DatabaseHelper.getInstance().markBookmarkAsSynced(assetId);
                }

                if (!deletedOnServer.isEmpty() || !createdOnServer.isEmpty()) {
                    Log.d(TAG, "Offline bookmarks synced. Deleted: " + deletedOnServer + " Created: " + createdOnServer);
                }
            }
        }.execute();
    }
}
