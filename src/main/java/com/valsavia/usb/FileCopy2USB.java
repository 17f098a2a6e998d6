/*
 * A uni-app module that copies a file from device storage onto a USB mass storage stick through
 * libaums. It also lets a user pick a folder and turns that choice into a path. The USB path runs
 * in a fixed order. registerReceiver starts usbThread and listens for the permission broadcast,
 * and doCopy then asks for permission on each attached stick. On a grant, the receiver posts
 * readDevice to usbThread, which opens the stick and runs readAndWrite and write2USB. unRegister
 * undoes registerReceiver. moveFileToUsb and copyFile copy between plain file paths, with no
 * libaums involved.
 */
package com.valsavia.usb;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.fs.UsbFileOutputStream;
import me.jahnen.libaums.core.partition.Partition;

public class FileCopy2USB extends UniModule {
    /**
     * Passed to startActivityForResult by getFilePath and matched again in onActivityResult.
     */
    public static int REQUEST_CODE = 1000;

    private static FileCopy2USB instance;

    /**
     * Reads the stick and copies off the UI thread, from registerReceiver to unRegister; its looper
     * also shows the toasts of that work.
     */
    private HandlerThread usbThread;

    /**
     * BroadcastReceiver handling the result of the USB permission request
     */
    public BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is mapped to an empty string because switching on a null String throws
            // NullPointerException. The attached and detached actions also reach this switch, but
            // they fall to the default branch.
            switch (action == null ? "" : action) {
                case "me.jahnen.libaums.USB_PERMISSION":
                    // If the extra is missing, the default false makes the broadcast count as a
                    // denial.
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permission) {
                        Toast.makeText(mUniSDKInstance.getContext(), "有了权限", Toast.LENGTH_SHORT).show();
                        // User has allowed USB device I/O
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The stick work runs on usbThread, so registerReceiver must already have
                        // started it. The broadcast carries only a UsbDevice, which getUsbMass
                        // maps back to its libaums wrapper.
                        new Handler(usbThread.getLooper()).post(() -> readDevice(getUsbMass(usbDevice)));
                    } else {
                        Toast.makeText(mUniSDKInstance.getContext(), "您已拒绝USB设备访问权限", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @UniJSMethod(uiThread = true)
    public void registerReceiver() {
        // Without a hosting Activity the method returns before registering anything, and usbThread
        // is left unset.
        if(mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)){
            return;
        }
        IntentFilter permissionFilter = new IntentFilter("me.jahnen.libaums.USB_PERMISSION");
        permissionFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        permissionFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        Toast.makeText(mUniSDKInstance.getContext(), "注册receiver", Toast.LENGTH_SHORT).show();
        // The thread is started before the receiver is registered, so the first grant can already
        // post to a live looper.
        usbThread = new HandlerThread("FileCopy2USB");
        usbThread.start();
        mUniSDKInstance.getContext().registerReceiver(mUsbReceiver, permissionFilter);
    }

    @UniJSMethod(uiThread = true)
    public void unRegister() {
        // This must follow a successful registerReceiver, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        mUniSDKInstance.getContext().unregisterReceiver(mUsbReceiver);
        // quitSafely lets copies already queued on the looper finish before the thread stops.
        usbThread.quitSafely();
    }


    /**
     * 开始复制
     */
    @UniJSMethod(uiThread = true)
    public void doCopy() {
        // Each enumerated stick gets its own permission request. With no stick attached the loop
        // does nothing and no broadcast follows.
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        // FLAG_MUTABLE is required because the system fills in EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED on this intent before broadcasting it; the intent is restricted
        // to this package.
        Intent permissionIntent = new Intent("me.jahnen.libaums.USB_PERMISSION").setPackage(mUniSDKInstance.getContext().getPackageName());
        // Every request shares this one PendingIntent, with request code 0. Each resulting
        // broadcast still names its own device in EXTRA_DEVICE.
        PendingIntent pi = PendingIntent.getBroadcast(mUniSDKInstance.getContext(), 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
        for (UsbMassStorageDevice device : devices) {
            usbManager.requestPermission(device.getUsbDevice(), pi);
        }
    }

    /**
     * 获得当前USB大量设备
     */
    private UsbMassStorageDevice getUsbMass(final UsbDevice device) {
        // The sticks are enumerated again and matched with UsbDevice.equals. If no wrapper
        // matches, the method returns null.
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        for (UsbMassStorageDevice massDevice : devices) {
            if (device.equals(massDevice.getUsbDevice())) {
                return massDevice;
            }
        }
        return null;
    }

    private void readDevice(final UsbMassStorageDevice device) {
        try {
            // Each failed step throws an Exception whose message is shown in the catch below. The
            // finally block still closes the device.
            if (!UsbDeviceHelper.initializeDevice(device)) {
                throw new Exception("U盘初始化失败，请检查U盘连接状态");
            }
            // Mass Storage Device was initialized successfully

            Partition usablePartition = UsbDeviceHelper.findUsablePartition(device);
            if (usablePartition == null) {
                throw new Exception("U盘没有找到可用的分区，尝试重新格式化U盘");
            }
            FileSystem fileSystem = usablePartition.getFileSystem();
            if (fileSystem != null) {
                readAndWrite(fileSystem);
            } else {
                throw new Exception("无法获取U盘文件系统，请检查U盘格式");
            }

        } catch (Exception e) {
            // The toast is raised on usbThread, which works because that thread has a looper.
            Toast.makeText(mUniSDKInstance.getContext(), "报错了" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // The stick is released once the copy has ended or failed.
            Copy2USB.safeCloseDevice(device);
        }
    }

    public void readAndWrite(FileSystem currentFs) {
        try {
            // The source is always aaaaa.mp3 at the root of primary external storage, and the
            // target is that name inside ceshi at the stick's root.
            UsbFile rootDirectory = currentFs.getRootDirectory();
            // An existing root entry named ceshi is reused; otherwise the directory is created.
            UsbFile ceshiDir = createFileDir(rootDirectory, "ceshi");
            String fileName = "aaaaa.mp3";
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String src = new File(externalPath, fileName).getAbsolutePath();
            // An earlier copy of the file is replaced.
            for (UsbFile file : ceshiDir.listFiles()) {
                if (file.getName().equals(fileName)) {
                    file.delete();
                }
            }
            // The file is created only after any same-named entry has been deleted, so the name is
            // free.
            write2USB(src, ceshiDir.createFile(fileName));
        } catch (Exception e) {
            // Failures are reported here and are not passed on to readDevice, whose finally still
            // closes the stick.
            Toast.makeText(mUniSDKInstance.getContext(), "报错了" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private UsbFile createFileDir(UsbFile rootDirectory, String fileName) throws IOException {
        // Matching is by exact, case-sensitive name, and the first match is returned.
        UsbFile[] files = rootDirectory.listFiles();
        for (UsbFile file : files) {
            if (file.getName().equals(fileName)) {
                return file;
            }
        }
        return rootDirectory.createDirectory(fileName);
    }

    public void write2USB(String src, UsbFile dst) {
        // Both streams are closed however the copy ends.
        try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(src));
             UsbFileOutputStream usbos = new UsbFileOutputStream(dst)) {
            int len;
            byte[] buff = new byte[8192];
            // read returns the number of bytes actually filled, so only those bytes are written. A
            // final chunk shorter than 8192 bytes is copied exactly.
            while ((len = fis.read(buff)) != -1) {
                usbos.write(buff, 0, len);
            }
            usbos.flush();
        } catch (FileNotFoundException e) {
            // A missing source file is reported by toast only, without a stack trace.
            Toast.makeText(mUniSDKInstance.getContext(), "报错了" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mUniSDKInstance.getContext(), "报错了" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // This toast appears after every outcome, whether the copy succeeded or failed.
            Toast.makeText(mUniSDKInstance.getContext(), "结束", Toast.LENGTH_SHORT).show();
        }
    }


    public static String fSize(final long bytes) {
        // Sizes use binary steps of 1024. Below 1024 the bare number is returned with no unit, so
        // 512 gives "512". For larger sizes, 1536 gives "1.50KB" and 1048576 gives "1.00MB".
        // Locale.CANADA fixes the decimal point as '.'.
        if (bytes < 1024L)
            return String.format("%s", bytes);
        else if (bytes < 1048576L)
            return String.format(Locale.CANADA, "%.2fKB", bytes / 1024.0);
        else if (bytes < 1073741824L)
            return String.format(Locale.CANADA, "%.2fMB", bytes / 1024.0 / 1024.0);
        else
            return String.format(Locale.CANADA, "%.2fGB", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    public void moveFileToUsb(Context context, String fileName) {
        int hasWriteSDCardPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write permission, only a toast is shown and nothing is copied.
        if (hasWriteSDCardPermission != PackageManager.PERMISSION_GRANTED) {
            // 没有权限
            Toast.makeText(mUniSDKInstance.getContext(), "没权限拦截了", Toast.LENGTH_SHORT).show();
        } else {
            String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File f = new File(absolutePath, fileName);
            // The source is fileName at the root of primary external storage. The target is the
            // first usable app files directory on another volume. An IOException moves on to the
            // next volume, and the first copy that does not throw ends the method.
            File[] fileDirArray = context.getExternalFilesDirs(null);
            for (File fileDir : fileDirArray) {
                // Unavailable volumes appear as null entries. Those are skipped, along with
                // directories that cannot be written and anything under primary storage. This
                // leaves only secondary volumes such as a stick or SD card.
                if (fileDir == null || !fileDir.canWrite() || fileDir.getAbsolutePath().contains(absolutePath)) {
                    continue;
                }
                File file = new File(fileDir, fileName);
                try {
                    String targetAbsolutePath = file.getAbsolutePath();
                    Toast.makeText(mUniSDKInstance.getContext(), "开始了" + targetAbsolutePath, Toast.LENGTH_SHORT).show();
                    // 去掉应用私有目录 /Android/data/包名/files，并追加目标目录
                    String externalFilesDir = "/Android/data/" + context.getPackageName() + "/files";
                    if (targetAbsolutePath.contains(externalFilesDir)) {
                        // The app directory gives way to usbexport/ at the volume root, which is
                        // made when missing.
                        targetAbsolutePath = targetAbsolutePath.replace(externalFilesDir, "/usbexport");
                        new File(targetAbsolutePath).getParentFile().mkdirs();
                    }
                    Toast.makeText(context, "移动过去了" + targetAbsolutePath, Toast.LENGTH_SHORT).show();
                    copyFile(f.getAbsolutePath(), targetAbsolutePath);
                    return;
                } catch (IOException e) {
                    Toast.makeText(context, "移动失败了" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    public void copyFile(String sourceFile, String destFile) throws IOException {
        // Paths that are equal ignoring case return early. Opening the destination for output
        // would otherwise truncate the source before it is read.
        if (sourceFile.equalsIgnoreCase(destFile)) {
            return;
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(new File(sourceFile)).getChannel();
            // FileOutputStream creates the destination or truncates an existing file.
            outChannel = new FileOutputStream(new File(destFile)).getChannel();
            // transferTo may move only part of the file in one call, so it runs until all is moved.
            long size = inChannel.size();
            for (long done = 0; done < size; ) {
                done += inChannel.transferTo(done, size - done, outChannel);
            }
        } finally {
            // Each channel is closed only if it was opened, so a failure while opening the source
            // leaves nothing to close.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }


    @UniJSMethod(uiThread = true)
    public void getFilePath() {
        // The system folder picker is launched only from an Activity. Its result comes back to
        // onActivityResult under REQUEST_CODE.
        if(mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)){
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are passed to the superclass. A cancelled pick arrives
        // with null data and is ignored.
        if (requestCode == REQUEST_CODE) {
            if (data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    // The path is only shown in a toast and is null when the document id has no
                    // usable "volume:relative" form.
                    String path = getAbsolutePathFromTreeUri(treeUri);
                    Toast.makeText(mUniSDKInstance.getContext(), "我是路径" + path, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String getAbsolutePathFromTreeUri(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        // Tree document ids take the form "volume:relative". For example, "primary:Music" maps to
        // the external storage root plus "/Music". "1A2B-3C4D:Music" maps to
        // "/storage/1A2B-3C4D/Music". A bare volume pick like "primary:" splits into one element,
        // because split drops trailing empty strings, so it yields null.
        String[] split = docId.split(":");
        if (split.length >= 2) {
            String type = split[0];
            String relativePath = split[1];
            // The "primary" volume is the primary external storage, not a folder under /storage.
            if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + relativePath;
            }
            return "/storage/" + type + "/" + relativePath;
        }
        return null;
    }

    private void moveTargetPath(String targetPath) {
        // The source is always aaaaa.mp3 at the root of primary external storage. Copy errors are
        // shown as a toast.
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File f = new File(absolutePath, "aaaaa.mp3");
        try {
            copyFile(f.getAbsolutePath(), targetPath);
        } catch (IOException e) {
            Toast.makeText(mUniSDKInstance.getContext(), "移动失败了" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

}
