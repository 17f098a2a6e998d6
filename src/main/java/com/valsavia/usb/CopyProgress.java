/*
 * Mutable value holder whose public fields are written and read directly, passed through
 * CopyProgressListener.onProgress. The outer object describes the current file and its position in
 * the batch, while fileStatusList holds one FileStatus per file for per-song display. Both
 * constructors set remainingTime to zero and create an empty, non-null list, so readers can
 * iterate without a null check.
 */
package com.valsavia.usb;

import java.util.ArrayList;
import java.util.List;

/**
 * 复制进度信息类
 * 用于传递复制过程中的进度信息
 */
public class CopyProgress {
    
    // 当前正在复制的文件名
    public String fileName;
    
    // 当前文件索引
    public int currentIndex;
    
    // 总文件数
    public int totalFiles;
    
    // 当前文件已复制字节数
    public long copiedBytes;
    
    // 当前文件总大小
    public long fileSize;
    
    // 进度（0-100）
    public int progress;
    
    // 状态，初始为 "waiting"
    public String status;
    
    // 状态消息
    public String message;
    
    // 剩余时间估算
    public long remainingTime;
    
    // 每个文件的状态列表
    public List<FileStatus> fileStatusList;
    
    /**
     * Default state: fileName and message are empty strings rather than null, status is "waiting"
     * and every counter is zero.
     */
    public CopyProgress() {
        this.fileName = "";
        this.currentIndex = 0;
        this.totalFiles = 0;
        this.copiedBytes = 0;
        this.fileSize = 0;
        this.progress = 0;
        this.status = "waiting";
        this.message = "";
        this.remainingTime = 0;
        this.fileStatusList = new ArrayList<>();
    }
    
    /**
     * progress is stored as given with no range check. remainingTime and fileStatusList are not
     * parameters and always start at zero and empty.
     */
    public CopyProgress(String fileName, int currentIndex, int totalFiles, 
                       long copiedBytes, long fileSize, int progress, 
                       String status, String message) {
        this.fileName = fileName;
        this.currentIndex = currentIndex;
        this.totalFiles = totalFiles;
        this.copiedBytes = copiedBytes;
        this.fileSize = fileSize;
        this.progress = progress;
        this.status = status;
        this.message = message;
        this.remainingTime = 0;
        this.fileStatusList = new ArrayList<>();
    }
    
    /**
     * 文件状态信息类
     */
    public static class FileStatus {
        public String songName;      // 歌曲名
        public String singerName;    // 歌手名
        public String localPath;     // 本地路径
        public String description;   // 描述
        public long size;            // 文件大小
        public String status;        // 状态，初始为 "waiting"
        public String message;       // 状态信息
        public int progress;         // 复制进度
        public long transferredSize; // 已传输大小
        
        /**
         * Each entry starts as "waiting" with zero progress and nothing transferred. size is the
         * only numeric value the caller supplies.
         */
        public FileStatus(String songName, String singerName, String localPath, 
                         String description, long size) {
            this.songName = songName;
            this.singerName = singerName;
            this.localPath = localPath;
            this.description = description;
            this.size = size;
            this.status = "waiting";
            this.message = "";
            this.progress = 0;
            this.transferredSize = 0;
        }
    }
}
