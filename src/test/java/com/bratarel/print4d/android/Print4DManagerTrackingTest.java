package com.bratarel.print4d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Print4DManager.trackImage against a tracking server on the app's tracking port that answers what each case needs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Print4DManagerTrackingTest {

    private static final char[] PASSWORD = "stubpass".toCharArray();

    private HttpsServer server;
    private volatile int status;
    private volatile String reply;
    private volatile byte[] upload;

    @Before
    public void startTrackingServer() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_tracking_url)).getPort();
        // A backlog of 0 lets the system pick its default queue length.
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/track", exchange -> {
            // The body is read before the answer is sent, so upload is filled by the time
            // trackImage gets its reply.
            upload = exchange.getRequestBody().readAllBytes();
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopTrackingServer() {
        // A delay of 0 closes the server at once, which frees the tracking port for the next
        // test's server.
        server.stop(0);
    }

    private String track(int status, String reply, int width, int height) {
        this.status = status;
        this.reply = reply;
        return Print4DManager.trackImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    private String track(int status, String reply) {
        return track(status, reply, 400, 300);
    }

    /** The JPEG that the upload of a photo of this size holds next to the token. */
    private BufferedImage uploadOf(int width, int height) throws Exception {
        // A "[]" reply makes trackImage return null; the result is ignored here because only the
        // request body matters.
        track(200, "[]", width, height);
        // ISO-8859-1 maps each byte to exactly one char, so an index in body is the same offset in
        // upload. That is what lets jpeg be used as an offset into the byte array.
        String body = new String(upload, StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"token\"") && body.contains("print4d-local-token"));
        // FF D8 is the JPEG start-of-image marker, and the next marker starts with FF. The image
        // is read from that offset to the end of the body.
        int jpeg = body.indexOf("\u00ff\u00d8\u00ff");
        // Requires the JPEG to start after the beginning of the body, not at offset 0.
        assertTrue(jpeg > 0);
        return ImageIO.read(new ByteArrayInputStream(upload, jpeg, upload.length - jpeg));
    }

    @Test
    public void replyGivesTheFirstNameWithoutItsSixCharacterPrefixOrNothing() {
        // Only the first match counts. Its name "p4dtrk1002" without the six-character prefix
        // gives "1002"; the second entry's "1001" is never used.
        String twoMatches = "[{\"metadata\":{\"name\":\"p4dtrk1002\"}},{\"metadata\":{\"name\":\"p4dtrk1001\"}}]";
        assertEquals("1002", track(200, twoMatches));
        // A non-200 status gives null even when the reply holds a valid match list.
        assertNull(track(500, twoMatches));
        assertNull(track(200, "[]"));
        // A name that is only the prefix leaves nothing and gives null. So do metadata without a
        // name and an entry without metadata.
        assertNull(track(200, "[{\"metadata\":{\"name\":\"p4dtrk\"}}]"));
        assertNull(track(200, "[{\"metadata\":{}}]"));
        assertNull(track(200, "[{}]"));
    }

    @Test
    public void photoIsUploadedWithItsShorterSideScaledTo300() throws Exception {
        // The shorter side becomes 300 and the other keeps the ratio: 600x900 is halved to 300x450
        // and 1600x1200 is quartered to 400x300. A 100x100 photo is tripled to 300x300, so small
        // photos are enlarged too.
        BufferedImage portrait = uploadOf(600, 900);
        assertEquals(300, portrait.getWidth());
        assertEquals(450, portrait.getHeight());
        BufferedImage landscape = uploadOf(1600, 1200);
        assertEquals(400, landscape.getWidth());
        assertEquals(300, landscape.getHeight());
        BufferedImage small = uploadOf(100, 100);
        assertEquals(300, small.getWidth());
        assertEquals(300, small.getHeight());
    }
}
