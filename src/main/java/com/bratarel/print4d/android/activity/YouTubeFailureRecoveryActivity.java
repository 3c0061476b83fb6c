package com.bratarel.print4d.android.activity;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.bratarel.print4d.android.Print4DManager;

/**
 * Base of the YouTube player screens. A failed player initialisation shows the recovery dialog of
 * the YouTube API when the user can fix it (e.g. by installing or updating the YouTube app), and a
 * toast with the reason otherwise. When the user comes back from the recovery, initialisation is
 * tried again on the provider the subclass returns.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, errorReason.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Retry initialization if the user performed a recovery action.
			getYouTubePlayerProvider().initialize(Print4DManager.getYoutubeDeveloperKey(), this);
		}
	}

	/**
	 * The player view or fragment to initialise again after a recovery.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
