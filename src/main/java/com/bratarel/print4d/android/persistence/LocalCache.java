/*
 * Stores app data as files under the context's files directory, in subfolders given by the Folder
 * enum: JSON text by asset name, bitmaps as JPEG, and web responses as raw bytes. Save methods
 * build a relative path from a folder prefix and a name, create the file if needed and overwrite
 * it. They report failure by logging and returning false or null. The bitmap and web save methods
 * return the saved path, and the read methods use the same folder prefixes.
 */
package com.bratarel.print4d.android.persistence;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.bratarel.print4d.android.Print4DManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class LocalCache {
    public static final String TAG = LocalCache.class.getSimpleName();
    private static final String EXTENSION_JSON = ".json";

    /**
     * Writes content to cache/assets/<fileName>.json, replacing any earlier content since the
     * stream opens with append false; returns false only when an IOException occurs, after logging
     * it.
     */
    public static boolean saveAssetJsonToFile(String fileName, String content) {
        File file;
        String relativePath = Folder.ASSETS.getPath() + fileName + EXTENSION_JSON;
        try {
            file = new File(Print4DManager.getContext().getFilesDir(), relativePath);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(file, false);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(content);
            myOutWriter.close();
        } catch (IOException e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
            return false;
        }
        return true;
    }

    /**
     * Reads the file saveAssetJsonToFile writes for the same name; gives null when it is missing
     * or unreadable, because getTextFromFile logs the error and keeps content null.
     */
    public static String getAssetJsonFromFile(String fileName) {
        String relativePath = Folder.ASSETS.getPath() + fileName + EXTENSION_JSON;
        return getTextFromFile(new File(Print4DManager.getContext().getFilesDir(), relativePath));
    }

    /**
     * Joins lines with no separator, since readLine strips line terminators; a file with lines "{"
     * and "}" yields "{}".
     */
    private static String getTextFromFile(File file) {
        String content = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            content = stringBuilder.toString();
        } catch (IOException e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
        return content;
    }

    public static String saveBitmapToFile(String fileUrl, Bitmap bitmap) {
        String relativePath;
        if (fileUrl == null) {
            relativePath = Folder.FILES.getPath() + UUID.randomUUID().toString();
        } else {
            relativePath = Folder.FILES.getPath() + fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        }
        File file;
        try {
            file = new File(Print4DManager.getContext().getFilesDir(), relativePath);
            // An existing file is overwritten; null is returned only when the file did not exist
            // and could not be created.
            if (file.exists() || file.createNewFile()) {
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
            } else {
                return null;
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.getClass().getSimpleName(), ex);
            return null;
        }
        return file.getPath();
    }

    public static String saveWebResourceResponseToFile(String fileUrl, WebResourceResponse webResourceResponse) {
        String relativePath;
        if (fileUrl == null) {
            relativePath = Folder.WEB_CACHE.getPath() + UUID.randomUUID().toString();
        } else {
            relativePath = Folder.WEB_CACHE.getPath() + fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        }
        File file;
        try {
            file = new File(Print4DManager.getContext().getFilesDir(), relativePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            InputStream is = webResourceResponse.getData();
            FileOutputStream fos = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            // The original stream has been read to its end, so the response gets a fresh stream
            // over the saved file and can still be served.
            webResourceResponse.setData(new FileInputStream(file));
        } catch (IOException ex) {
            Log.e(TAG, ex.getClass().getSimpleName(), ex);
            return null;
        }
        return file.getPath();
    }

    /**
     * If opening the file fails, the error is logged and the response keeps its previous data.
     */
    public static void getWebResourceFromFile(String path, WebResourceResponse response) {
        try {
            response.setData(new FileInputStream(path));
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }

    public enum Folder {
        ASSETS("cache/assets/"),
        FILES("cache/files/"),
        WEB_CACHE("cache/web/");

        private String path;

        /**
         * Runs once per constant when the enum is first used, creating that directory and its
         * parents under the files directory, so the context must be available by then.
         */
        Folder(String path) {
            this.path = path;
            new File(Print4DManager.getContext().getFilesDir(), path).mkdirs();
        }

        public String getPath() {
            return path;
        }
    }
}
