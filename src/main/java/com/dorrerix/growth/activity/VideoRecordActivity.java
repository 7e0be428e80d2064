/*
 * Records one portrait video clip with the legacy Camera and MediaRecorder APIs and hands its file
 * path back to the calling activity as a result. The camera opens only once the preview surface
 * exists and both camera and microphone permissions are held. surfaceCreated and both permission
 * paths call tryOpenCamera, so either event may come last. Starting a recording unlocks the camera
 * to a new MediaRecorder and starts a one-second tick. The button, timer, recorder cap, pause,
 * back and swipe paths all stop a recording through stopRecording, which relocks the camera, sets
 * the result and finishes the activity; isCancelled decides whether the clip is kept or deleted.
 */
package com.dorrerix.growth.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorrerix.growth.R;
import com.dorrerix.growth.settings.VideoSettings;
import com.dorrerix.growth.util.SwipeGestureHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registered as the preview surface's callback in initCamera; the three SurfaceHolder.Callback
 * methods drive camera opening, preview resizing and release.
 */
public class VideoRecordActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "VideoRecordActivity";
    public static final String EXTRA_VIDEO_PATH = "video_path";
    /**
     * Ten minutes, 600 seconds. The same cap drives the tick timer's stop, the progress bar scale
     * and the recorder's own setMaxDuration, so whichever fires first ends the clip.
     */
    private static final int MAX_DURATION_SECONDS = 10 * 60;
    /**
     * Matched in onRequestPermissionsResult; results with any other code are ignored there.
     */
    private static final int REQUEST_PERMISSIONS = 1001;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageButton recordButton;
    private TextView timerText;
    private TextView maxTimeText;
    private ProgressBar progressBar;
    private LinearLayout topBar;
    private ImageButton btnBack;

    private Camera camera;
    private MediaRecorder mediaRecorder;
    /**
     * True only between a successful mediaRecorder.start() and stopRecording; the tick, back,
     * swipe and pause paths read it to decide whether a recording must be stopped first.
     */
    private boolean isRecording = false;
    /**
     * Cache-directory file written by the current recording; its path is returned in
     * EXTRA_VIDEO_PATH, or the file is deleted when cancelled.
     */
    private File videoFile;
    private SwipeGestureHelper swipeGestureHelper;

    /**
     * Created on the thread that constructs the activity, so timerRunnable runs on the UI thread
     * and may touch the views.
     */
    private Handler handler = new Handler();
    private int elapsedSeconds = 0;

    /**
     * Set after the preview starts and cleared when the surface is destroyed; the record button
     * refuses to start until it is true, and tryOpenCamera will not open a second camera while it
     * is.
     */
    private boolean isCameraInitialized = false;
    /**
     * Set by the back button, the swipe and onBackPressed before stopping or finishing;
     * stopRecording then deletes the file and returns RESULT_CANCELED instead of the path.
     */
    private boolean isCancelled = false;
    private boolean surfaceReady = false;
    private boolean permissionGranted = false;

    private Camera.Size optimalVideoSize;
    /**
     * Decided again at each start and read in stopRecording for the log line.
     */
    private boolean useH265 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);

        surfaceView = findViewById(R.id.surface_view);
        recordButton = findViewById(R.id.btn_record);
        timerText = findViewById(R.id.timer_text);
        maxTimeText = findViewById(R.id.max_time_text);
        progressBar = findViewById(R.id.progress_bar);
        topBar = findViewById(R.id.top_bar);
        btnBack = findViewById(R.id.btn_back);

        // Matches MAX_DURATION_SECONDS of 600 shown as minutes and seconds.
        maxTimeText.setText("/ 10:00");

        // When recording, isCancelled is set first so that stopRecording deletes the clip before
        // it finishes the activity.
        btnBack.setOnClickListener(v -> {
            if (!isRecording) {
                isCancelled = true;
                finish();
            } else {
                isCancelled = true;
                stopRecording();
            }
        });

        // Touches on the preview are passed to onTouchEvent so the swipe helper sees them;
        // returning true consumes the down event, so the view keeps receiving the rest of the
        // gesture.
        surfaceView.setOnTouchListener((v, event) -> {
            onTouchEvent(event);
            return true;
        });

        // While the camera is still opening, a tap only shows a toast; startRecording also guards
        // against a null camera.
        recordButton.setOnClickListener(v -> {
            if (isRecording) {
                stopRecording();
            } else {
                if (isCameraInitialized) {
                    startRecording();
                } else {
                    Toast.makeText(this, "相机正在初始化，请稍候", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A right swipe cancels like the back button: an active recording is stopped and
        // discarded, otherwise the activity just finishes.
        swipeGestureHelper = new SwipeGestureHelper(this, new SwipeGestureHelper.SwipeListener() {
            @Override
            public void onSwipeRight() {
                isCancelled = true;
                if (isRecording) {
                    stopRecording();
                } else {
                    finish();
                }
            }
        });

        checkPermissions();
    }

    private void checkPermissions() {
        // initCamera runs before the permission check so the surface callback is registered in
        // both outcomes; when permission arrives later, the surface may already be ready and
        // tryOpenCamera opens at once.
        initCamera();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
            tryOpenCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both CAMERA and RECORD_AUDIO must be granted; a denial closes the activity because
        // recording uses both sources.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                tryOpenCamera();
            } else {
                Toast.makeText(this, "需要相机和录音权限才能录制", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * No camera is opened here; openCamera does that once the surface exists.
     */
    private void initCamera() {
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Opens the camera only on the call that finds all three conditions met; the initialized check
     * keeps a later call from opening it twice.
     */
    private void tryOpenCamera() {
        if (surfaceReady && permissionGranted && !isCameraInitialized) {
            openCamera();
        }
    }

    /**
     * First runs one second after start and reschedules itself each second while isRecording
     * holds; at 600 ticks it calls stopRecording instead. Clearing isRecording or removeCallbacks
     * in stopRecording ends the chain.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                elapsedSeconds++;
                updateTimerDisplay();
                if (elapsedSeconds >= MAX_DURATION_SECONDS) {
                    stopRecording();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Example: 75 seconds gives "01:15" and progress 75 / 600 * 100 = 12.5, cast down to 12.
     */
    private void updateTimerDisplay() {
        int minutes = elapsedSeconds / 60;
        int seconds = elapsedSeconds % 60;
        String timeStr = String.format("%02d:%02d", minutes, seconds);
        timerText.setText(timeStr);
        int progress = (int) (elapsedSeconds / (float) MAX_DURATION_SECONDS * 100);
        progressBar.setProgress(progress);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated: 表面准备完成");
        surfaceReady = true;
        tryOpenCamera();
    }

    /**
     * Size, focus, stabilization and scene are set on one Parameters object and applied in a
     * single setParameters call before the display is attached and the preview started.
     */
    private void openCamera() {
        try {
            // 打开后置摄像头
            camera = Camera.open();  // 打开后置
            Log.d(TAG, "相机打开成功");

            // 设置竖屏方向
            camera.setDisplayOrientation(90);

            Camera.Parameters params = camera.getParameters();

            Camera.Size previewSize = getBestPreviewSize(params, surfaceView.getWidth(), surfaceView.getHeight());
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
                Log.d(TAG, "设置预览尺寸: " + previewSize.width + "x" + previewSize.height);
            }

            optimalVideoSize = getOptimalVideoSize(params);
            Log.d(TAG, "最佳录制尺寸: " + optimalVideoSize.width + "x" + optimalVideoSize.height);

            setOptimalFocusMode(params);
            setVideoStabilization(params);
            setOptimalSceneMode(params);

            // setParameters throws on a combination the camera rejects; control then goes to the
            // retry below, which keeps the default parameters.
            camera.setParameters(params);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            isCameraInitialized = true;
            Log.d(TAG, "相机预览开始");

        } catch (Exception e) {
            Log.e(TAG, "打开相机失败: " + e.getMessage(), e);
            // This retry passes camera id 0, the value of CAMERA_FACING_BACK, and keeps the
            // default parameters: no size, focus or scene settings. A camera that the first try
            // opened is released first, as it cannot be opened while held.
            try {
                if (camera != null) camera.release();
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                isCameraInitialized = true;
                Log.d(TAG, "使用后置相机成功");
            } catch (Exception e2) {
                Log.e(TAG, "打开后置相机也失败: " + e2.getMessage(), e2);
                Toast.makeText(this, "无法打开相机: " + e2.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Prefers continuous video focus, then continuous picture, then auto; if none is listed, or
     * the list is null, the camera's current mode stays.
     */
    private void setOptimalFocusMode(Camera.Parameters params) {
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Log.d(TAG, "设置对焦模式: CONTINUOUS_VIDEO");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                Log.d(TAG, "设置对焦模式: CONTINUOUS_PICTURE");
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Log.d(TAG, "设置对焦模式: AUTO");
            }
        }
    }

    private void setVideoStabilization(Camera.Parameters params) {
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(true);
            Log.d(TAG, "视频稳定: 已开启");
        }
    }

    private void setOptimalSceneMode(Camera.Parameters params) {
        List<String> sceneModes = params.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            Log.d(TAG, "设置场景模式: AUTO");
        }
    }

    /**
     * Takes the largest 16:9 size that is 1920 wide, else one 1280 wide, else the largest of any
     * ratio. Ratio test: 1920x1080 gives 1.7778, within 0.05 of 16/9; 1920x1200 gives 1.6 and is
     * rejected. When no video sizes are listed, preview sizes are used instead.
     */
    private Camera.Size getOptimalVideoSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        if (sizes == null) sizes = params.getSupportedPreviewSizes();

        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2) {
                // Negative when s1 has the larger area, so the list runs from largest to smallest
                // and sizes.get(0) is the largest.
                return (s2.width * s2.height) - (s1.width * s1.height);
            }
        });

        double targetRatio = 16.0 / 9.0;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= 0.05 && size.width == 1920) {
                Log.d(TAG, "选择1080p录制尺寸");
                return size;
            }
        }

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= 0.05 && size.width == 1280) {
                Log.d(TAG, "选择720p录制尺寸");
                return size;
            }
        }

        Log.d(TAG, "选择最大尺寸: " + sizes.get(0).width + "x" + sizes.get(0).height);
        return sizes.get(0);
    }

    /**
     * Picks the largest preview size whose width and height each fit inside the bounds. With
     * bounds 1080x2160, 1920x1080 and 1280x720 are too wide while 640x480 fits and wins. If
     * nothing fits, for example with 0x0 bounds, the first listed size is used.
     */
    private Camera.Size getBestPreviewSize(Camera.Parameters params, int width, int height) {
        Camera.Size bestSize = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            if (size.width <= width && size.height <= height) {
                if (bestSize == null || (size.width * size.height) > (bestSize.width * bestSize.height)) {
                    bestSize = size;
                }
            }
        }
        if (bestSize == null) bestSize = sizes.get(0);
        return bestSize;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged: " + width + "x" + height);
        // Before the camera is open this does nothing. The preview is stopped first because its
        // size cannot change while it runs.
        if (camera != null && isCameraInitialized) {
            try {
                camera.stopPreview();
                Camera.Parameters params = camera.getParameters();
                Camera.Size previewSize = getBestPreviewSize(params, width, height);
                if (previewSize != null) {
                    params.setPreviewSize(previewSize.width, previewSize.height);
                    camera.setParameters(params);
                }
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                // Errors are only logged; if the failure came after stopPreview, the preview stays
                // stopped.
                Log.e(TAG, "surfaceChanged error: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Losing the surface mid-recording ends the clip and re-locks the camera before it is
        // released below. Before a recording the screen stays, and surfaceCreated reopens the camera.
        if (isRecording) stopRecording();
        // Clearing isCameraInitialized lets the next surfaceCreated pass tryOpenCamera's check and
        // open a fresh camera.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            isCameraInitialized = false;
        }
    }

    // 检查H.265是否支持
    private boolean isH265Supported() {
        try {
            // HEVC support is judged by whether the device lists an HEVC encoder. MediaRecorder's
            // setters accept HEVC without checking, and only prepare() would fail.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    Log.d(TAG, "H.265编码: 支持");
                    return true;
                }
            }
            Log.d(TAG, "H.265编码: 不支持");
            return false;
        } catch (Exception e) {
            Log.d(TAG, "H.265编码: 不支持");
            return false;
        }
    }

    /**
     * Calls follow MediaRecorder's state order: camera and sources, then output format, then
     * encoders, size, rates and file, then prepare and start. Setting an encoder before the format
     * throws IllegalStateException.
     */
    private void startRecording() {
        if (camera == null) {
            Toast.makeText(this, "相机未初始化", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The camera must be unlocked before setCamera so the recorder can use it;
            // stopRecording and the failure path below lock it again.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);

            // 音频和视频源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // 视频编码器（优先使用 H.265，如果支持）
            useH265 = isH265Supported();
            if (useH265) {
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.HEVC);
                Log.d(TAG, "使用编码: H.265");
            } else {
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                Log.d(TAG, "使用编码: H.264");
            }

            VideoSettings settings = VideoSettings.getInstance(this);
            int width = settings.getVideoWidth();
            int height = settings.getVideoHeight();
            mediaRecorder.setVideoSize(width, height);
            Log.d(TAG, "录制尺寸(用户设置): " + width + "x" + height);

            mediaRecorder.setVideoFrameRate(30);

            // 视频码率
            int videoBitRate = useH265 ? 1800000 : 2500000;
            mediaRecorder.setVideoEncodingBitRate(videoBitRate);
            Log.d(TAG, "视频码率: " + videoBitRate + " bps");

            // 音频码率（128kbps）
            mediaRecorder.setAudioEncodingBitRate(128000);

            // 输出文件
            videoFile = File.createTempFile("video_" + System.currentTimeMillis(), ".mp4", getCacheDir());
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());

            // 预览
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

            mediaRecorder.setOrientationHint(90);  // 顺时针旋转 90°

            // 设置最大时长（毫秒）
            mediaRecorder.setMaxDuration(MAX_DURATION_SECONDS * 1000);
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // Moved to the UI thread because stopRecording changes views and finishes the
                    // activity.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "已达到最大录制时间", Toast.LENGTH_SHORT).show();
                        stopRecording();
                    });
                }
            });

            // 准备并开始
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Set only after start succeeds, so any failure above leaves isRecording false; the
            // display is reset to 00:00 now and the first tick comes one second later.
            isRecording = true;
            elapsedSeconds = 0;
            handler.postDelayed(timerRunnable, 1000);

            updateTimerDisplay();
            recordButton.setBackgroundResource(R.drawable.btn_record_recording);
            timerText.setVisibility(View.VISIBLE);
            maxTimeText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Log.e(TAG, "开始录制失败: " + e.getMessage(), e);
            Toast.makeText(this, "录制失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Undoes a partial setup: the recorder is released and the camera locked back for
            // preview and a later try. The activity stays open.
            if (mediaRecorder != null) {
                try { mediaRecorder.release(); } catch (Exception ignored) {}
                mediaRecorder = null;
            }
            if (camera != null) {
                try { camera.lock(); } catch (Exception ignored) {}
            }
            isRecording = false;
        }
    }

    private void stopRecording() {
        // Removing pending ticks first keeps timerRunnable from calling this method again.
        handler.removeCallbacks(timerRunnable);

        if (mediaRecorder != null) {
            try {
                // stop() is only called after a successful start; otherwise the recorder is just
                // released.
                if (isRecording) {
                    mediaRecorder.stop();
                }
            } catch (Exception e) {
                // stop() also throws when no data was written yet; the file is then no playable clip.
                Log.e(TAG, "停止录制错误: " + e.getMessage());
                if (videoFile != null) videoFile.delete();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // Takes the camera back from the recorder so this activity owns it again for preview and
        // release.
        if (camera != null) {
            try { camera.lock(); } catch (Exception e) { Log.e(TAG, "锁定相机错误: " + e.getMessage()); }
        }

        isRecording = false;
        recordButton.setBackgroundResource(R.drawable.btn_record_normal);
        timerText.setVisibility(View.GONE);
        maxTimeText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // A cancel always discards the file; otherwise the path is returned only when the file
        // exists and is non-empty.
        if (isCancelled) {
            if (videoFile != null && videoFile.exists()) videoFile.delete();
            setResult(RESULT_CANCELED);
        } else {
            if (videoFile != null && videoFile.exists() && videoFile.length() > 0) {
                // Whole megabytes for the log: 5,500,000 bytes / 1,048,576 gives 5.
                long sizeMB = videoFile.length() / (1024 * 1024);
                Log.d(TAG, "录制完成，文件大小: " + sizeMB + "MB，编码: " + (useH265 ? "H.265" : "H.264"));
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_VIDEO_PATH, videoFile.getAbsolutePath());
                setResult(RESULT_OK, resultIntent);
            } else {
                if (!isCancelled) Toast.makeText(this, "录制失败，文件无效", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            }
        }
        // Every call ends the activity, so one launch yields at most one clip.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an active recording is stopped, which also finishes the activity; an idle preview
        // is left for surfaceDestroyed to release.
        if (isRecording) stopRecording();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is shown to the swipe helper first; the return value comes from the default
        // handling.
        if (swipeGestureHelper != null) swipeGestureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Both branches mark the exit as cancelled; while recording, stopRecording deletes the
        // clip and finishes in place of the default back handling.
        if (isRecording) {
            isCancelled = true;
            stopRecording();
        } else {
            isCancelled = true;
            super.onBackPressed();
        }
    }
}
