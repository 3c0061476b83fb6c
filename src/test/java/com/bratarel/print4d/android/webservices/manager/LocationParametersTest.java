/*
 * Checks that, with no known location, the register and channels requests name no latitude or
 * longitude. It compares the last raw requests the StubServer recorded.
 */
package com.bratarel.print4d.android.webservices.manager;

import static org.junit.Assert.assertEquals;

import com.bratarel.print4d.android.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationParametersTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** Location allowed, but Play services here never report a location: no request names one. */
    @Test
    public void requestsLeaveLatitudeAndLongitudeOutWhileNoLocationIsKnown() throws Exception {
        server = AppHost.startServer();
        AppHost.follow(AppHost.launch());
        // A recorded request reads as its query, a newline, then its body: register has an empty
        // query and the body "{}", and channels has only a query.
        assertEquals("\n{}", server.getLastRequest("user/register"));
        assertEquals("assetId=1001&libversion=2\n", server.getLastRequest("channels"));
    }
}
