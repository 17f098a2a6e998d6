package com.valsavia.usb;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * 点击事件防抖工具类
 * 用于防止按钮连续快速点击导致的重复执行问题
 * 
 * 使用示例：
 * <pre>
 * // 方式1：自定义延迟时间
 * ClickDebouncer.setOnClickListener(button, v -> {
 *     // 你的点击处理逻辑
 * }, 500); // 500ms 延迟
 * 
 * // 方式2：使用实例
 * ClickDebouncer debouncer = new ClickDebouncer();
 * debouncer.execute(() -> {
 *     // 你的点击处理逻辑
 * });
 * 
 * // 方式3：立即执行（前一个任务会被取消）
 * debouncer.executeImmediately(() -> {
 *     // 你的点击处理逻辑
 * });
 * </pre>
 */
public class ClickDebouncer {
    
    private static final long DEFAULT_DEBOUNCE_TIME = 200; // 默认防抖时间：200ms
    
    /**
     * Bound to the main looper, so delayed tasks always run on the UI thread regardless of the
     * calling thread.
     */
    private final Handler handler;
    private final long debounceTime;
    /**
     * Only the latest pending task is tracked; earlier ones are removed before a new one is
     * posted.
     */
    private Runnable lastRunnable;
    
    /**
     * 创建一个点击防抖器（使用默认延迟时间200ms）
     */
    public ClickDebouncer() {
        this(DEFAULT_DEBOUNCE_TIME);
    }
    
    /**
     * 创建一个点击防抖器
     * @param debounceTime 防抖时间（毫秒）
     */
    public ClickDebouncer(long debounceTime) {
        this.debounceTime = debounceTime;
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 执行一个任务，会延迟执行并取消之前的待执行任务
     * @param runnable 要执行的任务
     */
    public void execute(Runnable runnable) {
        // 取消之前的待执行任务
        if (this.lastRunnable != null) {
            handler.removeCallbacks(this.lastRunnable);
        }
        
        // Each call restarts the delay, so under repeated clicks only the last runs, debounceTime
        // ms after the final click.
        this.lastRunnable = runnable;
        handler.postDelayed(runnable, debounceTime);
    }
    
    /**
     * 立即执行任务（会取消之前的待执行任务）
     * @param runnable 要执行的任务
     */
    public void executeImmediately(Runnable runnable) {
        // 取消之前的待执行任务
        if (this.lastRunnable != null) {
            handler.removeCallbacks(this.lastRunnable);
        }
        
        // Runs synchronously on the caller's thread; lastRunnable is not cleared, so a later
        // cancel still targets the previously posted task.
        runnable.run();
    }
    
    /**
     * 取消待执行的任务
     */
    public void cancel() {
        if (this.lastRunnable != null) {
            handler.removeCallbacks(this.lastRunnable);
            this.lastRunnable = null;
        }
    }
    
    /**
     * 为View设置防抖的点击监听器
     * @param view 要设置点击监听器的View
     * @param listener 点击监听器
     */
    public void setOnClickListener(View view, View.OnClickListener listener) {
        // The lambda captures this instance, so all clicks on the view share one pending slot.
        view.setOnClickListener(v -> execute(() -> listener.onClick(v)));
    }
    
    /**
     * 为View设置防抖的点击监听器（静态方法，自定义防抖时间）
     * @param view 要设置点击监听器的View
     * @param listener 点击监听器
     * @param debounceTime 防抖时间（毫秒）
     */
    public static void setOnClickListener(View view, View.OnClickListener listener, long debounceTime) {
        // A fresh debouncer per view, with no handle kept, so it cannot be cancelled or destroyed
        // later.
        ClickDebouncer debouncer = new ClickDebouncer(debounceTime);
        debouncer.setOnClickListener(view, listener);
    }
    
    /**
     * 销毁防抖器，清理资源
     */
    public void destroy() {
        cancel();
    }
}
