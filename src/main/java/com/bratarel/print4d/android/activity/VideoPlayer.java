package com.bratarel.print4d.android.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bratarel.print4d.android.R;

/**
 * Activity for playing a video.
 */
public class VideoPlayer extends BaseActivity {


	private VideoView 	mVideoView;


	/**
	 * Position in milliseconds taken in onPause. It is kept only in memory, so a recreated
	 * activity starts again at 0.
	 */
	private int stopPosition	= 0;
	private String path			= "";
	public static final String TAG = "VideoPlayer";

	/**
	 * Result code that the caller can tell apart from the result code 1 set by onBackPressed.
	 */
	public static final int VIDEO_RESULT_ERROR = 199090;

	/**
	 * Called when the activity is starting
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);

		// get the video view
		mVideoView = (VideoView) findViewById(R.id.videoview);

		// handle restoring previous instance
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
		}
		else {
			Intent i = getIntent();
			path = i.getStringExtra("path");
		}

		// set the path as video source
		mVideoView.setVideoPath(path);

		// Returning true marks the error as handled, so VideoView shows no error dialog of its
		// own. The caller gets the path and error codes instead.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				Intent data = new Intent();
				data.putExtra("videoErrorPath", path);
				data.putExtra("videoErrorWhat", what);
				data.putExtra("videoErrorExtra", extra);
				setResult(VIDEO_RESULT_ERROR, data);

				finish();
				return true;
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// While a dialog is showing, the end of the video leaves the activity open.
				if(!isShowingDialog){
					onBackPressed();
				}
			}
		});

		// get the controller view
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.requestFocus();
	}


    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // resume slightly before the position where playback was paused
        if(stopPosition - 2000 > 0){
            //Set media onPause position - 2000ms (2s)
            mVideoView.seekTo(stopPosition - 2000);
        }else if(stopPosition > 0){
            // Positions up to 2000 ms are resumed as they are. For example, 1500 stays 1500, while
            // 5000 becomes 3000 in the branch above.
            mVideoView.seekTo(stopPosition);
        }

        // Runs on every resume, including the first, so the video plays without user action.
        mVideoView.start();
    }


    /**
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	// Read before pausing so that onResume can seek back to it.
    	stopPosition = mVideoView.getCurrentPosition();
    	mVideoView.pause();
    }



    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the path is saved. The playback position is not.
        savedInstanceState.putString("path", path);
    	super.onSaveInstanceState(savedInstanceState);
    }

	/**
	  * Set result so that the parent activity can handle it.
	  * (basically it can finish itself)
	  */
	@Override
	public void onBackPressed(){
		Intent data = new Intent();
		data.putExtra("action", "done");
		// RESULT_FIRST_USER with action "done" marks a normal end. YoutubeActivity returns the
		// same result.
		this.setResult(RESULT_FIRST_USER, data);
		this.finish();
	}



	/**
	 * Shuts down the current activity to go to another piece of content specified by a push notification.
	 *
	 * @param assetId the asset to switch to
	 * @param layerId the layer to switch to
	 */
	@Override
	public void showAssetFromPushNotification(String assetId, String layerId){
		Intent data = new Intent();
		data.putExtra("asset_id", assetId);
		if(layerId != null){
			data.putExtra("layer_id", layerId);
		}
		this.setResult(RESULT_OK, data);
		this.finish();
	}
}
