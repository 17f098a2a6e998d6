/*
 * Copies every file in the transfer bean's music list from local storage into the root directory
 * of the first partition of the first USB mass-storage stick found, on one background thread.
 * execute hands performCopy to a single-thread executor. performCopy opens the stick, rebuilds one
 * status entry per file, then for each file removes any same-named root entry and streams the file
 * through copyFileWithProgress. The run is retried up to three times when the device work throws.
 * One shared CopyProgress object is updated in place and passed to each listener callback, and
 * cancel raises a flag that both copy loops check.
 */
package com.valsavia.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.valsavia.usb.bean.TransferBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.fs.UsbFileOutputStream;

/**
 * Copy Task Class
 * Specifically responsible for file transmission to USB device
 */
public class CopyTask {

    private Context context;
    private TransferBean transferBean;
    private CopyProgressListener listener;
    /**
     * Atomic because cancel runs on a caller's thread while the worker reads it between files and
     * between buffer writes.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Runs copies off the caller's thread, one at a time; once cancel shuts it down, a later
     * execute makes submit throw RejectedExecutionException.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A single instance, updated field by field and handed to every onProgress call;
     * getCurrentProgress returns this same object.
     */
    private CopyProgress currentProgress;
    /**
     * Reset when each file starts, so the remaining-time estimate is that file's own elapsed time
     * over its own copied bytes.
     */
    private long copyStartTime = 0;

    /**
     * Only stores its arguments; nothing touches the device until execute is called.
     */
    public CopyTask(Context context, TransferBean transferBean, CopyProgressListener listener) {
        this.context = context;
        this.transferBean = transferBean;
        this.listener = listener;
        this.currentProgress = new CopyProgress();
    }

    /**
     * Start file copy
     */
    public void execute() {
        executor.submit(() -> {
            try {
                performCopy();
            } catch (Exception e) {
                // Reports anything performCopy lets escape; its own retry loop already catches
                // most failures.
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * Execute copy functionality
     */
    private void performCopy() {
        int maxRetries = 3;

        // Three attempts: retry 0, 1 and 2. Each one starts the whole list over, so files copied
        // on an earlier attempt are deleted and written again.
        for (int retry = 0; retry < maxRetries; retry++) {
            UsbMassStorageDevice device = null;
            try {
                UsbMassStorageDevice[] massStorageDevices = UsbMassStorageDevice.getMassStorageDevices(context);

                if (massStorageDevices == null || massStorageDevices.length == 0) {
                    if (listener != null) {
                        listener.onError("没有检测到U盘");
                    }
                    return;
                }
                // Only the first stick is used when several are attached.
                device = massStorageDevices[0];
            
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // A missing permission, no stick or no partitions ends the run with an error and
                // no further attempt.
                if (!usbManager.hasPermission(device.getUsbDevice())) {
                    if (listener != null) {
                        listener.onError("没有U盘访问权限");
                    }
                    return;
                }
            
                // Later attempts wait 500 ms before init, so a run that fails every time takes at
                // least one second longer.
                if (retry > 0) {
                    Thread.sleep(500);
                }
            
                device.init();
            
                if (device.getPartitions() == null || device.getPartitions().isEmpty()) {
                    device.close();
                    if (listener != null) {
                        listener.onError("U盘没有可用分区");
                    }
                    return;
                }
            
                // Files are written to the root of the first partition, not to a chosen folder.
                FileSystem currentFs = device.getPartitions().get(0).getFileSystem();
                UsbFile root = currentFs.getRootDirectory();
            
                copyStartTime = System.currentTimeMillis();
            
                int totalFiles = transferBean.musicList.size();
                currentProgress.totalFiles = totalFiles;
            
                // The status list is filled in afresh on every attempt, one entry per file.
                currentProgress.fileStatusList.clear();
                for (TransferBean.MusicBean music : transferBean.musicList) {
                    CopyProgress.FileStatus status = new CopyProgress.FileStatus(
                        music.songName, 
                        music.singerName, 
                        music.localPath, 
                        music.description, 
                        music.size
                    );
                    currentProgress.fileStatusList.add(status);
                }
            
                for (int i = 0; i < totalFiles; i++) {
                    if (isCancelled.get()) {
                        break;
                    }
                
                    TransferBean.MusicBean music = transferBean.musicList.get(i);
                    String sourceFilePath = music.localPath;
                    File sourceFile = new File(sourceFilePath);
                    CopyProgress.FileStatus fileStatus = currentProgress.fileStatusList.get(i);

                    // A missing source is marked failed and reported, and the loop moves on to the
                    // next file.
                    if (!sourceFile.exists()) {
                        currentProgress.currentIndex = i + 1;
                        currentProgress.fileName = music.songName;
                        currentProgress.status = "failed";
                        currentProgress.message = "源文件不存在";
                        fileStatus.status = "failed";
                        fileStatus.message = "源文件不存在";
                        if (listener != null) {
                            listener.onProgress(currentProgress);
                        }
                        continue;
                    }
                
                    // The size read from disk, not the bean's size field, drives progress and the
                    // time estimate.
                    long fileSize = sourceFile.length();
                
                    currentProgress.currentIndex = i + 1;
                    currentProgress.fileName = music.songName;
                    currentProgress.fileSize = fileSize;
                    currentProgress.copiedBytes = 0;
                    currentProgress.progress = 0;
                    fileStatus.status = "transferring";
                    fileStatus.message = "准备传输";
                
                    String fileName = sourceFile.getName();
                    // Only root entries are searched, with a case-sensitive name match; a match is
                    // deleted so createFile starts from an empty file.
                    UsbFile[] existingFiles = root.listFiles();
                    UsbFile existingFile = null;
                    for (UsbFile file : existingFiles) {
                        if (file.getName().equals(fileName)) {
                            existingFile = file;
                            break;
                        }
                    }

                    if (existingFile != null) {
                        existingFile.delete();
                    }
                
                    UsbFile usbFile = root.createFile(fileName);
                    copyFileWithProgress(sourceFile, usbFile, music.songName, i + 1, totalFiles, fileSize, fileStatus);
                }
            
                // Reached also when a cancel broke the loop, so the stick is closed in both cases.
                device.close();
            
                // A cancelled run closes the stick but sends no onComplete.
                if (listener != null && !isCancelled.get()) {
                    listener.onComplete();
                }
            
                return;
            
            } catch (Exception e) {
                // Errors from init, listFiles, delete or createFile land here. A failure while
                // streaming one file is caught inside copyFileWithProgress and does not start a
                // new attempt.
                e.printStackTrace();
                if (device != null) {
                    try {
                        device.close();
                    } catch (Exception ignored) {
                    }
                }
                // Only the third failure reaches the listener; the first two are retried silently.
                if (retry == maxRetries - 1) {
                    String errorMessage = e.getMessage();
                    // A message containing "result == -1" is swapped for a user-facing hint to
                    // retry or replug the stick.
                    if (errorMessage != null && errorMessage.contains("result == -1")) {
                        errorMessage = "设备读取失败，请稍后重试或重新插拔U盘";
                    }
                    if (listener != null) {
                        listener.onError("传输异常：" + errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Copy file and report progress
     */
    private void copyFileWithProgress(File sourceFile, UsbFile usbFile, String fileName, int currentFile, int totalFiles, long totalSize, CopyProgress.FileStatus fileStatus) {
        // Streams the source to the USB file in 8 KB chunks and updates both the shared progress
        // and this file's status entry. On success it marks the file completed at 100%. On cancel
        // it deletes the partial file. On an exception it marks the file failed and returns
        // normally, so the caller goes on to the next file.
        FileInputStream fis = null;
        OutputStream os = null;
        try {
            fis = new FileInputStream(sourceFile);
            os = new UsbFileOutputStream(usbFile);
            // Restarted after both streams are open, so opening time is left out of the estimate.
            copyStartTime = System.currentTimeMillis();
        
            byte[] buffer = new byte[8192];
            long copiedBytes = 0;
            int lastProgress = 0;
            long lastUpdateTime = System.currentTimeMillis();
        
            currentProgress.status = "transferring";
            currentProgress.message = "传输中";
            fileStatus.status = "transferring";
            fileStatus.message = "传输中";
            if (listener != null) {
                listener.onProgress(currentProgress);
            }
        
            int bytesRead;
            // For an empty file read returns -1 at once, so the division by totalSize below never
            // runs with zero.
            while ((bytesRead = fis.read(buffer)) != -1) {
                if (isCancelled.get()) {
                    break;
                }
            
                os.write(buffer, 0, bytesRead);
                copiedBytes += bytesRead;
            
                // Multiplied as long, so large files don't overflow; 8,192 of 100,000 bytes gives
                // 819,200 / 100,000 = 8.
                int progress = (int) ((copiedBytes * 100) / totalSize);
            
                long currentTime = System.currentTimeMillis();
                // Throttles callbacks to every 5 percentage points or at least once a second. At
                // 8%, with 0 last reported, one is sent and 8 becomes the new baseline.
                if (progress - lastProgress >= 5 || currentTime - lastUpdateTime >= 1000) {
                    lastProgress = progress;
                    lastUpdateTime = currentTime;
                    
                    currentProgress.copiedBytes = copiedBytes;
                    currentProgress.progress = progress;
                    fileStatus.progress = progress;
                    fileStatus.transferredSize = copiedBytes;
                
                    if (copiedBytes > 0) {
                        long elapsedTime = currentTime - copyStartTime;
                        // Linear estimate from this file's rate, in milliseconds. For example,
                        // 2,000 ms for 1,000,000 bytes with a total of 4,000,000 gives 8,000 −
                        // 2,000 = 6,000 ms, which is stored as 6 seconds.
                        long remainingTime = (long) (totalSize * ((double) elapsedTime / copiedBytes)) - elapsedTime;
                        // Integer division truncates, so 6,999 ms is stored as 6 seconds.
                        currentProgress.remainingTime = remainingTime / 1000;
                    }
                
                    if (listener != null) {
                        listener.onProgress(currentProgress);
                    }
                }
            }
        
            // A cancelled file is cut short: it is removed from the drive and not reported as
            // completed.
            if (isCancelled.get()) {
                // Closed first so the stream is done with the file before it is deleted; setting
                // it to null keeps finally from closing it again.
                os.close();
                os = null;
                usbFile.delete();
                return;
            }
            // Completion is set from totalSize, not the counted bytes, so the last partial chunk
            // always shows as 100%.
            currentProgress.copiedBytes = totalSize;
            currentProgress.progress = 100;
            currentProgress.status = "completed";
            currentProgress.message = "传输完成";
            currentProgress.remainingTime = 0;
            fileStatus.status = "completed";
            fileStatus.message = "传输完成";
            fileStatus.progress = 100;
            fileStatus.transferredSize = totalSize;
            if (listener != null) {
                listener.onProgress(currentProgress);
            }

            fis.close();
            os.close();
        
        } catch (Exception e) {
            e.printStackTrace();
            // The partial file on the stick is not deleted on this path.
            currentProgress.status = "failed";
            currentProgress.message = "传输失败：" + e.getMessage();
            fileStatus.status = "failed";
            fileStatus.message = "传输失败：" + e.getMessage();
            if (listener != null) {
                listener.onProgress(currentProgress);
            }
        } finally {
            // Closed on every path; a second close after the success path's is harmless.
            try {
                if (fis != null) fis.close();
                if (os != null) os.close();
            } catch (Exception ignored) {
            }
        }
    }

    public CopyProgress getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Sets the flag before shutdownNow, which interrupts the worker; both loops stop at their next
     * flag check.
     */
    public void cancel() {
        isCancelled.set(true);
        executor.shutdownNow();
    }
}
