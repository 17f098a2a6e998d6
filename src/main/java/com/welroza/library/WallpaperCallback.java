package com.welroza.library;

import android.graphics.Bitmap;

/**
 * 壁纸操作回调接口
 */
public interface WallpaperCallback {
    /**
     * 壁纸设置开始
     */
    void onWallpaperSettingStarted();

    /**
     * 壁纸设置成功
     * @param wallpaperType 壁纸类型：1-默认方式，2-锁屏，3-桌面+锁屏
     */
    void onWallpaperSetSuccess(int wallpaperType);

    /**
     * 壁纸设置失败
     * @param errorMessage 错误信息
     */
    void onWallpaperSetFailed(String errorMessage);

    /**
     * 图片下载开始
     */
    void onImageDownloadStarted();

    /**
     * 图片下载成功
     * @param bitmap 下载的图片
     */
    void onImageDownloadSuccess(Bitmap bitmap);

    /**
     * 图片下载失败
     * @param errorMessage 错误信息
     */
    void onImageDownloadFailed(String errorMessage);
}
