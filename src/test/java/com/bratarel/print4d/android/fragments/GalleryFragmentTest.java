/*
 * Drives the gallery tab of the start asset against the stub server under Robolectric. galleryPage
 * opens the tab, switches the pager to one page and waits until that page has loaded.
 * scaleAfterDoubleTap measures zoom from the preview's image matrix. The test then visits four
 * pages (image, video, website, YouTube) and checks what each shows and which activity or URL a
 * tap starts.
 */
package com.bratarel.print4d.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.VideoPlayer;
import com.bratarel.print4d.android.activity.YoutubeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    /**
     * Set inside the test so that request counts on the stub server can be checked.
     */
    private StubServer server;

    /**
     * Stops the servers a test started once that test ends, whether it passed or failed.
     */
    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** Opens the gallery tab of the start asset, shows page i and returns its view once loaded. */
    public static View galleryPage(Activity display, int i) throws Exception {
        ViewGroup bar = display.findViewById(R.id.bottomBar);
        // The bar fills in asynchronously, so wait until it has children. Its children follow the
        // asset's layer groups in order, which makes child 3 the gallery.
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));
        bar.getChildAt(3).performClick();
        Fragment gallery = ((FragmentActivity) display).getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG);
        // The result is not asserted here; if the view never appears, the next line fails on a
        // null view.
        AppHost.await(() -> gallery.getView() != null);
        ((ViewPager) gallery.getView().findViewById(R.id.pager)).setCurrentItem(i, false);
        AppHost.await(() -> true);
        // FragmentPagerAdapter tags each page fragment as "android:switcher:" plus the pager id
        // plus the position, so this finds the fragment for page i.
        View page = gallery.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
        // A page counts as loaded once its content view is no longer INVISIBLE.
        assertTrue(AppHost.await(() -> page.findViewById(R.id.content).getVisibility() != View.INVISIBLE));
        return page;
    }

    /**
     * Returns the horizontal scale after a double tap divided by the scale before it. For example,
     * 2.0 means the tap doubled the zoom and 1.0 means nothing changed.
     */
    private static float scaleAfterDoubleTap(View page) {
        ImageView preview = page.findViewById(R.id.imagePreview);
        float[] before = new float[9];
        float[] after = new float[9];
        // The values are read before the tap, because the tap changes the preview's matrix.
        new Matrix(preview.getImageMatrix()).getValues(before);
        AppHost.tap(preview, 2);
        preview.getImageMatrix().getValues(after);
        return after[Matrix.MSCALE_X] / before[Matrix.MSCALE_X];
    }

    @Test
    public void pagesShowZoomableImageAndOpenVideoYoutubeAndWebSite() throws Exception {
        server = AppHost.startServer();
        Activity display = AppHost.follow(AppHost.launch());
        ShadowActivity host = shadowOf(display);

        View image = galleryPage(display, 0);
        assertEquals("Hafen bei Nacht", ((TextView) image.findViewById(R.id.title)).getText().toString());
        assertEquals(1, server.getRequestCount("images/gallery-harbour.png"));
        // The image page zooms to twice its size on a double tap.
        assertEquals(2f, scaleAfterDoubleTap(image), 0.01f);

        View video = galleryPage(display, 1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.playVideoButton).getVisibility());
        // The video preview does not zoom; a single tap starts playback instead.
        assertEquals(1f, scaleAfterDoubleTap(video), 0.01f);
        AppHost.tap(video.findViewById(R.id.imagePreview), 1);
        ShadowActivity.IntentForResult player = host.getNextStartedActivityForResult();
        assertEquals(VideoPlayer.class.getName(), player.intent.getComponent().getClassName());
        assertEquals("http://localhost:8080/videos/rundgang.mp4", player.intent.getStringExtra("path"));
        // The player is started for a result with request code 23, and the "path" extra holds the
        // video URL on the stub server.
        assertEquals(23, player.requestCode);

        View site = galleryPage(display, 2);
        WebView web = site.findViewById(R.id.contentWebView);
        assertEquals("http://localhost:8080/pages/website.html", ((TextView) site.findViewById(R.id.webUrlPage)).getText().toString());
        // A single synthetic ACTION_UP at (10,10) on the URL bar is enough to swap the page
        // content for the web view.
        site.findViewById(R.id.webUrlLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, site.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://localhost:8080/pages/website.html", shadowOf(web).getLastLoadedUrl());

        View youtube = galleryPage(display, 3).findViewById(R.id.imagePreview);
        // With no YouTube app installed, a tap opens the embed URL through a plain ACTION_VIEW
        // intent.
        AppHost.tap(youtube, 1);
        Intent browser = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.youtube.com/embed/M7lc1UVf-VE", browser.getDataString());
        // Once the YouTube package is present, the same tap starts YoutubeActivity instead.
        AppHost.installPackage("com.google.android.youtube");
        AppHost.tap(youtube, 1);
        assertEquals(YoutubeActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
    }
}
