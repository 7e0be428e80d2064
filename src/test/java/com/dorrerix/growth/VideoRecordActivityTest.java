package com.dorrerix.growth;

import static com.dorrerix.growth.TestSupport.bridgeOf;
import static com.dorrerix.growth.TestSupport.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.dorrerix.growth.activity.VideoRecordActivity;
import com.dorrerix.growth.bridge.BridgeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /** The recorder with CAMERA and RECORD_AUDIO granted, once its preview surface exists. */
    private static VideoRecordActivity openRecorder() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoRecordActivity activity = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        activity.surfaceCreated(surface.getHolder());
        return activity;
    }

    /** Taps record; the camera writes the clip, as Robolectric's MediaRecorder writes nothing. */
    private static File record(VideoRecordActivity activity, byte[] clip) throws Exception {
        activity.findViewById(R.id.btn_record).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        File file = new File(shadowOf(recorder).getOutputPath());
        Files.write(file.toPath(), clip);
        return file;
    }

    @Test
    public void secondTapStopsAndReturnsTheClip() throws Exception {
        VideoRecordActivity activity = openRecorder();
        File file = record(activity, CLIP);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_text).getVisibility());
        activity.findViewById(R.id.btn_record).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(file.getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra(VideoRecordActivity.EXTRA_VIDEO_PATH));
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void qualityFromThePageSizesTheRecording() throws Exception {
        BridgeHandler bridge = bridgeOf(startMain());
        bridge.setVideoQuality("1080p");
        assertEquals("1080p", bridge.getVideoQuality());

        VideoRecordActivity activity = openRecorder();
        activity.findViewById(R.id.btn_record).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        assertEquals(1920, shadowOf(recorder).getVideoWidth());
        assertEquals(1080, shadowOf(recorder).getVideoHeight());
        // Robolectric lists no HEVC encoder, so the clip is H.264.
        assertEquals(MediaRecorder.VideoEncoder.H264, shadowOf(recorder).getVideoEncoder());
        bridge.setVideoQuality("720p");
    }

    @Test
    public void failedStopOfATooShortClipReleasesTheRecorderAndReturnsNoClip() throws Exception {
        VideoRecordActivity activity = openRecorder();
        File file = record(activity, CLIP);
        // stop() throws when the recorder got no data, as on a device within a second of start.
        MediaRecorder recorder = new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        ReflectionHelpers.setField(activity, "mediaRecorder", recorder);
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(file.exists());
    }

    @Test
    public void backOrRightSwipeCancelsAndDeletesTheClip() throws Exception {
        VideoRecordActivity activity = openRecorder();
        File file = record(activity, CLIP);
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(file.exists());

        activity = openRecorder();
        file = record(activity, CLIP);
        View surface = activity.findViewById(R.id.surface_view);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 400, 320, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(file.exists());
    }

    @Test
    public void emptyClipOrDeniedPermissionEndsWithoutAVideo() throws Exception {
        VideoRecordActivity activity = openRecorder();
        record(activity, new byte[0]);
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("录制失败，文件无效", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(1001, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
