// Stand-in for the YouTube Android Player API (not served by any registry): only the members this app calls.
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity a YouTubePlayerView lives in. The stand-in player needs nothing from it. */
public class YouTubeBaseActivity extends Activity {
}
