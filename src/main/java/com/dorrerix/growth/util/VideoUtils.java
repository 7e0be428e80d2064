/*
 * Inspects videos given either as a content URI string or as a filesystem path, choosing the data
 * source with ContentUriUtils.isContentUri in each method. checkVideo gathers file size and
 * duration, the latter through getVideoDuration, and rejects files that are too large or too dense
 * in bytes per minute. createThumbnail grabs a frame near the start and saves it as a JPEG in the
 * app cache directory. Each MediaMetadataRetriever is released in a finally block, whether
 * extraction succeeds or throws.
 */
package com.dorrerix.growth.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class VideoUtils {
    private static final String TAG = "VideoUtils";

    /**
     * Outcome of a check; pass() gives success true with an empty message, while fail sets success
     * false and carries the reason text.
     */
    public static class VideoCheckResult {
        public boolean success = true;
        public String message = "";
        public long fileSize;
        public double duration;

        public static VideoCheckResult pass() {
            return new VideoCheckResult();
        }

        public static VideoCheckResult fail(String msg) {
            VideoCheckResult r = new VideoCheckResult();
            r.success = false;
            r.message = msg;
            return r;
        }
    }

    public static double getVideoDuration(Context context, String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (ContentUriUtils.isContentUri(filePath)) {
                retriever.setDataSource(context, Uri.parse(filePath));
            } else {
                retriever.setDataSource(filePath);
            }
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                // The duration metadata is in milliseconds, so "90500" becomes 90.5 seconds.
                return Long.parseLong(durationStr) / 1000.0;
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideoDuration failed: " + e.getMessage());
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
        // Failures and missing metadata both yield 0, which checkVideo reads as an unknown
        // duration and so skips the bitrate test.
        return 0;
    }

    public static VideoCheckResult checkVideo(Context context, String uriOrPath) {
        long fileSize = 0;
        double duration = 0;

        if (ContentUriUtils.isContentUri(uriOrPath)) {
            fileSize = ContentUriUtils.getFileSize(context, Uri.parse(uriOrPath));
            duration = getVideoDuration(context, uriOrPath);
        } else {
            File file = new File(uriOrPath);
            // A missing file leaves fileSize at 0, so it passes the size limit.
            if (file.exists()) fileSize = file.length();
            duration = getVideoDuration(context, uriOrPath);
        }

        if (fileSize > 500 * 1024 * 1024) {
            return VideoCheckResult.fail("视频文件超过500MB限制");
        }

        if (duration > 0) {
            // bytes per minute of video
            double bitrate = (fileSize / duration) * 60;
            // The limit is 25 MiB per minute: a 300 MiB file lasting 600 seconds gives 314572800 /
            // 600 * 60 = 31457280, above 26214400, so it fails.
            if (bitrate > 25 * 1024 * 1024) {
                return VideoCheckResult.fail("视频码率过高，请压缩后再选择");
            }
        }

        return VideoCheckResult.pass();
    }

    public static String createThumbnail(Context context, String videoPath) throws Exception {
        String realPath = videoPath;
        // Only the existence check and a path-based source use the stripped path; content URIs
        // keep the original string.
        if (videoPath.startsWith("file://")) realPath = videoPath.substring(7);
        if (!new File(realPath).exists() && !ContentUriUtils.isContentUri(videoPath)) {
            throw new Exception("视频文件不存在: " + videoPath);
        }
        if (ContentUriUtils.isContentUri(videoPath)) {
            Uri uri = Uri.parse(videoPath);
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is == null) throw new Exception("视频文件不存在或无法访问");
            // The stream is opened only to prove the URI is readable, then closed before
            // extraction.
            is.close();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (ContentUriUtils.isContentUri(videoPath)) {
                retriever.setDataSource(context, Uri.parse(videoPath));
            } else {
                retriever.setDataSource(realPath);
            }
            Bitmap bitmap = retriever.getFrameAtTime(0);
            if (bitmap != null) {
                File thumbFile = File.createTempFile("thumb_" + System.currentTimeMillis(), ".jpg", context.getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }
                bitmap.recycle();
                return "file://" + thumbFile.getAbsolutePath();
            }
            // A null frame ends in this exception, and the retriever is still released.
            throw new Exception("无法获取视频帧");
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }
}
