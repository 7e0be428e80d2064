/*
 * Sends a local video to the server's /baby/uploadVideo endpoint as a multipart/form-data POST on
 * a new thread, streaming the bytes instead of holding them in memory. The file is taken from a
 * path or URI, named through FileUriUtils, and sent after a title part. The server's reply, or an
 * error object, goes to the page through the JavaScriptBridge callback named uploadVideo. Each
 * call starts its own thread, and every one of them reports under that same callback name.
 */
package com.dorrerix.growth.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dorrerix.growth.AppConfig;
import com.dorrerix.growth.bridge.JavaScriptBridge;
import com.dorrerix.growth.util.FileUriUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 视频上传服务：以 multipart/form-data 把视频流式上传到服务器
 */
public class VideoUploadService {
    private static final String TAG = "VideoUploadService";

    private Context context;
    private JavaScriptBridge bridge;

    public VideoUploadService(Context context, JavaScriptBridge bridge) {
        this.context = context;
        this.bridge = bridge;
    }

    public void uploadVideo(String filePath, String title) {
        new Thread(() -> {
            try {
                Uri fileUri = Uri.parse(filePath);
                if (fileUri.getScheme() == null) fileUri = Uri.fromFile(new File(filePath));
                String fileName = FileUriUtils.getFileMetadata(context, fileUri).displayName;

                // The timestamp makes the boundary change from one upload to the next.
                String boundary = "----GrowthBoundary" + System.currentTimeMillis();
                HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.API_URL + "/baby/uploadVideo").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // 视频可达 500MB，分块发送而不是整体放进内存
                conn.setChunkedStreamingMode(8192);
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // File URIs are read straight from their path and anything else through the
                // ContentResolver. Both streams close at the end of this block, before
                // getResponseCode, which finishes the chunked body.
                try (InputStream inputStream = "file".equalsIgnoreCase(fileUri.getScheme())
                        ? new FileInputStream(fileUri.getPath())
                        : context.getContentResolver().openInputStream(fileUri);
                     OutputStream out = conn.getOutputStream()) {
                    // The title part comes first, then the headers of the file part. The blank
                    // line after each header block marks where that part's content starts, and the
                    // file bytes follow it directly.
                    String head = "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"title\"\r\n\r\n" + title + "\r\n"
                            + "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n";
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    // A CRLF ends the file part, and the boundary followed by -- closes the whole
                    // body.
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "responseCode: " + responseCode);
                // Only HTTP 200 counts as success. Its body is joined line by line without
                // newlines and handed to the page unchanged. Any other status becomes an error
                // object; for example, a 413 gives the message 上传失败: HTTP 413.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                    bridge.triggerCallback("uploadVideo", response.toString());
                } else {
                    bridge.triggerCallback("uploadVideo", "{\"success\":false,\"message\":\"上传失败: HTTP " + responseCode + "\"}");
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "上传视频失败: " + e.getMessage());
                // JSONObject.quote escapes the exception message, so the callback body stays valid
                // JSON.
                bridge.triggerCallback("uploadVideo", "{\"success\":false,\"message\":" + JSONObject.quote(e.getMessage()) + "}");
            }
        }).start();
    }
}
