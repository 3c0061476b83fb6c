/*
 * Checks which start asset loginUser returns. It is the server's while the server answers, the
 * stored one while the server is down, and the app's fallback 1001 when a new server rejects the
 * stored user. The server data is copied to a temporary folder with the start asset changed to
 * 1003, so that the server's value differs from the fallback.
 */
package com.bratarel.print4d.android.webservices.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratarel.print4d.android.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    @Test
    public void loginTakesServerAssetThenStoredOneThenFallback() throws Exception {
        // a server whose start asset differs from the app's fallback_asset_id (1001)
        File data = new File(folder.getRoot(), "data");
        // The replace needs the exact text "\"startAssetId\": \"1001\"", spacing included. If it
        // does not match, the copy keeps 1001 and the first assertion cannot tell the server's
        // value from the fallback.
        for (String name : new String[]{"server.json", "channels/stadtmagazin.json"}) {
            File copy = new File(data, name);
            copy.getParentFile().mkdirs();
            String text = new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()), StandardCharsets.UTF_8);
            Files.write(copy.toPath(), text.replace("\"startAssetId\": \"1001\"", "\"startAssetId\": \"1003\"").getBytes(StandardCharsets.UTF_8));
        }
        server = AppHost.startServer(data);
        AuthManager auth = AppHost.register();

        assertEquals("1003", auth.loginUser());

        server.stop();
        // With no server, the 1003 from the previous login is returned.
        assertEquals("1003", auth.loginUser());

        server = AppHost.startServer(data);
        // the new server does not know the stored user: 401, and no asset in the answer
        assertEquals("1001", auth.loginUser());
    }
}
