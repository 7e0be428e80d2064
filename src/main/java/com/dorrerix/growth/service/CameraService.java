/*
 * Builds the picker for images or videos and turns the picked or captured result into a
 * "chooseMedia" message for the page. openGalleryOrCamera offers a gallery pick and a camera
 * option in one chooser started under REQUEST_CODE_GALLERY, so camera results also return under
 * that code. For images, the camera writes into a cache file prepared beforehand and kept in
 * imageFile; recorded videos are tracked in videoFile. handleActivityResult reads that shared
 * state, so its camera cases rely on an earlier openGalleryOrCamera call.
 */
package com.dorrerix.growth.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dorrerix.growth.activity.VideoRecordActivity;
import com.dorrerix.growth.bridge.JavaScriptBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraService {
    private static final String TAG = "CameraService";
    /**
     * A result under this code is treated as coming from VideoRecordActivity and read from its
     * EXTRA_VIDEO_PATH.
     */
    public static final int REQUEST_CODE_VIDEO_RECORD = 2004;
    public static final int REQUEST_CODE_GALLERY = 2003;

    private Activity activity;
    /**
     * Output file of the latest image capture intent; it stays set across later calls.
     */
    private File imageFile;
    private File videoFile;

    public CameraService(Activity activity) {
        this.activity = activity;
    }

    public Intent createVideoCaptureIntent() {
        return new Intent(activity, VideoRecordActivity.class);
    }

    private Intent createImageCaptureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // The timestamp prefix separates captures by time, and createTempFile adds its own
            // unique part to the name.
            imageFile = File.createTempFile("image_" + System.currentTimeMillis(), ".jpg", activity.getCacheDir());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoURI = FileProvider.getUriForFile(activity, "com.dorrerix.growth.fileprovider", imageFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
        } catch (IOException e) {
            // If the file cannot be created, the intent goes out without EXTRA_OUTPUT and
            // imageFile keeps its previous value.
            e.printStackTrace();
        }

        return takePictureIntent;
    }

    public void openGalleryOrCamera(String mediaType) {
        Intent galleryIntent;
        Intent cameraIntent;
        String title;

        // Any value other than "video", in any letter case, is treated as image.
        if ("video".equalsIgnoreCase(mediaType)) {
            // 视频类型的Intent
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("video/*");
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            cameraIntent = createVideoCaptureIntent();
            title = "选择视频来源";
        } else {
            // 图片类型的Intent
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

            cameraIntent = createImageCaptureIntent();
            title = "选择图片来源";
        }

        Intent chooserIntent = Intent.createChooser(galleryIntent, title);
        // The camera intent becomes an extra entry in the chooser, so whichever option the user
        // picks, the result arrives with REQUEST_CODE_GALLERY.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooserIntent, REQUEST_CODE_GALLERY);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, String chooseType, JavaScriptBridge bridge) {
        // Cancelled results and other request codes fall through both branches and send nothing to
        // the page.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VIDEO_RECORD) {
            // 自定义视频录制完成
            String videoPath = data.getStringExtra(VideoRecordActivity.EXTRA_VIDEO_PATH);
            if (videoPath != null) {
                videoFile = new File(videoPath);
                final String jsonData = "{\"localPath\":\"file://" + videoPath + "\",\"from\":\"camera\"}";

                activity.runOnUiThread(() -> {
                    Log.d(TAG, "triggerCallback " + jsonData);
                    bridge.triggerCallback("chooseMedia", jsonData);
                });
            }
            return;
        }

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_GALLERY) {
            // The first source that applies wins, in this order: a returned data URI, a recorder
            // path extra, a non-empty image capture file, a bitmap in the extras, then a
            // previously recorded video file. If none applies, localPath is sent as an empty
            // string.
            Uri result = null;
            String from = "gallery";

            boolean isVideo = "video".equalsIgnoreCase(chooseType);

            if (data == null || data.getData() == null) {
                // 检查是否有视频路径
                if (data != null && data.hasExtra(VideoRecordActivity.EXTRA_VIDEO_PATH)) {
                    String videoPath = data.getStringExtra(VideoRecordActivity.EXTRA_VIDEO_PATH);
                    if (videoPath != null) {
                        videoFile = new File(videoPath);
                        result = Uri.fromFile(videoFile);
                        from = "camera";
                    }
                } else if (!isVideo && imageFile != null && imageFile.length() > 0) {
                    // A length above zero shows the camera wrote into the prepared file; an empty
                    // file sends the search on to the later cases.
                    result = Uri.fromFile(imageFile);
                    from = "camera";
                } else if (data != null && data.getExtras() != null) {
                    if (!isVideo) {
                        Log.d("WebView:", "来自相机拍照的选择 ");
                        // 处理相机拍照返回的图片
                        Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                        // Without a usable output file, a camera app may return only a small
                        // bitmap under "data"; it is saved as a JPEG in the cache so the page
                        // still gets a file URI.
                        if (imageBitmap != null) {
                            try {
                                // 将Bitmap保存为文件
                                File tempFile = File.createTempFile("camera_", ".jpg", activity.getCacheDir());
                                FileOutputStream fos = new FileOutputStream(tempFile);
                                // Quality 100 keeps JPEG loss as low as the format allows.
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.close();

                                // 将文件转换为URI
                                result = Uri.fromFile(tempFile);
                                from = "camera"; // 标记为camera来源
                            } catch (Exception e) {
                                Log.e("WebView:", "保存相机图片失败: " + e.getMessage());
                            }
                        }
                    }
                } else if (isVideo) {
                    // 检查是否有视频文件路径
                    if (videoFile != null) {
                        // Reached for video when the intent carries neither a URI nor extras; it
                        // reuses the file from the latest recorder result.
                        result = Uri.fromFile(videoFile);
                        from = "camera";
                    }
                }
            } else {
                result = data.getData();
            }

            String jsonData = "{\"localPath\":\"" + (result != null ? result.toString() : "") + "\",\"from\":\"" + from + "\"}";

            // Sent under the same "chooseMedia" type as the recorder branch, so the page receives
            // one message shape for every source.
            activity.runOnUiThread(() -> {
                Log.d(TAG, "triggerCallback " + jsonData);
                bridge.triggerCallback("chooseMedia",jsonData);
            });
        }
    }

    /**
     * Returns the file from the latest recorder result, or null if none has arrived yet.
     */
    public File getVideoFile() {
        return videoFile;
    }
}
