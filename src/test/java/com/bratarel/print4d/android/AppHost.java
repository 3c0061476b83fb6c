package com.bratarel.print4d.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import com.bratarel.print4d.android.webservices.manager.AuthManager;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import stubserver.StubServer;

/**
 * The host's part of a run: the server stand-in on the ports the app's settings name, the device
 * trusting its certificate, the launcher's intent from the manifest, the location prompt answered,
 * the activity manager starting the screens the app asks for, and the main looper run while the
 * app's background requests finish.
 */
public final class AppHost {

    private static final File STUBS = new File("stubs/server");
    private static final String STORE_PASSWORD = "stubpass";
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();
    private static final List<StubServer> SERVERS = new ArrayList<>();

    private AppHost() { }

    public static StubServer startServer() throws Exception {
        return startServer(new File(STUBS, "data"));
    }

    public static StubServer startServer(File dataDir) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File(STUBS, "truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        int httpPort = Uri.parse(app.getString(R.string.server_url)).getPort();
        int httpsPort = Uri.parse(app.getString(R.string.server_tracking_url)).getPort();
        StubServer server = StubServer.start(httpPort, httpsPort, dataDir, new File(STUBS, "keystore.p12"), STORE_PASSWORD);
        SERVERS.add(server);
        return server;
    }

    /** Stops every server stand-in a test started, once the test ends. */
    public static TestRule stopServersAfterEachTest() {
        return new ExternalResource() {
            @Override
            protected void after() {
                for (StubServer server : SERVERS) {
                    server.stop();
                }
                SERVERS.clear();
            }
        };
    }

    public static Activity launch() throws Exception {
        return launch(true);
    }

    /** Starts the launcher's screen; without grantLocation the app's location prompt is left for the caller to answer. */
    public static Activity launch(boolean grantLocation) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    /** Waits until the activity has asked for another screen, then creates and shows that one. */
    public static Activity follow(final Activity from) throws Exception {
        if (!await(() -> shadowOf(from).peekNextStartedActivity() != null)) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Starts the screen the intent names, as the device does when the user taps a notification. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves the screen for another app (the settings, a browser) and comes back to it. */
    public static void leaveAndReturn(Activity screen) {
        leave(screen);
        comeBack(screen);
    }

    public static void leave(Activity screen) {
        SCREENS.get(screen).pause().stop();
    }

    public static void comeBack(Activity screen) {
        SCREENS.get(screen).restart().start().resume();
    }

    /** The device turns: the screen is destroyed with its state saved and created again from it. */
    public static Activity rotate(Activity screen) {
        ActivityController<? extends Activity> controller = SCREENS.remove(screen);
        controller.recreate();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** Registers (or logs in) the way the app's start does, and waits for the answer. */
    public static AuthManager register() throws Exception {
        final AtomicReference<String> startAsset = new AtomicReference<>();
        AuthManager auth = ManagerProvider.getAuthManager();
        auth.authenticate((success, assetId) -> startAsset.set(success ? assetId : "failed"));
        if (!await(() -> startAsset.get() != null) || !auth.isSubscribed()) {
            throw new AssertionError("not registered");
        }
        return auth;
    }

    /**
     * Runs the main looper until the condition holds, at most ten seconds; the device clock moves
     * on with the wait, so delayed messages (Picasso delivers its results in batches) come due.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Like await, drawing the activity's window at each step as the screen would, so what moves on
     * in draw (a drawer sliding in or out) does.
     */
    public static boolean awaitDrawn(Activity activity, Callable<Boolean> condition) throws Exception {
        View window = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        return await(() -> {
            window.draw(screen);
            return condition.call();
        });
    }

    /** Installs an (empty) app package on the device, so the package manager knows it. */
    public static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Taps the view with a finger, once or twice in quick succession, and lets the gesture's timeouts pass. */
    public static void tap(View view, int times) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < times; i++) {
            long down = t + i * 100;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
