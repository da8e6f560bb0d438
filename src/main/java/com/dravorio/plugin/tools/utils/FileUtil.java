/*
 * Writes a bitmap to a fixed PNG file in the cache's share folder and returns a FileProvider
 * content Uri for it, or null when the bitmap is missing or any step fails, so callers only need a
 * null check.
 */
package com.dravorio.plugin.tools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /** Saves the image as a PNG in the cache dir (shared by the app's FileProvider); its content Uri, or null on failure. */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            Log.w(TAG, "No image to save");
            return null;
        }
        File dir = new File(context.getCacheDir(), "share");
        // A fixed name, so each save overwrites the previous image.
        File file = new File(dir, "share_image.png");
        try {
            // mkdirs runs only when the folder is missing; its failure becomes an IOException
            // handled below.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new java.io.IOException("Cannot create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new java.io.IOException("Cannot encode the image");
                }
            }
            // The authority must match the provider declared for this package with the
            // ".fileprovider" suffix.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            Log.w(TAG, "Save share image failed: " + e);
            return null;
        }
    }
}
