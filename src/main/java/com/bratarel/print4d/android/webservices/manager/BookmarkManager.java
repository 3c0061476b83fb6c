/*
 * Keeps bookmarks in step between the local database and the server's "me/bookmarks" endpoint.
 * Server calls run in each AsyncTask's doInBackground on a worker thread. Database writes and most
 * callbacks then happen in onPostExecute. A bookmark whose create or update call failed is stored
 * with synced set to false, and one whose remote delete failed is flagged as deleted.
 * getNotSyncedBookmarks and getLocallyDeletedBookmarks later return exactly those rows. Instances
 * are built through ManagerProvider, since the constructor is package-private.
 */
package com.bratarel.print4d.android.webservices.manager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.parser.BookmarkParser;
import com.bratarel.print4d.android.util.DatabaseHelper;
import com.bratarel.print4d.android.webservices.RequestCallback;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class BookmarkManager extends P4DRestManager {

    public static final String TAG = "BookmarkManager";
    /**
     * Obtained once in the constructor and used for every local read and write below.
     */
    private DatabaseHelper localDb;

    BookmarkManager(){
        localDb = DatabaseHelper.getInstance();
    }

    @Override
    protected void finalize() throws Throwable {
        localDb = null;
        super.finalize();
    }

    /**
     * Sends a DELETE with the body {"assetId": id} and blocks until the reply, so it must run off
     * the main thread, as the tasks here do. It returns true whenever postServerResult returned a
     * body, whatever the HTTP status, and false when that returned null or building the JSON
     * threw.
     */
    public boolean deleteBookmarkRemotely(String assetId) {
        try {
            JSONObject deleteJson = new JSONObject();
            deleteJson.put("assetId", assetId);

            String response = postServerResult("me/bookmarks", deleteJson, true);

            return response!=null;
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }

        return false;
    }

    /**
     * Each server success is reported as soon as it happens, while failures are reported only
     * after the whole loop ends. The local database is changed only in onPostExecute. If the task
     * is cancelled, AsyncTask skips onPostExecute, so no local row is removed or flagged, even for
     * ids already deleted on the server.
     */
    public void deleteBookmarks(final Collection<String> assetIds, final RequestCallback<String> callback){

        AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {
            private LinkedList<String> successfulRemoved = new LinkedList<>();
            private LinkedList<String> requestedAssetIds = new LinkedList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // The caller's collection is read here on the worker thread and copied, so
                // onPostExecute checks the same ids that were requested.
                requestedAssetIds.addAll(assetIds);
                for(String assetId : requestedAssetIds) {
                    if(isCancelled()){
                        return null;
                    }

                    if(deleteBookmarkRemotely(assetId)) {
                        successfulRemoved.add(assetId);

                        Log.d(TAG, "Bookmark deleted from server successfully. AssetId: " + assetId);
                        if(callback!=null) {
                            // Posting to the main looper runs success callbacks on the UI thread,
                            // the same thread as the failure callbacks fired from onPostExecute.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    callback.onResponse(true, assetId);
                                }
                            });
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                for(String assetId : successfulRemoved) {
                    localDb.removeBookmark(assetId);
                }

                // Bookmarks that could not be removed on the server are only flagged locally
                for(String assetId : requestedAssetIds) {
                    if(!successfulRemoved.contains(assetId)){
                        localDb.markBookmarkAsDeleted(assetId);
                        if(callback!=null) {
                            callback.onResponse(false, assetId);
                        }
                    }
                }
            }
        };

        deleteTask.execute();
    }

    /**
     * If a synced local row already exists, success is reported at once with a freshly built
     * bookmark, and there is no server call or database write. A row that exists but is unsynced
     * falls through and is sent again. The asset is marked bookmarked before the server answers,
     * and the bookmark is saved locally whether the call succeeds or not. callback is used without
     * a null check.
     */
    public void createBookmark(final ChannelInfo channelInfo, boolean localPushEnabled, final RequestCallback<Bookmark> callback) {
        final Bookmark localBookmark = localDb.getBookmarkByAssetId(channelInfo.getSelectedAssetId());
        if(localBookmark!=null && localBookmark.isSynced()){
            Log.w(TAG, "Bookmark already exists. AssetId: " + channelInfo.getSelectedAssetId());
            callback.onResponse(true, getBookmarkForChannel(channelInfo));
        } else{
            final Bookmark newBookmark = getBookmarkForChannel(channelInfo);
            newBookmark.setPushEnabled(localPushEnabled);
            channelInfo.getSelectedAsset().setBookmarked(true);

            AsyncTask<Void, Void, Boolean> saveToServerTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return createBookmarkRemotely(newBookmark);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success) {
                        // getBookmarkForChannel starts every bookmark as synced, so only this
                        // failure path clears the flag.
                        newBookmark.setSynced(false);
                        localDb.insertOrUpdateBookmark(newBookmark);
                        callback.onResponse(false, newBookmark);
                    } else {
                        // If the database write throws, the error is only logged and the callback
                        // is never called.
                        try {
                            localDb.insertOrUpdateBookmark(newBookmark);
                            callback.onResponse(true, newBookmark);
                        } catch (Exception e) {
                            Log.e(TAG, e.getClass().getSimpleName(), e);
                        }
                    }
                }
            };

            saveToServerTask.execute();
        }
    }

    /**
     * Builds a bookmark from the channel's selected asset, with the creation date set to the
     * current time in milliseconds. synced is set to true and deleted to false. The push flag is
     * copied from the asset, and callers that pass their own flag overwrite it.
     */
    private Bookmark getBookmarkForChannel(ChannelInfo channelInfo) {
        AssetInfo assetInfo = channelInfo.getSelectedAsset();
        Bookmark b = new Bookmark();
        b.setAssetId(assetInfo.getAssetId());
        b.setBrandName(channelInfo.getBrandName());
        b.setTitle(assetInfo.getTitle());
        b.setCreationDate(new Date().getTime());
        b.setIconPath(assetInfo.getPreviewUrl());
        b.setPushEnabled(assetInfo.isPushEnabled());
        b.setSynced(true);
        b.setDeleted(false);
        return b;
    }

    public List<Bookmark> getPersistedBookmarks() {
        return localDb.getBookmarks();
    }

    /**
     * The asset's push flag is set from the result even when the update failed, because the inner
     * update always passes back the bookmark it was given, never null. The outer callback gets
     * only the success flag.
     */
    public void updateBookmark(final ChannelInfo channelInfo, boolean localPushEnabled, final RequestCallback<Void> callback) {
        Bookmark bookmark = getBookmarkForChannel(channelInfo);
        bookmark.setPushEnabled(localPushEnabled);

        updateBookmark(bookmark, new RequestCallback<Bookmark>() {
            @Override
            public void onResponse(boolean success, Bookmark result) {
                if(result!=null){
                    channelInfo.getSelectedAsset().setPushEnabled(result.isPushEnabled());
                }

                callback.onResponse(success, null);
            }
        });
    }

    /**
     * POSTs {"assetId", "notify"} and blocks. Like the delete, it counts any returned body as
     * success, whatever the status code.
     */
    public boolean createBookmarkRemotely(Bookmark bookmark) {

        try {
            JSONObject bookmarkJson = new JSONObject();
            bookmarkJson.put("assetId", bookmark.getAssetId());
            bookmarkJson.put("notify", bookmark.isPushEnabled());

            String response = postServerResult("me/bookmarks", bookmarkJson, false);

            if (response!=null) {
                Log.d(TAG, "Bookmark saved to server successfully. " + BookmarkParser.toJsonString(bookmark));
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }

        return false;
    }

    public void updateBookmark(final Bookmark bookmark, final RequestCallback<Bookmark> callback){
        AsyncTask<Void, Void, Boolean> updateBookmarkTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // The server has no update call, so the bookmark is deleted and created again
                boolean deleteSuccess = deleteBookmarkRemotely(bookmark.getAssetId());
                // Runs even when the delete failed, because both results are stored before they
                // are combined.
                boolean createdSuccess = createBookmarkRemotely(bookmark);

                return deleteSuccess && createdSuccess;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    bookmark.setSynced(false);
                    localDb.insertOrUpdateBookmark(bookmark);
                    callback.onResponse(false, bookmark);
                } else {
                    localDb.insertOrUpdateBookmark(bookmark);
                    callback.onResponse(true, bookmark);
                }
            }
        };

        updateBookmarkTask.execute();
    }

    /**
     * Copies the asset's bookmarked state into the database without any server call. It does
     * nothing if the channel, its selected asset id or its selected asset is null.
     */
    public void fetchBookmarkLocally(ChannelInfo channelInfo){
        if (channelInfo != null && channelInfo.getSelectedAssetId()!=null && channelInfo.getSelectedAsset() != null) {

            if(channelInfo.getSelectedAsset().isBookmarked()) {
                saveBookmarkLocally(getBookmarkForChannel(channelInfo));
            } else{
                localDb.removeBookmark(channelInfo.getSelectedAssetId());
            }
        }
    }

    public void saveBookmarkLocally(Bookmark bookmark) {
        localDb.insertOrUpdateBookmark(bookmark);
    }

    public boolean isBookmarkedLocally(String assetId) {
        return localDb.getBookmarkByAssetId(assetId) != null;
    }

    public void removeBookmarkLocally(String assetId) {
        localDb.removeBookmark(assetId);
    }

    /**
     * Filters the list returned by the database in place, keeping only rows flagged deleted, so
     * that list must support removal through its iterator.
     */
    public List<Bookmark> getLocallyDeletedBookmarks() {
        List<Bookmark> bookmarks = localDb.getBookmarks(true);
        Iterator<Bookmark> iterator  = bookmarks.iterator();
        while(iterator.hasNext()){
            Bookmark next = iterator.next();
            if(!next.isDeleted()){
                iterator.remove();
            }
        }
        return bookmarks;
    }

    /**
     * Same in-place filtering as above, but it keeps only rows whose synced flag is false.
     */
    public List<Bookmark> getNotSyncedBookmarks() {
        List<Bookmark> bookmarks = localDb.getBookmarks(true);
        Iterator<Bookmark> iterator  = bookmarks.iterator();
        while(iterator.hasNext()){
            Bookmark next = iterator.next();
            if(next.isSynced()){
                iterator.remove();
            }
        }

        return bookmarks;
    }


    public boolean hasPersistedBookmarks() {
        return localDb.hasBookmarks();
    }
}
