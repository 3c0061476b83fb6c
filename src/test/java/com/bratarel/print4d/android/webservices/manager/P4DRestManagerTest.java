/*
 * Checks that a request rejected for an expired session triggers one login and one retry. The
 * retry happens only once, even when that login brings no session back.
 */
package com.bratarel.print4d.android.webservices.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.persistence.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class P4DRestManagerTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    @Test
    public void expiredSessionLogsInAgainAndRetriesOnce() throws Exception {
        server = AppHost.startServer();
        AuthManager auth = AppHost.register();

        server.expireSessions();
        auth.subscribeForPushSync("token-1");
        // One login, and me/targets sent twice: the rejected call and its retry.
        assertEquals(1, server.getRequestCount("user/login"));
        assertEquals(2, server.getRequestCount("me/targets"));

        // a login that does not give a session back: the request is still sent again only once
        server.expireSessions();
        // The wrong stored password makes the login return no session. The totals still grow by
        // only one login and two target calls, giving 2 and 4.
        Prefs.putString(AuthManager.TAG + ".PASSWORD", "wrong");
        auth.subscribeForPushSync("token-2");
        assertEquals(2, server.getRequestCount("user/login"));
        assertEquals(4, server.getRequestCount("me/targets"));
    }
}
