/*
 * Checks the cache's storage rules. CacheDatabase keeps one map_table row per URL and reads stored
 * mime strings back as MimeType values. LocalCache writes its files into folders under the app's
 * files directory: cache/assets, cache/files and cache/web. MimeType.fromString matches mime
 * strings only.
 */
package com.bratarel.print4d.android.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import com.bratarel.print4d.android.persistence.FileMapping.MimeType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    /**
     * Joins path, mime type, metadata and timestamp with spaces so that one string assertion
     * checks a whole row. A null field prints as "null", and the assertions expect the type to
     * print as its mime string, so STREAM shows as "text/plain".
     */
    private static String describe(FileMapping mapping) {
        return mapping.getLocalPath() + " " + mapping.getMimeType() + " " + mapping.getMetadata() + " " + mapping.getTimestamp();
    }

    @Test
    public void aSavedUrlReplacesItsWholeRowAndAnUnknownMimeStringReadsAsNoType() {
        CacheDatabase db = new CacheDatabase(RuntimeEnvironment.getApplication());
        db.saveFileMapping(new FileMapping("http://h/a.png", "/old", MimeType.JPEG, "meta", 1L));
        // Saving the same URL again overwrites every column, even turning the metadata to null,
        // instead of adding a second row; the row count of 1 checks that.
        db.saveFileMapping(new FileMapping("http://h/a.png", "/new", MimeType.STREAM, null, 2L));
        assertEquals("/new text/plain null 2", describe(db.getFileMappingByUrl("http://h/a.png")));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "map_table"));

        // Inserts a raw row, bypassing saveFileMapping, with a mime string that no MimeType has.
        // The read must still return the other columns, with a null type.
        db.getWritableDatabase().execSQL("INSERT INTO map_table VALUES (?, ?, ?, ?, ?)",
                new Object[] {"http://h/b.svg", "/b", "image/svg+xml", "m", 3L});
        assertEquals("/b null m 3", describe(db.getFileMappingByUrl("http://h/b.svg")));
        // An unknown URL and a null URL both read as null rather than throwing.
        assertNull(db.getFileMappingByUrl("http://h/c.png"));
        assertNull(db.getFileMappingByUrl(null));
    }

    @Test
    public void filesAreNamedByTheirFolderAndTheLastPartOfTheUrl() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The longer JSON is saved first, so the shorter second save shows that the file is
        // replaced whole; any leftover tail would break the exact comparison.
        assertTrue(LocalCache.saveAssetJsonToFile("1001", "{\"id\":\n\"long\"}"));
        assertTrue(LocalCache.saveAssetJsonToFile("1001", "{\"id\":\n\"x\"}"));
        assertEquals("{\"id\":\n\"x\"}", new String(Files.readAllBytes(new File(files, "cache/assets/1001.json").toPath())));
        // The file keeps its newline, but the read returns the text without it: "{\"id\":\n\"x\"}"
        // comes back as "{\"id\":\"x\"}".
        assertEquals("{\"id\":\"x\"}", LocalCache.getAssetJsonFromFile("1001"));
        assertNull(LocalCache.getAssetJsonFromFile("1002"));

        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The file is named by the URL's last segment, so ".../images/a.png" becomes
        // cache/files/a.png.
        String image = LocalCache.saveBitmapToFile("http://h/images/a.png", bitmap);
        assertEquals(new File(files, "cache/files/a.png").getPath(), image);
        // Passing a path that was already returned gives the same path back, because its last
        // segment is the same name.
        assertEquals(image, LocalCache.saveBitmapToFile(image, bitmap));
        // A null URL gets a 36-character name of hex digits and dashes, and the file is still
        // written.
        String unnamed = LocalCache.saveBitmapToFile(null, bitmap);
        assertTrue(unnamed.matches(new File(files, "cache/files/").getPath() + "/[0-9a-f-]{36}") && new File(unnamed).exists());

        WebResourceResponse page = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(new byte[1]));
        // Web responses go to cache/web, named by the last URL segment, here site.css.
        assertEquals(new File(files, "cache/web/site.css").getPath(), LocalCache.saveWebResourceResponseToFile("http://h/s/site.css", page));
    }

    @Test
    public void mimeTypeIsFoundByItsMimeStringOnly() {
        assertEquals(MimeType.JPEG, MimeType.fromString("image/jpeg"));
        assertEquals(MimeType.STREAM, MimeType.fromString("text/plain"));
        // The enum constant's name does not match; only its mime string does.
        assertNull(MimeType.fromString("JPEG"));
        assertNull(MimeType.fromString(null));
    }
}
