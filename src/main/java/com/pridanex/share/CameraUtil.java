package com.pridanex.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pridanex.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraUtil {

    /**
     * The file path of the photo a picker returned: a file: Uri gives its path, a content: photo
     * is copied into dir. Null when nothing was picked or the copy fails.
     */
    public static String getResultPhotoPath(Context context, Intent data, String dir) {
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File out = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        out.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("no stream");
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.e(AppHelper.appTag, "getResultPhotoPath copy failed: " + uri + " " + e);
            return null;
        }
        return out.getPath();
    }
}
