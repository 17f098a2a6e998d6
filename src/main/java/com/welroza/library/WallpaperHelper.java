/*
 * Sets the device wallpaper from a bitmap or from an image fetched over HTTP, doing the blocking
 * work in AsyncTasks and reporting progress through one WallpaperCallback. A URL request runs
 * DownloadAndSetWallpaperTask, whose onPostExecute passes the decoded bitmap to setWallpaper, so a
 * URL call yields download-started, download-success, setting-started, then set-success or
 * set-failed, while a bitmap call starts at setting-started. Empty input fails at once on the
 * caller's thread. The callback field is read as each event fires, so a null callback drops events
 * and a replaced one receives later events.
 */
package com.welroza.library;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 壁纸设置助手类
 * 按壁纸类型设置壁纸
 */
public class WallpaperHelper {
    private Context context;
    private WallpaperCallback callback;

    public WallpaperHelper(Context context) {
        // The tasks use this application context rather than the caller's context.
        this.context = context.getApplicationContext();
    }

    /**
     * 设置回调接口
     */
    public void setCallback(WallpaperCallback callback) {
        this.callback = callback;
    }

    /**
     * 从Bitmap设置壁纸
     * @param bitmap 壁纸图片
     * @param wallpaperType 壁纸类型：1-默认方式，2-锁屏，3-桌面+锁屏
     */
    public void setWallpaper(Bitmap bitmap, int wallpaperType) {
        if (bitmap == null) {
            if (callback != null) {
                callback.onWallpaperSetFailed("图片不能为空");
            }
            return;
        }

        if (callback != null) {
            callback.onWallpaperSettingStarted();
        }

        // execute() is meant to be called on the main thread; with AsyncTask's default serial
        // executor a second request waits until the first task finishes.
        new SetWallpaperTask(bitmap, wallpaperType).execute();
    }

    /**
     * 从URL下载图片并设置壁纸
     * @param imageUrl 图片URL
     * @param wallpaperType 壁纸类型：1-默认方式，2-锁屏，3-桌面+锁屏
     */
    public void setWallpaperFromUrl(String imageUrl, int wallpaperType) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            if (callback != null) {
                callback.onImageDownloadFailed("图片URL不能为空");
            }
            return;
        }

        if (callback != null) {
            callback.onImageDownloadStarted();
        }

        new DownloadAndSetWallpaperTask(imageUrl, wallpaperType).execute();
    }

    /**
     * 异步设置壁纸任务
     */
    private class SetWallpaperTask extends AsyncTask<Void, Void, Boolean> {
        private Bitmap bitmap;
        private int wallpaperType;
        /**
         * Stays empty on success; on an exception it takes getMessage(), which can be null.
         */
        private String errorMessage = "";

        public SetWallpaperTask(Bitmap bitmap, int wallpaperType) {
            this.bitmap = bitmap;
            this.wallpaperType = wallpaperType;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                
                // Type 1 calls setBitmap without flags; 2 and 3 use FLAG_LOCK and FLAG_SYSTEM only
                // from API 24 (N), and below that they fall back to the plain call yet still
                // report success with the requested type.
                switch (wallpaperType) {
                    case 1: // 默认方式
                        wallpaperManager.setBitmap(bitmap);
                        return true;
                        
                    case 2: // 锁屏壁纸
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                        } else {
                            wallpaperManager.setBitmap(bitmap);
                        }
                        return true;
                        
                    case 3: // 桌面+锁屏壁纸
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Two separate writes: if the home-screen write succeeds and the
                            // lock-screen write throws, the home wallpaper has changed but
                            // set-failed is reported.
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                        } else {
                            wallpaperManager.setBitmap(bitmap);
                        }
                        return true;
                        
                    default:
                        // For example type 0 or 4 reaches here and ends as set-failed with this
                        // message after the background step.
                        errorMessage = "不支持的壁纸类型";
                        return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                // doInBackground always returns a non-null Boolean, so this unboxing cannot throw.
                if (result) {
                    callback.onWallpaperSetSuccess(wallpaperType);
                } else {
                    callback.onWallpaperSetFailed(errorMessage);
                }
            }
        }
    }

    /**
     * 异步下载图片并设置壁纸任务
     */
    private class DownloadAndSetWallpaperTask extends AsyncTask<Void, Void, Bitmap> {
        private String imageUrl;
        private int wallpaperType;
        /**
         * Remains empty when the stream decodes to null without an exception, so that
         * download-failed event carries an empty message.
         */
        private String errorMessage = "";

        public DownloadAndSetWallpaperTask(String imageUrl, int wallpaperType) {
            this.imageUrl = imageUrl;
            this.wallpaperType = wallpaperType;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // An HTTP error status makes getInputStream throw, which lands in the catch below
                // as download-failed.
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data that is not a decodable image; that null is
                // returned and reported as download-failed.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return null;
            } finally {
                // Releases the connection and its stream on every path.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                if (callback != null) {
                    callback.onImageDownloadSuccess(bitmap);
                }
                // Runs on the main thread, so setWallpaper sends setting-started and queues a
                // SetWallpaperTask for the bitmap.
                setWallpaper(bitmap, wallpaperType);
            } else {
                if (callback != null) {
                    callback.onImageDownloadFailed(errorMessage);
                }
            }
        }
    }
}
