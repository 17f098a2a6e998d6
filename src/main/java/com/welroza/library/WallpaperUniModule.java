/*
 * Exposes the wallpaper helper to uni-app JavaScript: init creates a WallpaperHelper on the
 * instance context and binds its events to the JS callback, and the setWallpaper methods forward
 * requests to it. Every reply goes back as a WallpaperCallBean serialised to JSON through
 * invokeAndKeepAlive, so one JS callback receives the init reply, progress events and errors in
 * turn. init must run first; before it, or after stopOperation, requests get a set-failed event
 * saying the module is not initialised, provided a callback was stored. A static reference to the
 * last initialised instance lets staticCallback push events from elsewhere.
 */
package com.welroza.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class WallpaperUniModule extends UniModule {
    /**
     * Null until init finds a context and again after stopOperation; the request methods check it
     * first.
     */
    private WallpaperHelper wallpaperHelper;
    /**
     * Never cleared, so the stop reply and later not-initialised errors still reach JS.
     */
    private UniJSCallback callback;
    private static WallpaperUniModule staticInstance;

    /**
     * 初始化壁纸模块
     * @param callback uni-app 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback) {
        // Stored before the context check: with no context the module keeps a callback but no
        // helper, sends no init reply, and later requests answer not-initialised.
        this.callback = callback;
        // staticCallback routes events through the most recently initialised instance; this
        // module's own helper events go to its own callback (send).
        staticInstance = this;

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // Each init builds a new helper; tasks of an older helper still call send on this
            // instance, whose current helper and callback fields then pass their events to the
            // newest callback.
            wallpaperHelper = new WallpaperHelper(mUniSDKInstance.getContext());
            
            // 设置回调
            wallpaperHelper.setCallback(new WallpaperCallback() {
                @Override
                public void onWallpaperSettingStarted() {
                    send(WallpaperCallBean.WALLPAPER_SETTING_STARTED, "壁纸设置开始", 0);
                }

                @Override
                public void onWallpaperSetSuccess(int wallpaperType) {
                    send(WallpaperCallBean.WALLPAPER_SET_SUCCESS, "壁纸设置成功", wallpaperType);
                }

                @Override
                public void onWallpaperSetFailed(String errorMessage) {
                    send(WallpaperCallBean.WALLPAPER_SET_FAILED, errorMessage, 0);
                }

                @Override
                public void onImageDownloadStarted() {
                    send(WallpaperCallBean.IMAGE_DOWNLOAD_STARTED, "图片下载开始", 0);
                }

                @Override
                public void onImageDownloadSuccess(Bitmap bitmap) {
                    send(WallpaperCallBean.IMAGE_DOWNLOAD_SUCCESS, "图片下载成功", 0);
                }

                @Override
                public void onImageDownloadFailed(String errorMessage) {
                    send(WallpaperCallBean.IMAGE_DOWNLOAD_FAILED, errorMessage, 0);
                }
            });

            // 返回初始化成功
            WallpaperCallBean bean = new WallpaperCallBean();
            bean.code = WallpaperCallBean.WALLPAPER_INIT;
            bean.message = "壁纸模块初始化成功";
            // The init reply carries wallpaperType 0.
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
        }
    }

    /**
     * Sends an event of this module's helper to this module's JS callback (wallpaperType 0 where the
     * event has none); after stopOperation has dropped the helper, the events of its running tasks
     * are not delivered.
     */
    private void send(int code, String message, int wallpaperType) {
        if (wallpaperHelper != null && callback != null) {
            WallpaperCallBean bean = new WallpaperCallBean(code, message, wallpaperType);
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
        }
    }

    /**
     * 静态回调方法，用于在回调中触发 UniJSCallback
     */
    public static void staticCallback(int code, String message) {
        // A no-op before any init or after stopOperation, since staticInstance is then null.
        if (staticInstance != null && staticInstance.callback != null) {
            WallpaperCallBean bean = new WallpaperCallBean();
            bean.code = code;
            bean.message = message;
            staticInstance.callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
        }
    }

    /**
     * 静态回调方法，用于在回调中触发 UniJSCallback（带壁纸类型）
     */
    public static void staticCallback(int code, String message, int wallpaperType) {
        if (staticInstance != null && staticInstance.callback != null) {
            WallpaperCallBean bean = new WallpaperCallBean();
            bean.code = code;
            bean.message = message;
            bean.wallpaperType = wallpaperType;
            staticInstance.callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
        }
    }

    /**
     * 从 base64 格式图片设置壁纸
     * @param base64 图片的 base64 字符串
     * @param wallpaperType 壁纸类型：1-默认方式，2-锁屏，3-桌面+锁屏
     */
    @UniJSMethod(uiThread = true)
    public void setWallpaperFromBase64(String base64, int wallpaperType) {
        // wallpaperType is not checked here; an unsupported value reaches the helper and returns
        // as set-failed.
        if (wallpaperHelper == null) {
            if (callback != null) {
                WallpaperCallBean errorBean = new WallpaperCallBean();
                errorBean.code = WallpaperCallBean.WALLPAPER_SET_FAILED;
                errorBean.message = "壁纸模块未初始化";
                callback.invokeAndKeepAlive(JSONObject.toJSON(errorBean).toString());
            }
            return;
        }

        if (base64 == null || base64.isEmpty()) {
            if (callback != null) {
                WallpaperCallBean errorBean = new WallpaperCallBean();
                errorBean.code = WallpaperCallBean.WALLPAPER_SET_FAILED;
                errorBean.message = "图片数据不能为空";
                callback.invokeAndKeepAlive(JSONObject.toJSON(errorBean).toString());
            }
            return;
        }

        try {
            // 解码 base64 为 bitmap
            byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
            // Decoding runs on the UI thread (uiThread = true), so a large image delays it; bytes
            // that are not an image give null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            
            if (bitmap != null) {
                // From here progress arrives through send: setting-started, then set-success or
                // set-failed.
                wallpaperHelper.setWallpaper(bitmap, wallpaperType);
            } else {
                if (callback != null) {
                    WallpaperCallBean errorBean = new WallpaperCallBean();
                    errorBean.code = WallpaperCallBean.WALLPAPER_SET_FAILED;
                    errorBean.message = "图片数据解析失败";
                    callback.invokeAndKeepAlive(JSONObject.toJSON(errorBean).toString());
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                WallpaperCallBean errorBean = new WallpaperCallBean();
                errorBean.code = WallpaperCallBean.WALLPAPER_SET_FAILED;
                // If the exception has no message, the text ends in "null".
                errorBean.message = "图片数据解析异常：" + e.getMessage();
                callback.invokeAndKeepAlive(JSONObject.toJSON(errorBean).toString());
            }
        }
    }

    /**
     * 从 URL 下载图片并设置壁纸
     * @param url 图片 URL
     * @param wallpaperType 壁纸类型：1-默认方式，2-锁屏，3-桌面+锁屏
     */
    @UniJSMethod(uiThread = true)
    public void setWallpaperFromUrl(String url, int wallpaperType) {
        if (wallpaperHelper == null) {
            if (callback != null) {
                WallpaperCallBean errorBean = new WallpaperCallBean();
                errorBean.code = WallpaperCallBean.WALLPAPER_SET_FAILED;
                errorBean.message = "壁纸模块未初始化";
                callback.invokeAndKeepAlive(JSONObject.toJSON(errorBean).toString());
            }
            return;
        }

        // A null or empty url is answered by the helper at once with download-failed (1006), not
        // set-failed.
        wallpaperHelper.setWallpaperFromUrl(url, wallpaperType);
    }

    /**
     * 停止壁纸操作
     */
    @UniJSMethod(uiThread = true)
    public void stopOperation() {
        // 清理资源
        wallpaperHelper = null;
        // Tasks already running still hold the helper's callback, but their events stop reaching
        // JS because send finds no helper.
        staticInstance = null;
        
        // 返回停止成功
        if (callback != null) {
            // The stop reply goes out even when init never created a helper, as long as a callback
            // was stored.
            WallpaperCallBean bean = new WallpaperCallBean();
            bean.code = WallpaperCallBean.WALLPAPER_STOP;
            bean.message = "壁纸操作已停止";
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
        }
    }
}
