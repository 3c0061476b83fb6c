/*
 * Takes one camera photo and turns it into an asset id for the caller. initiateCameraAndGUI sets
 * the layout, opens a back camera or else a front one, and attaches a preview. The camera button
 * takes a JPEG picture, mPicture decodes it, and CheckBmpTask matches it in the background through
 * Print4DManager.trackImage. A match finishes with RESULT_OK and the id under "asset_id"; no match
 * rebuilds the camera screen and reports no result. The camera field holds the device camera from
 * opening until onPause or the end of a match attempt, and onResume reopens it when that field is
 * null.
 */
package com.bratarel.print4d.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.bratarel.print4d.android.util.SystemUtil;

public class ScannerActivity extends BaseActivity {

    private final static String TAG = "ScannerActivity";

    /**
     * Inflated in onCreate from getGUILayout but never attached; the visible content comes from
     * the setContentView call in initiateCameraAndGUI.
     */
    protected View mGUIView;
    private CameraPreview cameraPreview;
    private FrameLayout preview;
    /**
     * Non-null while a camera is held; releaseCamera sets it to null, and onResume takes null as
     * the signal to reopen.
     */
    private Camera camera;
    private int cameraId;
    private ImageView screenhotView;
    private RelativeLayout bottomBar;
    private ImageButton cameraButton;

    /**
     * This method should be called to start the QR Code Activity. It will
     * return the result to onActivityResult
     */
    public static void startActivity(Activity activity, int requestCode) {
        // A null activity is ignored and nothing is started.
        if (activity != null) {
            Intent i = new Intent(activity, ScannerActivity.class);
            activity.startActivityForResult(i, requestCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layout = getGUILayout();
        if (layout != 0) {
            mGUIView = View.inflate(this, layout, null);
        }

        // If no camera opens, this finishes the activity, but the two calls below still run; they
        // work because bottomBar and cameraButton are looked up before the camera is opened.
        initiateCameraAndGUI();
        setLoading(false); //make sure the loading screen in invisible
        showBarAndButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate the camera is still open, so only a resume that follows onPause, which
        // released it, rebuilds the layout and the preview.
        if (camera == null) {
            initiateCameraAndGUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the device camera while this screen is not in the foreground.
        releaseCamera();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dropping the bitmap reference lets a large screenshot be freed while the activity is
        // stopped.
        if (screenhotView != null) {
            // release flickering bitmap, to hande oom
            screenhotView.setImageBitmap(null);
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("action", "done");
        // Back sends RESULT_FIRST_USER with action "done", the same result that exit() sends,
        // which keeps it apart from a match reported with RESULT_OK.
        setResult(RESULT_FIRST_USER, result);
        finish();
    }


    @Override
    public void showAssetFromPushNotification(String assetId, String layerId) {
        Intent result = new Intent();
        result.putExtra("asset_id", assetId);
        // layer_id is added only when present, so a reader of the result has to allow for a
        // missing extra.
        if(layerId != null){
            result.putExtra("layer_id", layerId);
        }
        setResult(RESULT_OK, result);
        finish();
    }
    /**
     * open camera with specific facing. ie
     * <li>CameraInfo.CAMERA_FACING_BACK</li>
     * <li>CameraInfo.CAMERA_FACING_FRONT</li>
     *
     * @param cameraFacing the facing of the camera to open
     * @return true if successfull else false
     */

    private boolean openCameraWithFacing(int cameraFacing) {
        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        // The loop stops at the first camera of this facing that opens, so no other one is left
        // open.
        for (int i = 0; i < numCameras; i++) {
            // Fills the reused info object for camera i before its facing is compared.
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                try {
                    // open the camera
                    camera = Camera.open(i);
                    //Remember open camera ID, if necessary
                    cameraId = i;
                    break;
                } catch (Exception e) {
                    // A camera that fails to open is logged, and the loop goes on to the next
                    // camera with the same facing.
                    Log.e(TAG, e.getClass().getSimpleName(), e);
                }
            }
        }
        // Gives true only when an open succeeded, provided camera was null on entry, as it is at
        // the start of onCreate and after releaseCamera.
        return camera != null;
    }

    /**
     * opens back camera and attach camera preview to activity view
     */
    private void initiateCameraAndGUI() {
        // Each call replaces the whole content view, so the preview and every view reference are
        // rebuilt, not reused.
        setContentView(getGUILayout());
        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        cameraButton = (ImageButton) findViewById(R.id.cameraButton);

        // We use back camera nearly every time
        if (!openCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            // The front camera is tried only when no back camera opens.
            openCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        if (camera == null) {
            // With no camera, the user sees a toast and the activity ends with the same result as
            // back.
            showCameraError();
            exit();
            return;
        }

        // cameraId tells the preview which device camera it is showing.
        cameraPreview = new CameraPreview(this, camera, cameraId);
        screenhotView = (ImageView) findViewById(R.id.sreenshotView);
        preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(cameraPreview);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the JPEG callback is set, so mPicture receives compressed image bytes.
                camera.takePicture(null, null, mPicture);
            }
        });
    }

    private void exit() {
        Intent result = new Intent();
        result.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, result);
        finish();
    }

    /**
     * checks if the taken picture can be recognized
     *
     * @param bmp
     */
    private void checkBmp(Bitmap bmp) {
        // Runs the recognition off the UI thread; the answer comes back in
        // CheckBmpTask.onPostExecute.
        new CheckBmpTask().execute(bmp);
    }

    @Override
    protected void showNoResult() {
        // With no network, a failed match goes to the caller as SHOW_ERROR_IN_MAIN_AND_QUIT and
        // the activity closes; with network, the base class handles the no-result case.
        if(!SystemUtil.isNetworkAvailable()){
            setResult(Print4DConstants.SHOW_ERROR_IN_MAIN_AND_QUIT, new Intent());
            finish();
        }else {
            super.showNoResult();
        }
    }

    /**
     * shows toast message that camera is not available
     */
    private void showCameraError() {
        Toast.makeText(this, getString(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
    }

    private void hideBarAndButtons() {
        bottomBar.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
    }

    private void showBarAndButtons() {
        bottomBar.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
    }

    /**
     * releases camera resource if camera is present
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The controls stay hidden while the match runs, so no second picture can be taken
            // before the answer arrives.
            hideBarAndButtons();
            setLoading(true);

            // decodeByteArray returns null when the bytes can't be decoded, and that value is
            // passed on as it is.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, null);
            checkBmp(bmp);
        }
    };

    /**
     * tracks the image in background within an AsyncTask
     *
     */

    private class CheckBmpTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            // Only the first bitmap is used; the returned string is the matched asset id, or null
            // when there is no match.
            return Print4DManager.trackImage(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The camera is released on both outcomes; the no-match branch reopens it through
            // initiateCameraAndGUI.
            releaseCamera();
            if (result != null) {
                Intent intent = new Intent();
                intent.putExtra("asset_id", result);
                setResult(RESULT_OK, intent);
                finish();
            } else {

                setLoading(false);
                initiateCameraAndGUI();
                showBarAndButtons();
                showNoResult();
            }
        }
    }

    /**
     * A subclass may return another layout, but it must contain the bottomBar, cameraButton,
     * sreenshotView and camera_preview ids that initiateCameraAndGUI looks up.
     */
    protected int getGUILayout() {
        return R.layout.activity_scanner;
    }

}
