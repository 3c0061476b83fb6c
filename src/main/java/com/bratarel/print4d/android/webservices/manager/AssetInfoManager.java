/*
 * Loads channel information and search results from the server on background AsyncTasks and
 * reports them to a RequestCallback on the main thread. A channel lookup by asset id falls back to
 * a locally cached JSON copy when the server returns nothing. Server responses are written to that
 * cache by one background task that drains two paired queues. Parsed channels get their bookmark
 * state filled in by the bookmark manager before they are returned.
 */
package com.bratarel.print4d.android.webservices.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.SearchResponse;
import com.bratarel.print4d.android.parser.ChannelParser;
import com.bratarel.print4d.android.persistence.LocalCache;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.bratarel.print4d.android.webservices.RequestCallback;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AssetInfoManager extends P4DRestManager {

    public static final String TAG = "AssetInfoManager";

    /**
     * The two queues are added to and polled in step, so the nth asset id pairs with the nth JSON
     * string.
     */
    private ConcurrentLinkedQueue<String> assetsToCache = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<String> jsonsToCache = new ConcurrentLinkedQueue<>();
    /**
     * Holds the cache task that drains the queues; a new task starts only when none has run yet or
     * the last one has finished.
     */
    private AsyncTask<Void, Void, Void> cacheExecutor;

    AssetInfoManager() {
    }

    /**
     * Runs synchronously, for background threads. Returns null for a null id, when neither the
     * server nor the cache has the channel, or on any exception.
     */
    private ChannelInfo loadChannelByAssetId(String assetID) {
        if (assetID == null) {
            return null;
        }

        try {
            List<NameValuePair> params = getLocationPairs();
            params.add(new BasicNameValuePair("assetId", assetID));
            String channelString = getServerResult(Print4DConstants.PATH_CHANNELS, params);
            if (channelString == null) {
                channelString = LocalCache.getAssetJsonFromFile(assetID);
            } else {
                // Only a fresh server response is cached; a value read from the cache is not
                // written back.
                cacheAsync(assetID, channelString);
            }

            if (channelString == null) {
                return null;
            }
            ChannelInfo channelInfo = ChannelParser.parseChannel(channelString);
            ManagerProvider.getBookmarkManager().fetchBookmarkLocally(channelInfo);

            return channelInfo;
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }

    private void cacheAsync(String assetId, String channelString) {
        assetsToCache.add(assetId);
        jsonsToCache.add(channelString);
        if (cacheExecutor == null || cacheExecutor.getStatus() == AsyncTask.Status.FINISHED) {
            Log.d(TAG, "new json cache executor");
            cacheExecutor = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The loop checks the queue again on each pass, so items added while this task
                    // runs are saved by it rather than by a new task.
                    while (!assetsToCache.isEmpty()) {
                        LocalCache.saveAssetJsonToFile(assetsToCache.poll(), jsonsToCache.poll());
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The same lookup keyed by reference id, but with no local cache fallback and no caching of
     * the result.
     */
    private ChannelInfo loadChannelByReferenceId(String referenceID) {
        if (referenceID == null) {
            return null;
        }

        try {
            List<NameValuePair> params = getLocationPairs();
            params.add(new BasicNameValuePair("referenceId", referenceID));
            String channelString = getServerResult(Print4DConstants.PATH_CHANNELS, params);
            if (channelString == null) {
                return null;
            }

            ChannelInfo channelInfo = ChannelParser.parseChannel(channelString);
            ManagerProvider.getBookmarkManager().fetchBookmarkLocally(channelInfo);

            return channelInfo;
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return null;
    }

    public SearchResponse searchInServerWithQuery(String searchString) {
        if (searchString != null) {
            String searchResult;
            try {
                List<NameValuePair> params = getLocationPairs();
                // The query is sent under the referenceId parameter of the search path. A null
                // query, a null server result or any parse error returns null.
                params.add(new BasicNameValuePair("referenceId", searchString));
                searchResult = getServerResult(Print4DConstants.PATH_SEARCH, params);
                if (searchResult != null) {
                    return new SearchResponse(new JSONObject(searchResult));
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR", e);
            }
        }

        return null;
    }

    public void retrieveChannelByAssetId(String assetId, final RequestCallback<ChannelInfo> indexChannelRequestCallback) {
        // A null asset id returns before any task starts, so the callback is never called in that
        // case.
        if (assetId == null) {
            return;
        }
        new AsyncTask<String, Void, ChannelInfo>() {

            @Override
            protected ChannelInfo doInBackground(String... params) {
                return loadChannelByAssetId(params[0]);
            }

            @Override
            protected void onPostExecute(ChannelInfo channelInfo) {
                if (indexChannelRequestCallback != null) {
                    if (channelInfo != null) {
                        indexChannelRequestCallback.onResponse(true, channelInfo);
                    } else {
                        indexChannelRequestCallback.onResponse(false, null);
                    }
                }
            }

        }.execute(assetId);
    }

    /**
     * The result type depends on the hits. Two or more assets give the whole SearchResponse tagged
     * with the query. Exactly one gives that asset. None falls back to a
     * channel lookup by reference id.
     */
    public void searchByQuery(String searchString, final RequestCallback<Serializable> searchResponseRequestCallback) {
        // Unlike retrieveChannelByAssetId, this starts a task even for a null query, which then
        // ends with an unsuccessful callback.
        new AsyncTask<String, Void, Serializable>() {

            @Override
            protected Serializable doInBackground(String... params) {
                String searchString = params[0];

                SearchResponse response = searchInServerWithQuery(searchString);
                if (response != null && response.getAssets() != null && response.getAssets().size() > 0) {
                    if (response.getAssets().size() > 1) {
                        response.setSearchString(searchString);
                        return response;
                    }

                    return response.getAssets().get(0);
                }

                // A failed search also reaches this fallback, because a null response is treated
                // like zero hits.
                if (searchString != null) {
                    return loadChannelByReferenceId(searchString);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Serializable result) {
                if (searchResponseRequestCallback == null) {
                    return;
                }

                if (result != null) {
                    searchResponseRequestCallback.onResponse(true, result);
                } else {
                    searchResponseRequestCallback.onResponse(false, null);
                }
            }
        }.execute(searchString);
    }
}
