/*
 * Follows three launches against the stub server. The first launch registers once and shows the
 * start asset with its tab bar, titled "Stadtmagazin Willkommen". The second launch logs in
 * without registering again. On the third launch, the AsyncTasks are held while the app is away,
 * then run one by one. The display must still be reached once the app comes back.
 */
package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.DisplayTabView;
import com.bratarel.print4d.android.customviews.MoreTabView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    @Test
    public void firstStartRegistersAndShowsStartAssetLaterStartLogsIn() throws Exception {
        server = AppHost.startServer();

        Activity display = AppHost.follow(AppHost.launch());
        assertTrue(display instanceof DisplayActivity);
        final ViewGroup bar = display.findViewById(R.id.bottomBar);
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));
        assertEquals("Stadtmagazin Willkommen", ((TextView) display.findViewById(R.id.title)).getText().toString());
        // six layer groups: four tabs stay, the rest go behind "more"
        int visibleTabs = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View tab = bar.getChildAt(i);
            if (tab.getVisibility() == View.VISIBLE && !(tab instanceof MoreTabView)) {
                assertTrue(tab instanceof DisplayTabView);
                visibleTabs++;
            }
        }
        // Seven children: six layer-group tabs, of which four are visible DisplayTabViews, plus
        // the MoreTabView last at index 6.
        assertEquals(7, bar.getChildCount());
        assertEquals(4, visibleTabs);
        assertTrue(bar.getChildAt(6) instanceof MoreTabView);
        // Request counts on the stub server show which calls were made: one register and no login
        // yet.
        assertEquals(1, server.getRequestCount("user/register"));
        assertEquals(0, server.getRequestCount("user/login"));

        // The second launch adds a login and no further register.
        assertTrue(AppHost.follow(AppHost.launch()) instanceof DisplayActivity);
        assertEquals(1, server.getRequestCount("user/register"));
        assertEquals(1, server.getRequestCount("user/login"));

        List<Runnable> held = new ArrayList<>();
        // `overrideExecutor` collects AsyncTasks into `held` instead of running them. The tasks
        // are run only after the app has been left.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity away = AppHost.launch();
        AppHost.leave(away);
        // Tasks run one at a time in queue order, each followed by a pass of AppHost.await. A task
        // queued while another runs is picked up by the same loop.
        while (!held.isEmpty()) {
            held.remove(0).run();
            AppHost.await(() -> true);
        }
        // The default executor is restored before coming back, so later tasks run normally.
        ShadowPausedAsyncTask.reset();
        AppHost.comeBack(away);
        assertTrue(AppHost.follow(away) instanceof DisplayActivity);
    }
}
