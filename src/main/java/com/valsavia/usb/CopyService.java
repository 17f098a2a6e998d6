/*
 * Foreground service that runs one CopyTask at a time for a TransferBean, mirrors its progress in
 * an ongoing notification, and relays each callback to a replaceable client listener.
 * onStartCommand puts the service in the foreground, and binding through CopyBinder gives clients
 * the instance on which to call startCopyTask. The isCopying flag rejects a second concurrent task
 * and is cleared on completion, error, cancel or unplug. stopWhenIdleAfter then shuts the service
 * down unless another copy has begun. Listeners can be detached and reattached mid-copy, and
 * reattaching replays the latest progress.
 */
package com.valsavia.usb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.valsavia.usb.bean.TransferBean;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 文件复制服务
 * 用于在后台复制文件，显示通知并持续更新进度
 */
public class CopyService extends Service {
    
    private static final String CHANNEL_ID = "copy_service_channel";
    /**
     * The placeholder from onStartCommand and every later update share this id, so each update
     * replaces the same notification rather than adding a new one.
     */
    private static final int NOTIFICATION_ID = 1001;
    
    private CopyTask currentTask;
    private CopyProgressListener progressListener;
    private final IBinder binder = new CopyBinder();
    /**
     * Whether a task is running. startCopyTask, setProgressListener and the delayed stop check it,
     * and every end path clears it.
     */
    private AtomicBoolean isCopying = new AtomicBoolean(false);
    
    public class CopyBinder extends Binder {
        public CopyService getService() {
            return CopyService.this;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the first notification is posted, and onCreate runs before
        // onStartCommand's startForeground.
        createNotificationChannel();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent and no task to show.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 启动前台服务并显示通知
        // startForeground must be called soon after a foreground start on newer Android, so a
        // placeholder notification is shown before any task exists.
        startForeground(NOTIFICATION_ID, createNotification("准备复制文件...", 0));
        // START_STICKY asks the system to recreate the service if killed, though the copy task
        // itself is not restored; that restart stops the service again (above).
        return START_STICKY;
    }
    
    /**
     * 创建通知渠道（Android 8.0及以上）
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "文件复制服务",
                    NotificationManager.IMPORTANCE_LOW // 低重要性，不会发出声音
            );
            channel.setDescription("后台复制文件到U盘");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * 创建通知
     */
    private Notification createNotification(String text, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("文件复制中")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true); // 设置为常驻通知，用户无法滑动清除
        
        // Progress 0 shows no bar, which gives the placeholder, cancel and error notifications a
        // text-only look. 100 shows a full bar.
        if (progress > 0) {
            builder.setProgress(100, progress, false);
        }
        
        return builder.build();
    }
    
    /**
     * 更新通知
     */
    private void updateNotification(String text, int progress) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, createNotification(text, progress));
        }
    }
    
    /**
     * 开始复制任务
     */
    public void startCopyTask(TransferBean transferBean, CopyProgressListener listener) {
        // A second start while busy is reported through the new listener's onError, leaving the
        // running task and its stored listener untouched.
        if (isCopying.get()) {
            if (listener != null) {
                listener.onError("已有复制任务在执行中");
            }
            return;
        }
        
        // The client listener is kept in a field rather than captured, so later
        // setProgressListener or removeProgressListener calls change who receives forwarded
        // callbacks.
        this.progressListener = listener;
        isCopying.set(true);
        
        // The wrapper rewrites the notification on every progress tick. For example, file 3 of 10
        // at 45% shows "正在复制: name (3/10)" with a 45% bar.
        currentTask = new CopyTask(this, transferBean, new CopyProgressListener() {
            @Override
            public void onProgress(CopyProgress progress) {
                // 更新通知显示文件名和进度
                String notificationText = String.format("正在复制: %s (%d/%d)", 
                    progress.fileName, progress.currentIndex, progress.totalFiles);
                updateNotification(notificationText, progress.progress);
                
                // 转发进度到监听器
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
            
            @Override
            public void onComplete() {
                // The flag is cleared before the stop is scheduled, so the service stops after 2
                // seconds unless a new task starts in that window.
                isCopying.set(false);
                updateNotification("所有文件复制完成", 100);
                
                if (progressListener != null) {
                    progressListener.onComplete();
                }
                
                // 延迟停止服务，确保通知显示完成；其间又开始的复制任务让服务继续运行
                stopWhenIdleAfter(2000);
            }
            
            @Override
            public void onError(String message) {
                isCopying.set(false);
                updateNotification("复制失败: " + message, 0);
                
                if (progressListener != null) {
                    progressListener.onError(message);
                }
                
                // 延迟停止服务（其间又开始了复制任务时不停止）
                stopWhenIdleAfter(3000);
            }
        });
        
        currentTask.execute();
    }
    
    /**
     * Stops the service after the delay, unless a copy has started again meanwhile.
     */
    private void stopWhenIdleAfter(long delayMillis) {
        // Each call posts through a fresh main-looper Handler, and earlier scheduled stops are not
        // cancelled, so each one runs its own idle check when it fires.
        new Handler(getMainLooper()).postDelayed(() -> {
            if (isCopying.get()) return;
            stopForeground(true);
            stopSelf();
        }, delayMillis);
    }
    
    /**
     * 设置进度监听器
     */
    public void setProgressListener(CopyProgressListener listener) {
        this.progressListener = listener;
        // 如果有正在执行的任务，立即发送当前进度
        if (currentTask != null && isCopying.get()) {
            CopyProgress progress = currentTask.getCurrentProgress();
            if (listener != null && progress != null) {
                listener.onProgress(progress);
            }
        }
    }
    
    /**
     * 移除进度监听器
     */
    public void removeProgressListener() {
        this.progressListener = null;
    }
    
    /**
     * 检查是否正在复制
     */
    public boolean isCopying() {
        return isCopying.get();
    }
    
    /**
     * 获取当前进度
     */
    public CopyProgress getCurrentProgress() {
        // currentTask is never reset, so after a task ends this still returns that task's last
        // progress.
        if (currentTask != null) {
            return currentTask.getCurrentProgress();
        }
        return null;
    }
    
    /**
     * 取消复制任务
     */
    public void cancelCopy() {
        if (currentTask != null) {
            currentTask.cancel();
        }
        // The flag is cleared immediately rather than waiting for the task to report back, so the
        // stop scheduled below can go ahead after 1 second.
        isCopying.set(false);
        updateNotification("复制已取消", 0);
        
        stopWhenIdleAfter(1000);
    }
    
    /**
     * 停止复制任务（拔出U盘时调用）
     */
    public void stopCopyTask() {
        if (currentTask != null) {
            currentTask.cancel();
        }
        isCopying.set(false);
        // Unlike cancelCopy, this also drops the client listener, so the wrapper still updates the
        // notification but forwards nothing to the client.
        progressListener = null;
        updateNotification("U盘已拔出，复制已停止", 0);
        
        stopWhenIdleAfter(1000);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            // Cancelling here keeps the task from running on after the service is gone. The flag
            // and listener are left as they are.
            currentTask.cancel();
        }
    }
}
