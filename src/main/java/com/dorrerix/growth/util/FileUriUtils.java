/*
 * Builds a FileMetadata for a URI. File URIs are read from the file system. Other URIs are queried
 * through the ContentResolver for the openable name and size and the document last-modified
 * column. Any failure is logged, and the partly filled object is still returned, so every call
 * yields a non-null result.
 */
package com.dorrerix.growth.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import com.dorrerix.growth.model.FileMetadata;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * file:// 与 content:// 文件的元信息
 */
public class FileUriUtils {
    private static final String TAG = "FileUriUtils";

    /**
     * 取不到的字段保留 FileMetadata 的默认值
     */
    public static FileMetadata getFileMetadata(Context context, Uri uri) {
        FileMetadata metadata = new FileMetadata();
        try {
            // File URIs skip the query. For a missing file, File.length and lastModified give 0
            // instead of throwing.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                File file = new File(uri.getPath());
                metadata.displayName = file.getName();
                metadata.size = file.length();
                metadata.lastModified = file.lastModified();
                // Reading the creation time needs java.nio.file, available from API 26 (O); below
                // that, createdAt keeps its default. For a missing file readAttributes throws, and
                // the catch below keeps the name, size and lastModified already set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    metadata.createdAt = Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                            .creationTime().toMillis();
                }
                return metadata;
            }

            // A null projection asks for every column. Each column is found by name and skipped
            // when it is absent (index -1) or null, so a provider without a last-modified column
            // still gives the name and size. createdAt is never set on this path.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && !cursor.isNull(index)) metadata.displayName = cursor.getString(index);
                    index = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (index >= 0 && !cursor.isNull(index)) metadata.size = cursor.getLong(index);
                    index = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    if (index >= 0 && !cursor.isNull(index)) metadata.lastModified = cursor.getLong(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取文件元信息失败: " + e.getMessage());
        }
        return metadata;
    }
}
