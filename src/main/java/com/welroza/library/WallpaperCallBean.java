/*
 * Holds one event for the JS side: a result code from the constants below, a message and, for a
 * set-success event, the wallpaper type; WallpaperUniModule serialises it to JSON for each
 * callback.
 */
package com.welroza.library;

public class WallpaperCallBean {
    public int code;
    public String message;
    /**
     * Left 0 by the shorter constructors; send fills it only for set-success events.
     */
    public int wallpaperType;

    public WallpaperCallBean() {
    }

    public WallpaperCallBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public WallpaperCallBean(int code, String message, int wallpaperType) {
        this.code = code;
        this.message = message;
        this.wallpaperType = wallpaperType;
    }

    // 定义回调码常量
    public static final int WALLPAPER_INIT = 1000;                // 壁纸模块初始化
    public static final int WALLPAPER_SETTING_STARTED = 1001;    // 壁纸设置开始
    public static final int WALLPAPER_SET_SUCCESS = 1002;        // 壁纸设置成功
    public static final int WALLPAPER_SET_FAILED = 1003;         // 壁纸设置失败
    public static final int IMAGE_DOWNLOAD_STARTED = 1004;       // 图片下载开始
    public static final int IMAGE_DOWNLOAD_SUCCESS = 1005;       // 图片下载成功
    public static final int IMAGE_DOWNLOAD_FAILED = 1006;        // 图片下载失败
    public static final int WALLPAPER_STOP = 1007;               // 壁纸操作已停止
}
