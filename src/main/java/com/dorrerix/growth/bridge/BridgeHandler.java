/*
 * Exposes native operations to page script running in a WebView. Each @JavascriptInterface method
 * does one of these: forwards to the host through BridgeCallback, hands work to VideoCheckService
 * or VideoUploadService, reads or writes settings, or starts a worker thread. Worker results go
 * back to the page through JavaScriptBridge.triggerCallback under a fixed type such as
 * "checkVideo", "thumbnail" or "readFileAsBase64". Results are JSON strings built by hand, with
 * text values passed through JSONObject.quote. Value-returning methods answer on the calling
 * thread, while playback is moved to the UI thread because it builds a dialog.
 */
package com.dorrerix.growth.bridge;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorrerix.growth.AppConfig;
import com.dorrerix.growth.model.FileMetadata;
import com.dorrerix.growth.service.VideoCheckService;
import com.dorrerix.growth.service.VideoUploadService;
import com.dorrerix.growth.settings.VideoSettings;
import com.dorrerix.growth.util.ContentUriUtils;
import com.dorrerix.growth.util.FileUriUtils;
import com.dorrerix.growth.util.VideoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Base64;

import org.json.JSONObject;

public class BridgeHandler {
    private static final String TAG = "BridgeHandler";

    /**
     * Used for the services, the cache directory, the content resolver and settings; playVideo
     * also needs it to be an Activity.
     */
    private Context context;
    /**
     * Carries every asynchronous result back to the page and is also handed to VideoUploadService.
     */
    private JavaScriptBridge bridge;
    private BridgeCallback callback;
    private VideoCheckService videoCheckService;
    private VideoUploadService videoUploadService;

    /**
     * Host-side actions that need the Activity, such as permission prompts and pickers;
     * callbackName is passed through untouched.
     */
    public interface BridgeCallback {
        void requestPermission(String type, String callbackName);
        void openGalleryOrCamera(String callbackName);
        void uploadVideo(String filePath, String callbackName);
    }

    public BridgeHandler(Context context, JavaScriptBridge bridge, BridgeCallback callback) {
        this.context = context;
        this.bridge = bridge;
        this.callback = callback;
        // Both services are created once per handler and reused by every call from the page.
        this.videoCheckService = new VideoCheckService(context);
        this.videoUploadService = new VideoUploadService(context, bridge);
    }

    /**
     * Only logs the argument; no reply is sent to the page.
     */
    @JavascriptInterface
    public void sendMessage(String arguments) {
        Log.d(TAG, "sendMessage: " + arguments);
    }

    @JavascriptInterface
    public void requestPermission(String type, String callbackName) {
        callback.requestPermission(type, callbackName);
    }

    @JavascriptInterface
    public void openGalleryOrCamera(String callbackName) {
        callback.openGalleryOrCamera(callbackName);
    }

    /**
     * Runs the check on a new thread so the JavaScript call returns at once; the reply arrives
     * later as a "checkVideo" callback, with success true, or false with a quoted message.
     */
    @JavascriptInterface
    public void checkVideo(String fileUrl) {
        new Thread(() -> {
            try {
                VideoUtils.VideoCheckResult result = videoCheckService.checkVideo(fileUrl);
                if (result.success) {
                    bridge.triggerCallback("checkVideo", "{\"success\":true}");
                } else {
                    bridge.triggerCallback("checkVideo", "{\"success\":false,\"message\":" + JSONObject.quote(result.message) + "}");
                }
            } catch (Exception e) {
                Log.e(TAG, "检查视频失败: " + e.getMessage());
                // An exception is reported in the same shape as a failed check, so the page
                // handles one reply format for both.
                bridge.triggerCallback("checkVideo", "{\"success\":false,\"message\":" + JSONObject.quote(e.getMessage()) + "}");
            }
        }).start();
    }

    @JavascriptInterface
    public void generateThumbnail(String filePath) {
        new Thread(() -> {
            try {
                String actualPath = filePath;

                // 处理content://URI
                if (ContentUriUtils.isContentUri(filePath)) {
                    Uri contentUri = Uri.parse(filePath);
                    actualPath = ContentUriUtils.copyToInternalStorage(context, contentUri);
                }

                String thumbnailPath = VideoUtils.createThumbnail(context, actualPath);

                bridge.triggerCallback("thumbnail",
                    "{\"success\":true,\"path\":" + JSONObject.quote(thumbnailPath) + ",\"localPath\":" + JSONObject.quote(actualPath) + "}");

            } catch (Exception e) {
                Log.e(TAG, "生成缩略图失败: " + e.getMessage());
                bridge.triggerCallback("thumbnail", "{\"success\":false,\"message\":" + JSONObject.quote(e.getMessage()) + "}");
            }
        }).start();
    }

    @JavascriptInterface
    public void uploadVideo(String filePath, String title) {
        // Runs on the thread that delivered the JavaScript call; any reply comes from
        // VideoUploadService, which holds the same bridge.
        videoUploadService.uploadVideo(filePath, title);
    }

    @JavascriptInterface
    public void readFileAsBase64(String filePath) {
        // 使用event回调方式，在子线程中异步处理文件读取
        new Thread(() -> {
            try {
                Log.d(TAG, "readFileAsBase64 event方式: " + filePath);
                // The parsed scheme picks the branch: "file" is read from disk, any other scheme
                // goes through the ContentResolver.
                Uri fileUri = Uri.parse(filePath);

                InputStream inputStream;

                // 针对file://类型的URI，直接使用FileInputStream处理
                if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                    File file = new File(fileUri.getPath());
                    // 只允许读取缓存目录：应用交给网页的视频、照片和缩略图都在这里
                    if (!file.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator)) {
                        // Caught below like any other failure, so the page receives an empty
                        // reply.
                        throw new SecurityException("不允许读取: " + filePath);
                    }
                    inputStream = new FileInputStream(file);
                } else {
                    // 其他类型的URI使用ContentResolver处理
                    inputStream = this.context.getContentResolver().openInputStream(fileUri);
                }

                BufferedInputStream bis = new BufferedInputStream(inputStream);
                byte[] buffer = new byte[8192];
                // The whole file is held in memory before encoding, and the Base64 text is a third
                // larger: 3 bytes become 4 characters, so a 30 MB video becomes a 40 MB string
                // inside the script.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int bytesRead;

                // 读取文件内容
                while ((bytesRead = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }

                byte[] fileBytes = bos.toByteArray();
                String base64 = Base64.getEncoder().encodeToString(fileBytes);

                // 关闭流
                bis.close();
                bos.close();

                // 获取文件元信息
                FileMetadata metadata = FileUriUtils.getFileMetadata(this.context, fileUri);
                // Name and times are looked up separately from the URI after the bytes are read,
                // not taken from the stream.
                String fileName = metadata.displayName;
                long lastModified = metadata.lastModified;
                // Only the name is quoted. The times go in as bare numbers, and the Base64 text
                // needs no escaping because its alphabet holds no quote or backslash.
                long createdAt = metadata.createdAt;

                Log.d(TAG, "文件名: " + fileName + ", 修改时间: " + lastModified + ", 创建时间: " + createdAt);

                // 构建返回结果
                String result = "{\"name\":" + JSONObject.quote(fileName) + ",\"createdAt\":" + createdAt + ",\"lastModified\":"
                        + lastModified + ",\"base64\":\"" + base64 + "\"}";

                // 使用回调返回结果
                bridge.triggerCallback("readFileAsBase64", result);

            } catch (Exception e) {
                Log.e(TAG, "读取文件失败: " + e.getMessage());
                e.printStackTrace();
                // Any failure, including the cache-directory rule, yields an empty string rather
                // than JSON, which is the only failure signal the page gets.
                bridge.triggerCallback("readFileAsBase64", "");
            }
        }).start();
    }

    /**
     * Answers synchronously to the page's call with a constant from AppConfig.
     */
    @JavascriptInterface
    public String getApiUrl() {
        return AppConfig.API_URL;
    }

    @JavascriptInterface
    public String getVideoQuality() {
        return VideoSettings.getInstance(context).getVideoQuality();
    }

    /**
     * Stores the string as given; no check against known quality values happens here.
     */
    @JavascriptInterface
    public void setVideoQuality(String quality) {
        VideoSettings.getInstance(context).setVideoQuality(quality);
    }

    @JavascriptInterface
    public void playVideo(final String videoUrl) {
        Log.d(TAG, "App 内部弹窗直接播放: " + videoUrl);

        // A dialog needs an Activity and the UI thread; with any other Context the call ends after
        // logging.
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInternalVideoDialog(videoUrl);
                }
            });
        }
    }

    // 在 App 内部弹窗播放
    private void showInternalVideoDialog(String videoUrl) {
        // A new full-screen dialog is built for each call, so the player covers the page.
        final android.app.Dialog videoDialog = new android.app.Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        videoDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // 使用 Android 原生 VideoView 播放视频
        final android.widget.VideoView videoView = new android.widget.VideoView(context);

        videoDialog.setContentView(videoView, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 设置控制器，方便用户操作
        android.widget.MediaController mediaController = new android.widget.MediaController(context);
        // Anchors the playback controls to the video view so they show over it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // 设置视频地址
        videoView.setVideoURI(Uri.parse(videoUrl));

        // 准备完成后设置缩放模式并开始播放
        videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                // Scale-to-fit needs the MediaPlayer, which VideoView hands over in this callback;
                // playback then starts without user action.
                mp.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mp.start();
            }
        });

        // 播放完成后自动关闭弹窗
        videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                // Completion and errors both just close the dialog; nothing is reported to the
                // page.
                videoDialog.dismiss();
            }
        });

        // 播放出错处理
        videoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "原生内部播放器出错, what: " + what);
                videoDialog.dismiss();
                return false;
            }
        });

        videoDialog.show();
    }
}
