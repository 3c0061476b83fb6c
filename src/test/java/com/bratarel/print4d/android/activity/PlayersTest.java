/*
 * Plays media opened from gallery pages of a display screen. The video player is driven through a
 * pause and resume, and through an error that the display turns into an external viewer. The
 * YouTube player is checked for its video id, for its fullscreen flags in portrait and landscape,
 * and for finishing on a timer. Both players are expected to finish with result code 1 and action
 * "done".
 */
package com.bratarel.print4d.android.activity;

import static com.bratarel.print4d.android.fragments.GalleryFragmentTest.galleryPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.google.android.youtube.player.YouTubePlayer;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * The path the stub server's gallery gives for the video page; both the player and the
     * external viewer must get exactly this URL.
     */
    private static final String VIDEO = "http://localhost:8080/videos/rundgang.mp4";

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    private static Intent openFromGallery(Activity display, int page) throws Exception {
        // A single tap on a gallery page's preview starts the matching player activity, whose
        // intent is returned without launching it.
        AppHost.tap(galleryPage(display, page).findViewById(R.id.imagePreview), 1);
        return shadowOf(display).getNextStartedActivity();
    }

    private static void assertDone(Activity player) {
        assertTrue(player.isFinishing());
        assertEquals(1, shadowOf(player).getResultCode());
        assertEquals("done", shadowOf(player).getResultIntent().getStringExtra("action"));
    }

    @Test
    public void videoAndYoutubePlayersPlayWhatTheGalleryOpensAndReturnDone() throws Exception {
        AppHost.startServer();
        Activity display = AppHost.follow(AppHost.launch());

        Intent play = openFromGallery(display, 1);
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, play).setup();
        VideoView view = player.get().findViewById(R.id.videoview);
        ShadowVideoView video = shadowOf(view);
        assertEquals(VIDEO, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        view.seekTo(5000);
        player.pause().resume();
        // After seeking to 5000 and then pausing and resuming, the position reads 3000 and the
        // video is started again.
        assertEquals(3000, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        player.get().onBackPressed();
        assertDone(player.get());

        VideoPlayer failing = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        // An unknown media error makes the player finish with code 199090 and pass its path back
        // under "videoErrorPath".
        shadowOf((VideoView) failing.findViewById(R.id.videoview)).getOnErrorListener()
                .onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(failing.isFinishing());
        assertEquals(199090, shadowOf(failing).getResultCode());
        assertEquals(VIDEO, shadowOf(failing).getResultIntent().getStringExtra("videoErrorPath"));
        shadowOf(display).receiveResult(play, 199090, shadowOf(failing).getResultIntent());
        Intent viewer = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(VIDEO, viewer.getDataString());
        assertEquals("video/*", viewer.getType());

        // The YouTube app package is installed before YoutubeActivity is built from the third
        // gallery page.
        AppHost.installPackage("com.google.android.youtube");
        ActivityController<YoutubeActivity> youtube = Robolectric.buildActivity(YoutubeActivity.class, openFromGallery(display, 3)).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Idling the main looper lets the player be set up before its fields are read by
        // reflection.
        looper.idle();
        YouTubePlayer yt = ReflectionHelpers.getField(youtube.get(), "player");
        assertEquals("M7lc1UVf-VE", ReflectionHelpers.getField(yt, "videoId"));
        // In portrait both flags are set and the player is not fullscreen; after switching to
        // landscape only the custom layout flag remains and fullscreen is on.
        assertEquals(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT | YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE,
                yt.getFullscreenControlFlags());
        assertFalse(ReflectionHelpers.<Boolean>getField(yt, "fullscreen"));
        RuntimeEnvironment.setQualifiers("+land");
        youtube.configurationChange();
        assertEquals(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT, yt.getFullscreenControlFlags());
        assertTrue(ReflectionHelpers.<Boolean>getField(yt, "fullscreen"));

        // The activity is still open after 2900 ms of looper time and finishes with done once 100
        // ms more have passed.
        looper.idleFor(Duration.ofMillis(2900));
        assertFalse(youtube.get().isFinishing());
        looper.idleFor(Duration.ofMillis(100));
        assertDone(youtube.get());
    }
}
