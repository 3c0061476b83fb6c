/*
 * With no stub server running, MainActivity shows its network error view, and tapping retry
 * finishes it and starts a new MainActivity.
 */
package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithoutServerShowsNetworkErrorAndRetryStartsAgain() throws Exception {
        final Activity main = AppHost.launch();
        assertTrue(main instanceof MainActivity);

        final View error = main.findViewById(R.id.view_network_error);
        assertTrue(AppHost.await(() -> error.getVisibility() == View.VISIBLE));

        // Retry restarts main by finishing it and starting MainActivity again, not by reloading in
        // place.
        error.findViewById(R.id.button_retry).performClick();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
