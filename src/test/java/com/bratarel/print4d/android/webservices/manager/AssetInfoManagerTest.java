/*
 * Checks that searchByQuery answers through its callback with a result type that depends on what
 * the server finds for the word. It can be a SearchResponse list, a single PublishedAssetData, a
 * ChannelInfo, or failure with a null result.
 */
package com.bratarel.print4d.android.webservices.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.PublishedAssetData;
import com.bratarel.print4d.android.data.SearchResponse;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoManagerTest {

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** The answer of searchByQuery as "success:shape:content". */
    private static String search(String word) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        ManagerProvider.getAssetInfoManager().searchByQuery(word, (success, result) -> {
            String shape = result == null ? "null"
                    : result instanceof SearchResponse ? "list " + ((SearchResponse) result).getSearchString() + " "
                            + ((SearchResponse) result).getAssets().get(0).getAssetId() + "," + ((SearchResponse) result).getAssets().get(1).getAssetId()
                    : result instanceof PublishedAssetData ? "asset " + ((PublishedAssetData) result).getAssetId() + " "
                            + ((PublishedAssetData) result).getAssetTitle() + " " + ((PublishedAssetData) result).getPreviewUrl()
                    : "channel " + ((ChannelInfo) result).getSelectedAssetId();
            answer.set(success + ":" + shape);
        });
        assertTrue(AppHost.await(() -> answer.get() != null));
        return answer.get();
    }

    @Test
    public void searchByQueryGivesListSingleAssetReferenceChannelOrFailure() throws Exception {
        AppHost.startServer();
        assertEquals("true:list Stadt 1001,1003", search("Stadt"));
        // A single match gives the asset itself, with the preview URL exactly as the server sends
        // it.
        assertEquals("true:asset 1002 Hafenrundfahrt https://localhost:8443/images/asset-1002.png", search("Hafen"));
        // The word "P1002" resolves to a channel whose selected asset is 1002.
        assertEquals("true:channel 1002", search("P1002"));
        // No match counts as failure, with a null result.
        assertEquals("false:null", search("Zoo"));
    }
}
