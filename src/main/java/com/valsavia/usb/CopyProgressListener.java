package com.valsavia.usb;

/**
 * 复制进度监听器接口
 */
public interface CopyProgressListener {
    
    /**
     * 进度更新回调
     * @param progress 进度信息
     */
    void onProgress(CopyProgress progress);
    
    /**
     * 复制完成回调
     */
    void onComplete();
    
    /**
     * 复制错误回调
     * @param message 错误信息
     */
    void onError(String message);
}
