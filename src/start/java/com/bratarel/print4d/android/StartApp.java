package com.bratarel.print4d.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratarel.print4d.android.activity.DisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start (README): runs the server stand-in, then the app as the launcher does on a Robolectric
 * device, and prints what the user then sees. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppHost.startServer();
        try {
            Activity main = AppHost.launch();
            View error = main.findViewById(R.id.view_network_error);
            // await returns false after ten seconds instead of throwing, so a timeout also falls
            // through to the checks below.
            AppHost.await(() -> error.getVisibility() == View.VISIBLE
                    || shadowOf(main).peekNextStartedActivity() != null);
            if (error.getVisibility() == View.VISIBLE) {
                print(main);
                return;
            }
            // If the launcher screen never started another one, follow waits a second time and
            // then throws an AssertionError naming it.
            Activity display = AppHost.follow(main);
            // The result of this wait is not checked: after a timeout the screen is printed as it
            // stands.
            AppHost.await(() -> ((ViewGroup) display.findViewById(R.id.bottomBar)).getChildCount() > 0
                    || display.findViewById(R.id.view_network_error).getVisibility() == View.VISIBLE);
            print(display);
        } finally {
            // Runs on the early return after an error view too.
            server.stop();
        }
    }

    private static void print(Activity screen) {
        StringBuilder out = new StringBuilder("\n=== What the user sees ===\n");
        out.append("Screen: ").append(screen.getClass().getSimpleName()).append('\n');
        // findViewById gives null when the layout has no view with this id, and the null check
        // covers that case.
        View error = screen.findViewById(R.id.view_network_error);
        if (error != null && error.getVisibility() == View.VISIBLE) {
            out.append("Network error view with a Retry button\n");
        }
        if (screen instanceof DisplayActivity) {
            out.append("Title: ").append(((TextView) screen.findViewById(R.id.title)).getText()).append('\n');
            out.append("Tabs:");
            ViewGroup bar = screen.findViewById(R.id.bottomBar);
            for (int i = 0; i < bar.getChildCount(); i++) {
                View tab = bar.getChildAt(i);
                // Only visible TextView children count as tabs, and the selected one gets an
                // asterisk: two tabs A and B with A selected print "Tabs: [*A] [B]".
                if (tab.getVisibility() == View.VISIBLE && tab instanceof TextView) {
                    out.append(tab.isSelected() ? " [*" : " [").append(((TextView) tab).getText()).append(']');
                }
            }
            out.append('\n');
            // Every fragment the support manager holds is checked, but only the visible ones are
            // printed, one line each. If the fragment's view holds a WebView, the line adds the
            // URL that Robolectric's WebView shadow recorded as last loaded.
            for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    out.append("Shown layer: ").append(fragment.getClass().getSimpleName());
                    WebView web = findWebView(fragment.getView());
                    if (web != null) {
                        out.append(' ').append(shadowOf(web).getLastLoadedUrl());
                    }
                    out.append('\n');
                }
            }
        }
        System.out.println(out);
    }

    /**
     * Searches depth-first, children in index order, and returns the first WebView it meets. A
     * null view or a tree without one gives null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
