/*
 * Helpers for content sources: a prefix test on a path string, a size lookup through the
 * ContentResolver, and a copy of a URI's bytes into the app's files directory under the source's
 * display name.
 */
package com.dorrerix.growth.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * content:// URI 工具
 */
public class ContentUriUtils {
    private static final String TAG = "ContentUriUtils";

    public static boolean isContentUri(String path) {
        return path != null && path.startsWith("content://");
    }

    /**
     * ContentResolver 报告的文件大小，未知时为 0
     */
    public static long getFileSize(Context context, Uri uri) {
        // Only SIZE is requested, so it is column 0. A null cursor, no rows, a null size or any
        // exception all end in 0.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取文件大小失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 把内容复制到应用自己的存储中，返回副本的绝对路径
     */
    public static String copyToInternalStorage(Context context, Uri uri) throws IOException {
        // File.getName keeps only the last segment of the reported name, so a name like a/b.mp4
        // becomes b.mp4 directly in getFilesDir. An empty name becomes video_<millis>.mp4.
        String name = new File(FileUriUtils.getFileMetadata(context, uri).displayName).getName();
        if (name.isEmpty()) name = "video_" + System.currentTimeMillis() + ".mp4";
        // An existing file with the same name is overwritten, because FileOutputStream truncates
        // it.
        File copy = new File(context.getFilesDir(), name);

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // openInputStream can return null; that case is turned into an IOException for the
            // caller.
            if (in == null) throw new IOException("无法读取: " + uri);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
        return copy.getAbsolutePath();
    }
}
