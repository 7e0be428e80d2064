/*
 * Keeps the chosen recording quality in a private SharedPreferences file through one process-wide
 * instance, and maps that quality to a landscape width and height. Any quality other than 480p or
 * 1080p, including the 720p default, maps to 1280×720.
 */
package com.dorrerix.growth.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 视频录制质量设置，保存在 SharedPreferences 中，重启后仍然有效
 */
public class VideoSettings {
    private static final String PREFS_NAME = "video_settings";
    private static final String KEY_VIDEO_QUALITY = "video_quality";
    private static final String DEFAULT_QUALITY = "720p";

    private static VideoSettings instance;

    private final SharedPreferences prefs;

    private VideoSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is used, so the static field holds no activity.
     */
    public static synchronized VideoSettings getInstance(Context context) {
        if (instance == null) {
            instance = new VideoSettings(context.getApplicationContext());
        }
        return instance;
    }

    public String getVideoQuality() {
        return prefs.getString(KEY_VIDEO_QUALITY, DEFAULT_QUALITY);
    }

    public void setVideoQuality(String quality) {
        // apply writes to disk in the background, but the new value is readable from prefs at
        // once. Any string is stored, and an unknown one sizes as 720p.
        prefs.edit().putString(KEY_VIDEO_QUALITY, quality).apply();
    }

    // 横向的传感器尺寸，录制时由方向提示旋转画面；未知的质量按 720p 处理
    public int getVideoWidth() {
        // For example, 1080p gives 1920 here and 1080 from getVideoHeight.
        switch (getVideoQuality()) {
            case "480p":
                return 640;
            case "1080p":
                return 1920;
            default:
                return 1280;
        }
    }

    public int getVideoHeight() {
        switch (getVideoQuality()) {
            case "480p":
                return 480;
            case "1080p":
                return 1080;
            default:
                return 720;
        }
    }
}
