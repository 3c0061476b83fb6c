/*
 * Drives DynamicFragment's web layer as if the welcome page served by the local server had sent it
 * links. Setup starts the app and keeps the fragment tagged "1001-web", its web view and the
 * WebViewClient taken from the shadow. Each test feeds URLs to shouldOverrideUrlLoading and reads
 * the outcome from Robolectric shadows: started activities, loaded URLs, dialogs, cookies and
 * files. The href helper reads those URLs from the welcome page file, so the tests follow the
 * page's own markup. The areas covered are routing to layers, assets and custom schemes, cookies,
 * action sheets, scanning, downloads and file choosers.
 */
package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.ScannerActivity;
import com.bratarel.print4d.android.customviews.WebViewWithCache;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DynamicFragmentTest {

    /**
     * The URL the start layer loads; link URLs built from it with "?layerid=" switch layers within
     * the same screen.
     */
    private static final String WELCOME = "http://localhost:8080/pages/welcome.html";

    private FragmentActivity display;
    private DynamicFragment fragment;
    private WebView web;
    private WebViewClient client;

    @Before
    public void showStartAsset() throws Exception {
        AppHost.startServer();
        display = (FragmentActivity) AppHost.follow(AppHost.launch());
        // Fragments are tagged with their layer id, so "1001-web" is the web layer of asset 1001.
        fragment = (DynamicFragment) display.getSupportFragmentManager().findFragmentByTag("1001-web");
        web = fragment.getView().findViewById(R.id.webView);
        // The client comes from the shadow, so tests can call its methods directly without a
        // rendered page.
        client = shadowOf(web).getWebViewClient();
    }

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    @Test
    @Config(qualifiers = "xhdpi")
    public void webLayerLoadsPageWithCookieAndServesItsLinks() throws Exception {
        assertTrue(web instanceof WebViewWithCache);
        assertEquals(WELCOME, shadowOf(web).getLastLoadedUrl());
        // Loading the page also sets a p4dpauth cookie for that page's URL.
        assertTrue(CookieManager.getInstance().getCookie(WELCOME).startsWith("p4dpauth="));
        // The web view is checked for visibility only after onPageFinished has run.
        client.onPageFinished(web, WELCOME);
        assertEquals(View.VISIBLE, web.getVisibility());

        // A link to another asset is handled, returning true, and opens DisplayActivity with that
        // asset's id in the selectedAssetId extra.
        assertTrue(client.shouldOverrideUrlLoading(web, href("asset-1002")));
        Activity asset = AppHost.follow(display);
        assertTrue(asset instanceof DisplayActivity);
        assertEquals("1002", asset.getIntent().getStringExtra("selectedAssetId"));

        // settopnavigationitems sets the channel title and makes it clickable; the settitle link
        // then changes the text and turns the click off.
        client.shouldOverrideUrlLoading(web, href("settopnavigationitems"));
        TextView title = display.findViewById(R.id.title);
        assertEquals("Stadtmagazin", title.getText().toString());
        assertTrue(title.isClickable());
        client.shouldOverrideUrlLoading(web, href("settitle"));
        assertEquals("Stadtmagazin Willkommen", title.getText().toString());
        assertFalse(title.isClickable());

        // The action sheet lists seven rows, with the first phone number first.
        client.shouldOverrideUrlLoading(web, href("actionsheet"));
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, sheet.getListView().getAdapter().getCount());
        assertEquals("040/1234567", sheet.getListView().getAdapter().getItem(0));
        AppHost.await(() -> true);
        TextView row = (TextView) sheet.getListView().getAdapter().getView(0, null, sheet.getListView());
        assertEquals(display.getResources().getDimension(R.dimen.text_size_18), row.getTextSize(), 0.5f);
        sheet.dismiss();

        // Camera permission is granted beforehand, so the scan link starts ScannerActivity without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        client.shouldOverrideUrlLoading(web, href("scan"));
        Intent scan = shadowOf(display).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // A scanner result carrying asset_id is handed to the page as a javascript: call to
        // onScanResult with the id in single quotes.
        shadowOf(display).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("asset_id", "1002"));
        assertEquals("javascript:onScanResult('1002')", shadowOf(web).getLastLoadedUrl());

        // The download lands in files/downloads and is opened through the file provider.
        // Cancelling the viewer deletes the file, and the activity stays open.
        shadowOf(web).getDownloadListener().onDownloadStart(href("download"), "", "", "text/plain", 0);
        // The viewer starts only after the download completes, so the test waits for it.
        assertTrue(AppHost.await(() -> shadowOf(display).peekNextStartedActivity() != null));
        Intent viewer = shadowOf(display).getNextStartedActivity();
        File downloads = new File(display.getFilesDir(), "downloads");
        assertEquals(Uri.parse("content://de.flpg.app.android.fileprovider/downloads/info.txt"), viewer.getData());
        assertArrayEquals(new String[]{"info.txt"}, downloads.list());
        shadowOf(display).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        assertEquals(0, downloads.list().length);
        assertFalse(display.isFinishing());

        // One-element arrays give the lambdas somewhere to store the value the callback receives.
        final Uri[] picked = new Uri[1];
        // The older openFileChooser path starts an ACTION_CHOOSER and passes the picked URI to the
        // single-value callback.
        shadowOf(web).getWebChromeClient().openFileChooser((ValueCallback<Uri>) uri -> picked[0] = uri, "image/*", "");
        Intent chooser = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(display).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0]);
        final Uri[][] files = new Uri[1][];
        // onShowFileChooser returns true and delivers the same pick as a one-element array.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> files[0] = uris, null));
        shadowOf(display).receiveResult(shadowOf(display).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, files[0]);

        // The layer-info link shows asset 1001's info layer, tagged "1001-info".
        assertTrue(client.shouldOverrideUrlLoading(web, href("layer-info")));
        Fragment info = display.getSupportFragmentManager().findFragmentByTag("1001-info");
        assertTrue(info.isVisible());
        assertEquals("Neu in der Stadt", ((TextView) info.getView().findViewById(R.id.headline)).getText().toString());
    }

    @Test
    public void linksRouteByLayerTypeOrAssetAndOtherLinksLoadWithCookie() throws Exception {
        // Each row holds a layer id, the fragment class it must show and, optionally, the URL its
        // web view must load. The app layer's URL carries the user id from the auth manager and
        // the layer, asset and channel ids. The offer layer loads the asset page with layerid and
        // libversion=2.
        String[][] layers = {{"1001-website", "WebviewFragment", "http://localhost:8080/pages/website.html"},
                {"1001-image", "GalleryFragment"}, {"1001-contact-1", "ContactFragment"}, {"1001-event-1", "EventFragment"},
                {"1001-app", "WebviewFragment", "http://localhost:8080/pages/app.html?user="
                        + ManagerProvider.getAuthManager().getUserId() + "&layer=1001-app&asset=1001&channel=stadtmagazin"},
                {"1001-promo", "PromotionFragment"},
                {"1001-offer", "DynamicFragment", "http://localhost:8080/assets/1001?layerid=1001-offer&libversion=2"}};
        for (String[] layer : layers) {
            // Each layer link must be handled, must add a fragment under that layer id, and must
            // show it.
            assertTrue(client.shouldOverrideUrlLoading(web, WELCOME + "?layerid=" + layer[0]));
            Fragment shown = display.getSupportFragmentManager().findFragmentByTag(layer[0]);
            assertEquals(layer[1], shown.getClass().getSimpleName());
            assertTrue(shown.isVisible());
            if (layer.length > 2) {
                assertEquals(layer[2], shadowOf((WebView) shown.getView().findViewById(R.id.webView)).getLastLoadedUrl());
            }
        }
        // A layerid that matches no layer adds no fragment.
        int fragments = display.getSupportFragmentManager().getFragments().size();
        client.shouldOverrideUrlLoading(web, WELCOME + "?layerid=none");
        assertEquals(fragments, display.getSupportFragmentManager().getFragments().size());

        // All cookies are removed first, so the cookie found afterwards proves the client sets it
        // again when it loads another page in the same web view.
        CookieManager.getInstance().removeAllCookies(null);
        assertTrue(client.shouldOverrideUrlLoading(web, href("basket")));
        assertEquals(href("basket"), shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(href("basket")).startsWith("p4dpauth="));

        // This link opens asset 1003 with its web layer preselected.
        client.shouldOverrideUrlLoading(web, href("asset-1003-layer"));
        Intent altstadt = AppHost.follow(display).getIntent();
        assertEquals("1003", altstadt.getStringExtra("selectedAssetId"));
        assertEquals("1003-web", altstadt.getStringExtra("selectedLayerId"));
        // An AssetId query parameter on any page URL also opens that asset, and the new screen's
        // web layer loads the asset page for 1004.
        client.shouldOverrideUrlLoading(web, "http://localhost:8080/pages/hafen.html?AssetId=1004");
        FragmentActivity museum = (FragmentActivity) AppHost.follow(display);
        assertEquals("http://localhost:8080/assets/1004?layerid=1004-web&libversion=2",
                shadowOf((WebView) museum.getSupportFragmentManager().findFragmentByTag("1004-web").getView()
                        .findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void customSchemesSetTitleRunContactActionsAndHandEscapedScanResultsToThePage() throws Exception {
        TextView title = display.findViewById(R.id.title);
        // The title parameter is percent-decoded, so "%20%26%20" becomes " & ".
        client.shouldOverrideUrlLoading(web, "bratarel://settitle?title=Hafen%20%26%20Stadt");
        assertEquals("Hafen & Stadt", title.getText().toString());
        // An empty title leaves the previous title in place.
        client.shouldOverrideUrlLoading(web, "bratarel://settitle?title=");
        assertEquals("Hafen & Stadt", title.getText().toString());

        // The grant lets item 4, add to contacts, write straight away, so it starts no activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Item 0 carries a tel: URI, item 1 dials, item 2 wraps the mail intent, item 3 opens the
        // maps URL built from coordinates, item 5 opens the website, and item 6 starts nothing.
        assertEquals(Uri.parse("tel:040/1234567"), contactAction(0).getData());
        assertEquals(Intent.ACTION_DIAL, contactAction(1).getAction());
        Intent mail = contactAction(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"redaktion@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("http://maps.google.com/?q=loc:53.5439%2C9.985", contactAction(3).getDataString());
        assertNull(contactAction(4));
        // The add item applied operations to the contacts authority, which the shadow resolver
        // recorded.
        assertFalse(shadowOf(display.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        assertEquals("http://localhost:8080/pages/website.html", contactAction(5).getDataString());
        assertNull(contactAction(6));

        Dialog sheet = ShadowDialog.getLatestDialog();
        // Replacing the encoded "contact" with "other" in the link's JSON makes a sheet that opens
        // no new dialog, so the latest dialog is still the old one.
        client.shouldOverrideUrlLoading(web, href("actionsheet").replace("%22contact%22%2C%22a", "%22other%22%2C%22a"));
        assertTrue(sheet == ShadowDialog.getLatestDialog());

        // A scan result with no scan pending is ignored, and the page keeps its URL.
        fragment.handleScannerResult("1002");
        assertEquals(WELCOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, href("scan")));
        // Once a scan is pending, the result is escaped for the JavaScript string. Quote,
        // backslash, newline and carriage return get backslashes, and "%" becomes "%25", so "%41"
        // does not decode back into "A" when the javascript: URL is loaded.
        fragment.handleScannerResult("a'b\\c\nd\re%41");
        assertEquals("javascript:onScanResult('a\\'b\\\\c\\nd\\re%2541')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadIsNamedAfterTheDecodedLastPathSegment() throws Exception {
        // The name is the last path segment with query and fragment dropped and then
        // percent-decoded. "&amp;amp;" ends up as a plain "&", an encoded "../../" prefix is
        // dropped leaving only the file name, and a "%" that starts no valid escape stays as it
        // is.
        assertEquals("info.txt", downloadName(href("download") + "?v=2#top"));
        assertEquals("Stadt Plan.pdf", downloadName("http://localhost:8080/downloads/Stadt%20Plan.pdf"));
        assertEquals("a&b.txt", downloadName("http://localhost:8080/downloads/a&amp;amp;b.txt"));
        assertEquals("evil.txt", downloadName("http://localhost:8080/downloads/..%2F..%2Fevil.txt"));
        assertEquals("50%.txt", downloadName("http://localhost:8080/downloads/50%.txt"));

        // An executor that never runs its task keeps the download pending, so the wake lock is
        // still held. Cancelling the progress dialog must release it, and reset restores normal
        // task execution.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        shadowOf(web).getDownloadListener().onDownloadStart(href("download"), "", "", "", 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(AppHost.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Starts a download, waits for its progress dialog to close, and returns the file name shown
     * after "Downloading " in the dialog message.
     */
    private String downloadName(String url) throws Exception {
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "", 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.await(() -> !progress.isShowing()));
        return shadowOf(progress).getMessage().toString().substring("Downloading ".length());
    }

    /** Opens the page's contact action sheet, picks the item and returns the screen it asked for. */
    private Intent contactAction(int item) throws Exception {
        client.shouldOverrideUrlLoading(web, href("actionsheet"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return shadowOf(display).getNextStartedActivity();
    }

    /** The href of the welcome page's link with that id, as the page sends it. */
    private static String href(String id) throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // directory where this file resolves.
        String page = new String(Files.readAllBytes(new File("stubs/server/data/files/pages/welcome.html").toPath()),
                StandardCharsets.UTF_8);
        // The link must have its id attribute directly before href. "&amp;" is turned back into
        // "&", so the URL matches what the page sends.
        Matcher link = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(link.find());
        return link.group(1).replace("&amp;", "&");
    }
}
