/*
 * Checks how MainActivity handles each result from the DisplayActivity it started. With action
 * "done" it opens the start asset again, unless the finished screen already showed that asset, in
 * which case main closes. "main load asset" with "main load layer" opens that asset and layer, and
 * result code -192 shows the network error view.
 */
package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityResultTest {

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** The asset screen ends with this result, and MainActivity starts the next one. */
    private static DisplayActivity result(MainActivity main, DisplayActivity display, Intent data) throws Exception {
        // Result code 1 is the code DisplayActivity sets when it finishes with "main load asset"
        // in DisplayActivityTest.
        shadowOf(main).receiveResult(display.getIntent(), 1, data);
        return (DisplayActivity) AppHost.follow(main);
    }

    private static Intent done(String shownAsset) {
        return new Intent().putExtra("action", "done").putExtra("selected asset", shownAsset);
    }

    @Test
    public void doneReturnsToTheStartAssetOrClosesMainLoadAssetReloadsAndMinus192ShowsTheError() throws Exception {
        AppHost.startServer();
        MainActivity main = (MainActivity) AppHost.launch();
        DisplayActivity display = (DisplayActivity) AppHost.follow(main);

        // Done from asset 1002 leads back to start asset 1001.
        display = result(main, display, done("1002"));
        assertEquals("1001", display.getIntent().getStringExtra("selectedAssetId"));
        display = result(main, display, new Intent().putExtra("main load asset", "1003").putExtra("main load layer", "1003-web"));
        assertEquals("1003 1003-web", display.getIntent().getStringExtra("selectedAssetId") + " " + display.getIntent().getStringExtra("selectedLayerId"));
        // Done from the start asset itself finishes main instead of opening another screen.
        shadowOf(main).receiveResult(display.getIntent(), 1, done("1001"));
        assertTrue(main.isFinishing());

        View error = main.findViewById(R.id.view_network_error);
        assertFalse(error.isShown());
        // The error view is shown even though main is already finishing from the previous result.
        shadowOf(main).receiveResult(display.getIntent(), -192, new Intent());
        assertTrue(error.isShown());
    }
}
