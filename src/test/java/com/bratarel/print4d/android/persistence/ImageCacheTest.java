/*
 * Checks three things about the contact images loaded from the network: they are drawn, they are
 * saved as JPEG copies in cache/files with a map_table row in cached_files_map, and those copies
 * are shown again when a later load fails. The test opens the contact page and reads both icons.
 * It then polls map_table through its own read-only connection. Finally it stops the server and
 * drives each icon's Picasso Target by hand. Native graphics mode gives real pixels, so the centre
 * colour tells which image is on screen.
 */
package com.bratarel.print4d.android.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratarel.print4d.android.AppHost;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.fragments.ContactFragment;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    private StubServer server;

    @Rule
    public final TestRule serverStops = AppHost.stopServersAfterEachTest();

    /** The colour of the picture's round centre, "" while none is shown. */
    private static String colour(Bitmap picture) {
        // A missing bitmap is read as black, which passes neither threshold and so yields "". A
        // channel above 150 decides the colour, with red tested before blue.
        int centre = picture == null ? Color.BLACK : picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        return Color.red(centre) > 150 ? "red" : Color.blue(centre) > 150 ? "blue" : "";
    }

    private static String shown(ImageView view) {
        return colour(view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null);
    }

    /** The colour of the saved copy in the map_table row of the url, checked to be a JPEG in cache/files. */
    private static String saved(SQLiteDatabase db, String url) throws IOException {
        // Looks the row up by URL; while no row exists it returns "", so the surrounding await
        // keeps polling.
        try (Cursor row = db.rawQuery("SELECT local_path, mime_type FROM map_table WHERE file_url = ?", new String[] {url})) {
            if (!row.moveToFirst()) {
                return "";
            }
            File copy = new File(row.getString(0));
            // Each row must point into cache/files and be stored as image/jpeg, even though the
            // source URLs end in .png.
            assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/files"), copy.getParentFile());
            assertEquals("image/jpeg", row.getString(1));
            try (FileInputStream in = new FileInputStream(copy)) {
                return colour(BitmapFactory.decodeStream(in));
            }
        }
    }

    @Test
    public void networkImagesAreSavedAndTheCopyIsShownWhenTheLoadFails() throws Exception {
        server = AppHost.startServer();
        Activity display = AppHost.follow(AppHost.launch());
        ViewGroup bar = display.findViewById(R.id.bottomBar);
        assertTrue(AppHost.await(() -> bar.getChildCount() > 0));
        // The third bottom tab is expected to open the page that holds ContactFragment.
        bar.getChildAt(2).performClick();
        // The condition is already true, so this call serves only the waiting that await does
        // before the fragments are read.
        AppHost.await(() -> true);
        // Each contact is a child fragment of ContactFragment; the first two pages each hold one
        // userIcon.
        List<Fragment> pages = ((FragmentActivity) display).getSupportFragmentManager().findFragmentByTag(ContactFragment.TAG)
                .getChildFragmentManager().getFragments();
        ImageView berger = pages.get(0).getView().findViewById(R.id.userIcon);
        ImageView kaiser = pages.get(1).getView().findViewById(R.id.userIcon);
        assertTrue(AppHost.await(() -> shown(berger).equals("red") && shown(kaiser).equals("blue")));

        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("cached_files_map").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(AppHost.await(() -> saved(db, "http://localhost:8080/images/contact-berger.png").equals("red")
                && saved(db, "http://localhost:8080/images/contact-kaiser.png").equals("blue")));

        server.stop();
        for (ImageView icon : new ImageView[] {berger, kaiser}) {
            ((Target) icon.getTag()).onPrepareLoad(null);
            assertNull(icon.getDrawable());
            ((Target) icon.getTag()).onBitmapFailed(null);
        }
        assertTrue(AppHost.await(() -> shown(berger).equals("red") && shown(kaiser).equals("blue")));
    }
}
