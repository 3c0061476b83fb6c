/*
 * Reads a video id from the saved state or the launching intent and initializes a YouTube player
 * view with the developer key. Once the player is ready it cues the video, starts playback when it
 * has loaded, and handles fullscreen itself by orientation, both at start and on configuration
 * changes. When the video ends or back is pressed, the activity finishes with an explicit result
 * for its caller. The push observer callbacks record whether a dialog is showing.
 */
package com.bratarel.print4d.android.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.gcm.PushHandler;

/**
 * Plays a YouTube video and returns to the calling activity when it ends.
 */
public class YoutubeActivity extends YouTubeFailureRecoveryActivity implements YouTubePlayer.PlayerStateChangeListener, PushHandler.PushObserver {

	public static final String TAG = "YoutubeActivity";

	/**
	 * Serves as the key both for the launching intent extra and for the saved instance state
	 * bundle; the TAG prefix makes it "YoutubeActivity.EXTRA_VIDEO_ID".
	 */
	private static final String EXTRA_VIDEO_ID = TAG + ".EXTRA_VIDEO_ID";

	private YouTubePlayerView playerView;

	private YouTubePlayer player;

	private String videoId;

	private boolean isShowingDialog = false;

	/**
	 * Uses startActivity, so no request code is attached; the results set in this activity only
	 * reach callers that start it for a result themselves.
	 */
	public static void startInstance(Context context, String videoId) {
		Intent intent = new Intent(context, YoutubeActivity.class);
		intent.putExtra(EXTRA_VIDEO_ID, videoId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube);

		// The saved bundle takes priority so the same video id survives recreation.
		if(savedInstanceState != null) {
			videoId = savedInstanceState.getString(EXTRA_VIDEO_ID);
		}else {
			Intent i = getIntent();
			videoId = i.getStringExtra(EXTRA_VIDEO_ID);
		}

		playerView = (YouTubePlayerView) findViewById(R.id.player);
		// This activity is passed as the listener, so onInitializationSuccess receives the player
		// once initialization completes.
		playerView.initialize(Print4DManager.getYoutubeDeveloperKey(), this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(EXTRA_VIDEO_ID, videoId);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		player = youTubePlayer;
		// Lets onLoaded start playback and onVideoEnded close the activity.
		player.setPlayerStateChangeListener(this);

		// Specify that we want to handle fullscreen behavior ourselves.
		player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);

		doLayout(getResources().getConfiguration().orientation);

		// A restored player keeps its own video and position. A fresh one only cues the video,
		// which does not play it; playback starts in onLoaded.
		if (!wasRestored) {
			player.cueVideo(videoId);
		}
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return playerView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		doLayout(newConfig.orientation);
	}

	/**
	 * Requires player to be set, which onInitializationSuccess does before its first call. Only
	 * the ALWAYS_FULLSCREEN_IN_LANDSCAPE bit changes, so CUSTOM_LAYOUT and other flags are kept:
	 * landscape clears that bit and sets fullscreen on, and portrait sets the bit and turns
	 * fullscreen off.
	 */
	private void doLayout(int orientation) {
		int controlFlags = player.getFullscreenControlFlags();
		boolean isFullscreen;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The player will be fullscreen.
			controlFlags &= ~YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
			isFullscreen = true;
		} else {
			controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
			isFullscreen = false;
		}
		player.setFullscreenControlFlags(controlFlags);
		player.setFullscreen(isFullscreen);
	}

	private void cancelNotification(final int notificationId){
		// An id of -1 means there is no notification to cancel.
		if(notificationId!=-1){
			final NotificationManager manager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(notificationId);
		}
	}

	/**
	 * Returns RESULT_OK with the asset id and, when given, the layer id, which is distinct from
	 * the RESULT_FIRST_USER "done" result.
	 */
	private void showAssetFromPush(final String assetId, final String layerId){
		Intent data = new Intent();
		data.putExtra("asset_id", assetId);
		if(layerId != null){
			data.putExtra("layer_id", layerId);
		}
		this.setResult(RESULT_OK, data);
		this.finish();
	}

	@Override
	public void onLoading() {
	}

	@Override
	public void onLoaded(String s) {
		// Needed because cueVideo only loads the video without playing it.
		player.play();
	}

	@Override
	public void onAdStarted() {

	}

	@Override
	public void onVideoStarted() {

	}

	@Override
	public void onVideoEnded() {
		// The end of the video takes the same exit path as pressing back.
		onBackPressed();
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {

	}

	/**
	 * Replaces the default back behaviour, so the caller gets action "done" instead of
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed(){
		Intent data = new Intent();
		data.putExtra("action", "done");
		setResult(RESULT_FIRST_USER, data);
		finish();
	}

	@Override
	public void notifyDisplay(DialogInterface dialogInterface) {
		isShowingDialog = true;
	}

	@Override
	public void notifyDismiss(DialogInterface dialogInterface) {
		isShowingDialog = false;
	}

	@Override
	public boolean displaysDialog() {
		return isShowingDialog;
	}
}
