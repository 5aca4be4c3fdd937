/*
 * Resolves a Uri from a picker to a file path the game can open. A file Uri gives its path
 * directly. A content Uri is mapped through the external-storage, downloads and media document
 * providers, the app's own FileProvider roots, or the provider's _data column. When that yields no
 * existing file, the content is copied into the cache's documents dir. Any other scheme gives
 * null. initProvider must run first, or FileProvider Uris go through the generic _data query
 * instead.
 */
package com.pridanex.cos;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Turns the Uris pickers answer with into file paths. A content Uri with no file behind it is
 * copied into the document cache dir under its display name.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    public static final String DOCUMENTS_DIR = "documents";

    // the authority of the app's FileProvider, as the manifest declares it
    private static String sAuthority = null;

    /**
     * Needs Cocos2dxHelper's activity to be set already; until this runs sAuthority stays null, so
     * no authority equals it.
     */
    public static void initProvider() {
        sAuthority = Cocos2dxHelper.getActivity().getPackageName() + ".fileProvider";
    }

    /**
     * Returns <cacheDir>/documents, creating it on first use; copyToCache writes every copy here.
     */
    public static File getDocumentCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), DOCUMENTS_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getPath(final Context context, final Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String authority = uri.getAuthority();
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            // The limit of 2 keeps any later colons in the second part, e.g.
            // "primary:DCIM/a:b.jpg" gives "primary" and "DCIM/a:b.jpg".
            final String[] parts = docId.split(":", 2);
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume maps to a path; other volume ids leave path null and end
                // in copyToCache.
                if ("primary".equalsIgnoreCase(parts[0]) && parts.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + parts[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:<path>" id carries the file path itself; an all-digit id such as "42" is
                // looked up as row 42 of public_downloads; any other form falls through to the
                // copy.
                if ("raw".equals(parts[0]) && parts.length > 1) {
                    path = parts[1];
                } else if (docId.matches("\\d+")) {
                    path = getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                }
            } else if ("com.android.providers.media.documents".equals(authority) && parts.length > 1) {
                Uri contentUri = null;
                if ("image".equals(parts[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    path = getDataColumn(context, contentUri, "_id=?", new String[]{parts[1]});
                }
            }
        } else if (authority != null && authority.equals(sAuthority) && uri.getPathSegments().size() > 1) {
            // the FileProvider's roots in res/xml/file_paths.xml
            List<String> segments = uri.getPathSegments();
            String root = segments.get(0);
            File dir = "files".equals(root) ? context.getFilesDir()
                    : "cache".equals(root) ? context.getCacheDir()
                    : "external_cache".equals(root) ? context.getExternalCacheDir()
                    : Environment.getExternalStorageDirectory();
            // The +2 skips the leading slash and the slash after the root, e.g.
            // "/cache/photos/a.jpg" with root "cache" gives "photos/a.jpg" under getCacheDir(). An
            // unknown root resolves against external storage.
            path = new File(dir, uri.getPath().substring(root.length() + 2)).getPath();
        } else {
            // Any other content Uri is tried through its _data column.
            path = getDataColumn(context, uri, null, null);
        }
        // A _data value may name a file that is not there, so only an existing path is returned;
        // otherwise the bytes are copied.
        if (path != null && new File(path).exists()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /**
     * Returns the first row's _data value; null when there is no row, no such column, or the query
     * throws (logged).
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getDataColumn " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // copies the content into the document cache dir under its display name
    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Log.d(TAG, "copyToCache " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Without a display name the Uri's last path segment names the copy; with neither, nothing
        // is copied.
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return null;
        }
        // getName() drops any directory part of the name, so the copy stays directly in the
        // documents dir; a copy with the same name replaces the earlier one.
        File file = new File(getDocumentCacheDir(context), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.d(TAG, "copyToCache " + e.toString());
            // A partly written file is removed so no truncated copy is left under that name.
            file.delete();
            return null;
        }
        return file.getPath();
    }
}
