package com.dorrerix.growth.service;

import android.content.Context;

import com.dorrerix.growth.util.VideoUtils;

/**
 * 视频检查服务
 * 用于验证视频是否符合要求
 */
public class VideoCheckService {
    
    private Context context;
    
    public VideoCheckService(Context context) {
        this.context = context;
    }
    
    /**
     * 验证视频是否符合要求
     * @param videoPath 视频文件路径
     * @return 验证结果
     */
    public VideoUtils.VideoCheckResult checkVideo(String videoPath) {
        // Delegates to VideoUtils with the context given at construction; the result rules and
        // duration units come from VideoUtils.
        return VideoUtils.checkVideo(context, videoPath);
    }
    
    /**
     * 获取视频时长
     * @param videoPath 视频文件路径
     * @return 视频时长
     */
    public double getVideoDuration(String videoPath) {
        return VideoUtils.getVideoDuration(context, videoPath);
    }
}
