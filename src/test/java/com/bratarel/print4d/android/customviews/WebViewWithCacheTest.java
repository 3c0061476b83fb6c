/*
 * Tests the web view client of WebViewWithCache. Online, `shouldInterceptRequest` returns null for
 * every URL, leaving the load to the web view. The page and the image still end up as files in
 * CACHE, while the missing resource does not. The server is then stopped and the network removed.
 * Switching tabs makes the first tab's web layer load the page again, and the client answers from
 * the cache with the stored bytes, MIME type and status. URLs never cached still get null.
 */
package com.bratarel.print4d.android.customviews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewWithCacheTest {

    /**
     * Only PAGE is reported as a main-frame request by the request helper.
     */
    private static final String PAGE = "http://localhost:8080/pages/welcome.html";
    private static final String IMAGE = "http://localhost:8080/images/asset-1001.png";
    private static final String MISSING = "http://localhost:8080/images/withdrawn.png";

    /** A GET the web view would ask its client about. */
    private static WebResourceRequest get(String url) {
        // A minimal request: every one is a GET that accepts anything, with no redirect or
        // gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return url.equals(PAGE); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "*/*"); }
        };
    }

    /**
     * The web layer of asset 1001 is the fragment tagged "1001-web". It is looked up again each
     * time, because the tab switch puts a new view in place.
     */
    private static WebView webLayer(Activity display) {
        return ((FragmentActivity) display).getSupportFragmentManager().findFragmentByTag("1001-web")
                .getView().findViewById(R.id.webView);
    }

    @Test
    public void resourcesFetchedOnlineAreServedFromTheCacheOffline() throws Exception {
        StubServer server = AppHost.startServer();
        Activity display = AppHost.follow(AppHost.launch());
        WebView web = webLayer(display);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertNull(client.shouldInterceptRequest(web, get(MISSING)));
        assertNull(client.shouldInterceptRequest(web, get(PAGE)));
        assertNull(client.shouldInterceptRequest(web, get(IMAGE)));
        // Caching runs in the background, so the test waits for both mappings.
        assertTrue(AppHost.await(() -> WebViewWithCache.CACHE.getFileMappingByUrl(PAGE) != null
                && WebViewWithCache.CACHE.getFileMappingByUrl(IMAGE) != null));
        // Exactly two files, the page and the image, so the missing URL left nothing behind.
        assertEquals(2, new File(display.getFilesDir(), "cache/web").list().length);
        // The image was fetched once, even though the cache stored it.
        assertEquals(1, server.getRequestCount("images/asset-1001.png"));

        server.stop();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ViewGroup bar = display.findViewById(R.id.bottomBar);
        // Selecting the second tab and then the first reloads the first tab's web layer, now
        // offline.
        bar.getChildAt(1).performClick();
        bar.getChildAt(0).performClick();
        WebView offline = webLayer(display);
        assertEquals(PAGE, shadowOf(offline).getLastLoadedUrl());
        client = shadowOf(offline).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(offline, get(PAGE));
        // The cached page comes back as text/html with status 200 and reason "OK".
        assertEquals("text/html|200|OK", page.getMimeType() + "|" + page.getStatusCode() + "|" + page.getReasonPhrase());
        // The page's cover image points at IMAGE, so the cached image is the one the page asks
        // for.
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<img id=\"cover\" src=\"" + IMAGE));
        WebResourceResponse image = client.shouldInterceptRequest(offline, get(IMAGE));
        assertEquals("image/png|200", image.getMimeType() + "|" + image.getStatusCode());
        // Served bytes equal the file the stub server holds.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/images/asset-1001.png").toPath()),
                image.getData().readAllBytes());
        // offer.png was never requested online, so nothing is cached for it. The missing image
        // gets null too.
        assertNull(client.shouldInterceptRequest(offline, get("http://localhost:8080/images/offer.png")));
        assertNull(client.shouldInterceptRequest(offline, get(MISSING)));
    }
}
