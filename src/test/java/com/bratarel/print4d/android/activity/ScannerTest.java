/*
 * Runs the scanner screen against a shadow camera whose shutter returns a JPEG built from a
 * reference image. This lets the tests check what happens with a recognised photo, an unrecognised
 * photo, or no camera at all. Fake cameras are registered through ShadowCamera camera info, which
 * is cleared before each test. The rule stops the stub server after each test. `shoot` stores the
 * photo in the shared static field before it clicks the camera button, so the shutter hands back
 * the new photo. The tests cover: opening from the side menu and passing the asset id back to the
 * display screen, the toast-and-retry path, back press, and the order in which cameras are chosen.
 */
package com.bratarel.print4d.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScannerTest.PhotoCamera.class)
public class ScannerTest {

    /** The device's camera: its shutter delivers the JPEG file in front of it as the photo. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Static and shared by every camera instance. It keeps its value from one test to the
         * next, so `shoot` sets it before each click.
         */
        static byte[] photo;

        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is invoked, synchronously on the caller's thread. The shutter
            // and raw callbacks are ignored.
            jpeg.onPictureTaken(photo, camera);
        }
    }

    @Before
    public void startServer() throws Exception {
        // ShadowCamera keeps camera info statically. Without this clear, cameras added by an
        // earlier test would still be listed.
        ShadowCamera.clearCameraInfo();
        AppHost.startServer();
    }

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /**
     * The id and facing registered here decide which camera the scanner opens, as the last test
     * shows.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A photo of the printed page: the reference image filling a 640x480 frame, as a JPEG file. */
    private static byte[] photoOf(String target) throws Exception {
        // A new TYPE_INT_RGB image starts all black. With a null target it stays black, leaving
        // nothing to recognise.
        BufferedImage photo = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        if (target != null) {
            // The image is read relative to the working directory and stretched to the full
            // 640x480, regardless of its own aspect ratio.
            photo.createGraphics().drawImage(ImageIO.read(new File("stubs/server/data/targets", target)), 0, 0, 640, 480, null);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * The photo must be in place before the click, because the shadow's `takePicture` reads the
     * static field when the shutter fires.
     */
    private static void shoot(Activity scanner, String target) throws Exception {
        PhotoCamera.photo = photoOf(target);
        scanner.findViewById(R.id.cameraButton).performClick();
    }

    private static boolean showsPreview(Activity scanner) {
        ViewGroup preview = scanner.findViewById(R.id.camera_preview);
        // The preview counts as shown only when there is exactly one child, it is a CameraPreview,
        // and the camera button is visible.
        return preview.getChildCount() == 1 && preview.getChildAt(0) instanceof CameraPreview
                && scanner.findViewById(R.id.cameraButton).getVisibility() == View.VISIBLE;
    }

    @Test
    public void scannerFromTheSideMenuOpensTheAssetOnThePhoto() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Camera permission is granted up front, so choosing SCANNER opens the scanner. Without
        // it, SideMenuTest shows the click starting a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DisplayActivity display = (DisplayActivity) AppHost.follow(AppHost.launch());
        display.findViewById(R.id.side_menu_content).findViewWithTag("SCANNER").performClick();
        Activity scanner = AppHost.follow(display);
        assertTrue(showsPreview(scanner));

        shoot(scanner, "1002.png");
        // Recognition finishes asynchronously, so the test waits for the scanner to finish.
        assertTrue(AppHost.await(scanner::isFinishing));
        // Robolectric does not deliver activity results by itself. `receiveResult` hands the
        // scanner's result code and intent to the display, matched by the scanner's launch intent.
        shadowOf(display).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The display then starts another display for the recognised asset, whose id matches the
        // name of the image shot.
        assertEquals("1002", AppHost.follow(display).getIntent().getStringExtra("selectedAssetId"));
    }

    @Test
    public void unrecognisedPhotoShowsNoResultAndTheCameraAgainAndBackLeaves() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // A null target gives the all-black frame, which must yield a toast, keep the scanner open
        // and bring the preview back.
        shoot(scanner, null);
        assertTrue(AppHost.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(scanner.getString(R.string.no_tracking_result), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        assertTrue(showsPreview(scanner));

        shoot(scanner, "1001.png");
        assertTrue(AppHost.await(scanner::isFinishing));
        // A recognised photo finishes with RESULT_OK. The id travels under the extra "asset_id".
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("1001", shadowOf(scanner).getResultIntent().getStringExtra("asset_id"));

        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // A fresh scanner closed by back press reports RESULT_FIRST_USER with action "done", the
        // same result as when no camera is available.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scanner).getResultCode());
        assertEquals("done", shadowOf(scanner).getResultIntent().getStringExtra("action"));
    }

    @Test
    public void opensTheBackCameraElseTheFrontOneElseLeavesWithAToast() throws Exception {
        // Ids 0, 1 and 2 are front, back and back. Opening id 1 shows the first back camera is
        // preferred over a front camera with a lower id and over a later back camera.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK);
        Robolectric.buildActivity(ScannerActivity.class).setup();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        ShadowCamera.clearCameraInfo();
        // With only a front camera, the scanner falls back to it (id 0) and still shows the
        // preview.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertTrue(showsPreview(Robolectric.buildActivity(ScannerActivity.class).setup().get()));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        ShadowCamera.clearCameraInfo();
        // With no cameras, the scanner toasts and finishes at once during setup.
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertEquals(scanner.getString(R.string.camera_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scanner).getResultCode());
        assertEquals("done", shadowOf(scanner).getResultIntent().getStringExtra("action"));
    }
}
