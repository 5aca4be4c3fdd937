/*
 * Writes Bitmaps to files, picking PNG or JPEG from the path's extension, and can write a resized
 * copy. One lazily created instance is shared through getInstance.
 */
package com.pridanex.qrcode.decoding;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static BitmapUtils instance;

    public static BitmapUtils getInstance() {
        if (instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }

    /**
     * PNG for a path ending in .png, else JPEG at quality (0-100). Missing folders are made.
     */
    public boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Lowercasing makes "a.PNG" a PNG too; "a.jpg" or any other ending gives JPEG. PNG is
        // lossless and ignores quality.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e("pridanex", "saveBitmap failed: " + path + " " + e);
            return false;
        }
    }

    public void scaleBitmapToFile(Bitmap bitmap, int width, int height, boolean filter, String path, int quality) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        saveBitmap(scaled, path, quality);
        // createScaledBitmap can return the same object when the size is unchanged, so only a new
        // copy is recycled and the caller's bitmap stays usable.
        if (scaled != bitmap) {
            scaled.recycle();
        }
    }
}
