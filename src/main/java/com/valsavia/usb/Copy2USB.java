/*
 * Exposes USB mass-storage operations to a uni-app JavaScript page: detecting a plugged-in drive,
 * asking for access permission, reporting its capacity and file system, listing, creating,
 * renaming, moving and deleting entries on the drive's first partition, and copying local files
 * onto it through a bound background service. A typical call scans devices on the cached thread
 * pool, hops to the main handler for the UsbManager permission check, then opens the drive with
 * libaums on a pool or fresh thread and hands a JSON string to the caller's callback. Attach,
 * detach and permission results arrive through the broadcast receiver registered in init; it
 * toggles the shared isAttached flag and resumes any status or file-system query that was waiting
 * for permission. Copy state lives partly in static fields so that checkCopyStatus can describe a
 * running, finished or failed copy to a page that reloaded, and destroy undoes what init set up.
 */
package com.valsavia.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsavia.usb.bean.TransferBean;
import com.valsavia.usb.bean.USBCallBean;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.fs.UsbFileInputStream;
import me.jahnen.libaums.core.fs.UsbFileOutputStream;
import me.jahnen.libaums.core.partition.Partition;

import org.greenrobot.eventbus.EventBus;

public class Copy2USB extends UniModule {

    /**
     * Device named in the last granted permission broadcast. stopOperator and resetAllStates look
     * up the matching libaums device, close it on the pool, and null this field from the worker
     * thread.
     */
    private UsbDevice usbDevice;
    /**
     * Long-lived event channel set by init. Attach, detach, permission and operation-end events go
     * out through invokeAndKeepAlive so one JS callback can receive many of them; staticCallback
     * reaches the same channel through staticInstance.
     */
    public UniJSCallback callback;
    /**
     * Receives progress, completion and error messages of a copy. Set by startCopyWithProgress and
     * rebindCopyService; resetCopyState nulls it, after which copy events are dropped without
     * error.
     */
    private UniJSCallback copyProgressCallback;
    /**
     * Parked while a permission dialog is open for getUsbStatus, together with isGettingUsbStatus;
     * the receiver answers it and clears it. A second request before the answer replaces the
     * first, so the earlier caller never hears back.
     */
    private UniJSCallback getUsbStatusCallback;
    /**
     * Same parking slot as getUsbStatusCallback, but for getFileSystemType and paired with
     * isGettingFileSystemType.
     */
    private UniJSCallback getFileSystemTypeCallback;

    /**
     * Set only in onServiceConnected and nulled on disconnect, detach or destroy;
     * unbindCopyService leaves it set, so checkCopyStatus and cancelCopy can still reach the
     * service object afterwards.
     */
    private CopyService copyService;
    /**
     * Tracks whether bindService has been answered with a connection; unbind paths check it before
     * calling unbindService.
     */
    private boolean isServiceBound = false;

    /**
     * Used to move results and UsbManager calls from pool threads back onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs device scans and libaums work off the UI thread. destroy shuts it down, and the field
     * is final, so after destroy any method of this instance that submits work has the task
     * rejected by the executor.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Mode flags read when a permission grant arrives: isDelete opens the delete screen, otherwise
     * the file selection screen opens with isCut passed along.
     */
    private boolean isCut;
    private boolean isDelete;
    /**
     * Parsed copy request; startCopyWithService snapshots it, and selectFileDir refuses to open
     * its screen while it is null.
     */
    private TransferBean transferBean;

    /**
     * Static, so it is shared by every instance of the module. Most result paths check it and
     * either drop their message or swap it for a connection-unstable error when it is false.
     */
    private static boolean isAttached;
    private boolean isGettingUsbStatus = false;
    private boolean isGettingFileSystemType = false;
    /**
     * Static guard so a later init on any instance reuses the receiver already registered instead
     * of registering again; destroy clears it.
     */
    private static boolean isInitialized = false;

    /**
     * Start of the in-process batch copy; sendProgressCallback measures elapsed time from here
     * when estimating remaining time.
     */
    private long copyStartTime = 0;
    /**
     * Last instance that ran init; staticCallback sends through it. destroy nulls it.
     */
    private static Copy2USB staticInstance;

    /**
     * Static record of the last service copy, kept so checkCopyStatus can answer after the page
     * reloads. Values used are idle, copying, completed and failed; clearCopyStatus and
     * resetCopyState return it to idle.
     */
    private static String lastCopyStatus = "idle";
    /**
     * Time the last service copy completed or failed, in epoch milliseconds; zero while a copy
     * runs or after a reset, which makes checkCopyStatus treat the record as too old.
     */
    private static long lastCopyCompleteTime = 0;
    /**
     * Request of the last service copy, used only to rebuild the file list in checkCopyStatus.
     */
    private static TransferBean lastTransferBean;
    private static String lastErrorMessage = "";
    /**
     * Size of the request list when the copy completed, not a count of files that actually
     * succeeded.
     */
    private static int lastCompletedFiles = 0;

    /**
     * Result of the last full device scan, reused for DEVICE_CACHE_DURATION milliseconds;
     * getUsbMass also prefers it over a fresh scan.
     */
    private UsbMassStorageDevice[] cachedDevices;
    private long lastDeviceScanTime = 0;
    /**
     * Cache lifetime of five seconds; attach, detach and several detail queries clear the cache
     * early.
     */
    private static final long DEVICE_CACHE_DURATION = 5000;

    /**
     * Handles the bind started by startCopyWithService or rebindCopyService. It installs a
     * forwarding listener on connect; unlike the listener given to startCopyTask, this one leaves
     * the static last-copy fields untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for a local binding, where the service returns its own
            // CopyBinder in the same process.
            CopyService.CopyBinder binder = (CopyService.CopyBinder) service;
            copyService = binder.getService();
            isServiceBound = true;

            // Installing the listener here means a page that rebinds after a reload gets progress
            // events without starting a new copy.
            if (copyService != null) {
                copyService.setProgressListener(new CopyProgressListener() {
                    @Override
                    public void onProgress(CopyProgress progress) {
                        sendProgressCallbackFromService(progress);
                    }

                    @Override
                    public void onComplete() {
                        sendCompleteCallback();
                    }

                    @Override
                    public void onError(String error) {
                        sendErrorCallback(error);
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService, so the unbind paths clear these fields themselves.
            copyService = null;
            isServiceBound = false;
        }
    };

    /**
     * Registered in init for attach, detach and the libaums permission action; unregistered in
     * destroy.
     */
    public BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the module has lost its context are ignored, so no
            // callback runs against a page that is gone.
            if (context == null || mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    deviceAttached();
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    deviceDetached();
                    break;
                // The action string must match both the filter built in init and the intent in
                // createUsbPermissionIntent, or grants never reach this branch.
                case "me.jahnen.libaums.USB_PERMISSION":
                    // These keys are the values of UsbManager.EXTRA_PERMISSION_GRANTED and
                    // UsbManager.EXTRA_DEVICE, which the system adds to the permission
                    // PendingIntent.
                    if (intent.getBooleanExtra("permission", false)) {
                        usbDevice = intent.getParcelableExtra("device");

                        USBCallBean bean = new USBCallBean();
                        bean.code = 204;
                        bean.message = "U盘访问权限已通过";
                        // The grant event is sent only while a drive is known to be attached.
                        if (callback != null && isAttached) {
                            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
                        }

                        // a pending status or file system query resumes once permission is granted
                        if (isGettingUsbStatus && getUsbStatusCallback != null) {
                            // The flag is cleared before resuming so a second grant broadcast does
                            // not run the query twice; the callback field is nulled after the call
                            // because doGetUsbStatus already holds it as a parameter.
                            isGettingUsbStatus = false;
                            doGetUsbStatus(getUsbStatusCallback);
                            getUsbStatusCallback = null;
                            // Only one waiting request is served per grant, checked in this order:
                            // status query, file-system query, delete screen, then copy selection.
                            // With both queries waiting, the file-system query stays parked until
                            // another grant arrives.
                            return;
                        }

                        if (isGettingFileSystemType && getFileSystemTypeCallback != null) {
                            isGettingFileSystemType = false;
                            doGetFileSystemType(getFileSystemTypeCallback);
                            getFileSystemTypeCallback = null;
                            return;
                        }

                        // isDelete is set by deleteUsbFile and stays true until a copy request,
                        // stopOperator or a reset clears it.
                        if (isDelete) {
                            startDeletePage(usbDevice);
                            return;
                        }

                        // Also reached after startCopyWithProgress requested permission, because
                        // that method sets no waiting flag; the grant then opens the selection
                        // screen with the same transferBean instead of starting the service copy.
                        selectFileDir(usbDevice);
                        return;
                    }

                    // Denial branch, reached when the permission extra is false; waiting queries
                    // get a 203 answer and their flags and callbacks are cleared.
                    if (isGettingUsbStatus && getUsbStatusCallback != null) {
                        isGettingUsbStatus = false;
                        JSONObject data = new JSONObject();
                        data.put("code", 203);
                        data.put("message", "U盘访问权限被拒绝");
                        JSONObject result = new JSONObject();
                        // The status answer reports the drive as connected, since a permission
                        // dialog is shown only for a detected device.
                        result.put("connected", true);
                        result.put("hasPermission", false);
                        data.put("data", result);
                        getUsbStatusCallback.invoke(data.toString());
                        getUsbStatusCallback = null;
                        return;
                    }

                    if (isGettingFileSystemType && getFileSystemTypeCallback != null) {
                        isGettingFileSystemType = false;
                        JSONObject data = new JSONObject();
                        data.put("code", 203);
                        data.put("message", "U盘访问权限被拒绝");
                        getFileSystemTypeCallback.invoke(data.toString());
                        getFileSystemTypeCallback = null;
                        return;
                    }

                    // With nothing waiting, the denial goes out as a 203 event on the long-lived
                    // callback.
                    refusePermission();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Entry point the page calls first. It stores the event callback, records this instance for
     * staticCallback, and on the first run registers the USB receiver and starts an attached
     * check.
     */
    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback){
        this.callback = callback;
        staticInstance = this;

        // A repeated init only swaps the callback and static instance; the receiver from the first
        // init keeps running and no new attached check is made.
        if (isInitialized) {
            USBCallBean bean = new USBCallBean();
            bean.code = 200;
            bean.message = "初始化（复用已有实例）";
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
            return;
        }

        // Clears leftovers of an earlier session, including isAttached and the static copy record,
        // before registering.
        resetAllStates();

        // Registration happens only when the context is an Activity; otherwise no init event is
        // sent and isInitialized stays false, so the next init tries again.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            IntentFilter intentFilter = new IntentFilter("me.jahnen.libaums.USB_PERMISSION");
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            // isAttached starts false and checkUsbAttached can only raise it, so an attach
            // broadcast arriving during the scan is never undone by it.
            isAttached = false;
            isInitialized = true;

            checkUsbAttached();

            USBCallBean bean = new USBCallBean();
            bean.code = 200;
            bean.message = "初始化";
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());

            // Context.RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending
            // to this receiver; system USB broadcasts and this app's own explicit permission
            // intent still reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mUniSDKInstance.getContext().registerReceiver(mUsbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mUniSDKInstance.getContext().registerReceiver(mUsbReceiver, intentFilter);
            }
        }
    }

    /**
     * Builds the intent UsbManager fires with the user's answer. FLAG_MUTABLE lets the system add
     * the device and granted extras; setting the package makes the intent explicit. Request code 0
     * with no update flag means repeated calls reuse one PendingIntent.
     */
    private PendingIntent createUsbPermissionIntent(Context context) {
        Intent intent = new Intent("me.jahnen.libaums.USB_PERMISSION");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Returns the cached scan while it is younger than five seconds. Example: a scan at 1000 ms is
     * reused by a call at 5999 ms, while a call at 6000 ms scans again and restarts the window.
     */
    private UsbMassStorageDevice[] getDevicesWithCache(Context context) {
        long currentTime = System.currentTimeMillis();
        if (cachedDevices != null &&
                currentTime - lastDeviceScanTime < DEVICE_CACHE_DURATION) {
            return cachedDevices;
        }

        cachedDevices = UsbMassStorageDevice.getMassStorageDevices(context);
        lastDeviceScanTime = currentTime;
        return cachedDevices;
    }

    /**
     * Zeroing the scan time as well makes the next getDevicesWithCache call scan regardless of the
     * clock.
     */
    private void clearDeviceCache() {
        cachedDevices = null;
        lastDeviceScanTime = 0;
    }

    /**
     * Scans on the pool and only ever sets isAttached to true, so a drive already present when
     * init runs is seen without waiting for an attach broadcast.
     */
    private void checkUsbAttached(){
        Context context = mUniSDKInstance.getContext();
        executorService.execute(() -> {
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(context);
            boolean hasDevice = devices != null && devices.length > 0;
            if(!isAttached) {
                isAttached = hasDevice;
            }
        });
    }

    /**
     * Reports connection, sizes, file system and names of the first detected drive. Without
     * permission it asks for it and parks the callback; the receiver then resumes or answers it,
     * so the callback may arrive much later or, if the dialog is never answered, not at all.
     */
    @UniJSMethod(uiThread = true)
    public void getUsbStatus(UniJSCallback getUsbStatusCallback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject data = new JSONObject();
            data.put("code", 207);
            data.put("message", "上下文无效");
            if (getUsbStatusCallback != null) {
                getUsbStatusCallback.invoke(data.toString());
            }
            return;
        }

        // The context is read on the UI thread and captured, so the pool task does not touch
        // mUniSDKInstance for the scan.
        Context context = mUniSDKInstance.getContext();
        executorService.execute(() -> {
            UsbMassStorageDevice[] devices = getDevicesWithCache(context);

            if (devices == null || devices.length == 0) {
                JSONObject data = new JSONObject();
                data.put("code", 206);
                data.put("message", "没有检测到U盘");
                JSONObject result = new JSONObject();
                result.put("connected", false);
                data.put("data", result);
                if (getUsbStatusCallback != null) {
                    // Results are posted to the main handler so the callback runs on the UI thread
                    // like a direct call would.
                    mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                }
                return;
            }

            // Only the first device of the scan is used; other drives are ignored by this query.
            UsbMassStorageDevice device = devices[0];

            // The permission check and request run on the main thread, and the context is checked
            // again because the page may have gone while the scan ran.
            mainHandler.post(() -> {
                if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                    return;
                }

                UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.USB_SERVICE);

                // Missing permission parks this callback in the field; the answer is produced by
                // mUsbReceiver once the user responds.
                if (!usbManager.hasPermission(device.getUsbDevice())) {
                    isGettingUsbStatus = true;
                    this.getUsbStatusCallback = getUsbStatusCallback;

                    PendingIntent pi = createUsbPermissionIntent(mUniSDKInstance.getContext());
                    usbManager.requestPermission(device.getUsbDevice(), pi);
                } else {
                    doGetUsbStatus(getUsbStatusCallback);
                }
            });
        });
    }

    /**
     * Opens the first drive, reads size and label data from its first partition, closes it, and
     * sends one JSON answer. Every early exit after init closes the device before answering.
     */
    private void doGetUsbStatus(UniJSCallback getUsbStatusCallback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }

        executorService.execute(() -> {
            UsbMassStorageDevice device = null;

            try {
                // This path scans directly and drops the cache, so the next cached lookup also
                // starts fresh after the drive was opened here.
                clearDeviceCache();

                UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
                if (devices == null || devices.length == 0) {
                    JSONObject data = new JSONObject();
                    data.put("code", 206);
                    data.put("message", "没有检测到U盘");
                    JSONObject result = new JSONObject();
                    result.put("connected", false);
                    data.put("data", result);
                    if (getUsbStatusCallback != null) {
                        mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                    }
                    return;
                }

                device = devices[0];

                // A drive found by the scan but with isAttached false is reported as unstable
                // rather than read.
                if (!isAttached) {
                    JSONObject data = new JSONObject();
                    data.put("code", 207);
                    data.put("message", "U盘连接不稳定");
                    if (getUsbStatusCallback != null) {
                        mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                    }
                    return;
                }

                // init opens the drive and parses its partition table; from here each exit path
                // closes the device.
                device.init();

                if (device.getPartitions() == null || device.getPartitions().isEmpty()) {
                    safeCloseDevice(device);
                    JSONObject data = new JSONObject();
                    data.put("code", 207);
                    data.put("message", "U盘没有可用分区");
                    JSONObject result = new JSONObject();
                    result.put("connected", true);
                    data.put("data", result);
                    if (getUsbStatusCallback != null) {
                        mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                    }
                    return;
                }

                // Only the first partition is read; drives with several partitions report only
                // that one.
                Partition partition = device.getPartitions().get(0);
                FileSystem fileSystem = partition.getFileSystem();

                long capacity = fileSystem.getCapacity();
                long freeSpace = fileSystem.getFreeSpace();
                // Example: capacity 32,000,000,000 and free space 12,000,000,000 give usedSpace
                // 20,000,000,000; both inputs come straight from libaums in bytes.
                long usedSpace = capacity - freeSpace;
                String volumeName = fixVolumeNameEncoding(fileSystem.getVolumeLabel());
                // The disk type string and the name preferred by fixVolumeNameEncoding come from
                // UsbDiskNameUtil using the context, not from the opened file system.
                String usbDiskTypeString = UsbDiskNameUtil.getUsbDiskTypeString(mUniSDKInstance.getContext());

                String fileSystemType = detectFileSystemType(fileSystem, partition);

                // The device is released before the answer is built, so the page can issue the
                // next command without the drive still being held open here.
                safeCloseDevice(device);

                // NTFS gets its own code 209 with supported false and no size fields, so the page
                // can ask the user to reformat.
                if ("NTFS".equals(fileSystemType)) {
                    JSONObject data = new JSONObject();
                    data.put("code", 209);
                    data.put("message", "不支持NTFS格式的U盘，请将U盘格式化为FAT32或exFAT格式");
                    JSONObject result = new JSONObject();
                    result.put("connected", true);
                    result.put("fileSystem", fileSystemType);
                    result.put("supported", false);
                    data.put("data", result);
                    if (getUsbStatusCallback != null) {
                        mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                    }
                    return;
                }

                // Success is code 208 here, whereas getFileSystemType answers success with 200.
                JSONObject result = new JSONObject();
                result.put("connected", true);
                result.put("totalSize", capacity);
                result.put("usedSpace", usedSpace);
                result.put("freeSpace", freeSpace);
                result.put("fileSystem", fileSystemType);
                result.put("volumeName", volumeName != null ? volumeName : "");
                result.put("usbDiskType", usbDiskTypeString);
                result.put("supported", true);

                JSONObject data = new JSONObject();
                data.put("code", 208);
                data.put("message", "获取U盘状态成功");
                data.put("data", result);

                if (getUsbStatusCallback != null) {
                    mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                }

            } catch (Exception e) {
                // The device may still be null if the failure came before one was picked;
                // safeCloseDevice accepts that.
                safeCloseDevice(device);

                if (!isAttached) {
                    JSONObject data = new JSONObject();
                    data.put("code", 207);
                    data.put("message", "U盘连接不稳定或已拔出");
                    if (getUsbStatusCallback != null) {
                        mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                    }
                } else {
                    // Two known library error texts are replaced with user-facing hints; any other
                    // non-empty message is passed on as it is, and a null or empty one becomes an
                    // unknown-error text.
                    String errorMsg = e.getMessage();
                    if (errorMsg != null && errorMsg.contains("errno 1337")) {
                        errorMsg = "U盘通信错误，请重新插拔U盘后再试";
                    } else if (errorMsg != null && errorMsg.contains("result == -1")) {
                        errorMsg = "设备读取失败，请稍后重试或重新插拔U盘";
                    } else if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = "未知错误";
                    }

                    JSONObject data = new JSONObject();
                    data.put("code", 207);
                    data.put("message", "获取U盘状态失败: " + errorMsg);
                    JSONObject result = new JSONObject();
                    result.put("connected", true);
                    data.put("data", result);
                    if (getUsbStatusCallback != null) {
                        mainHandler.post(() -> getUsbStatusCallback.invoke(data.toString()));
                    }
                }
            }
        });
    }

    /**
     * Same scan, permission and parking flow as getUsbStatus, but the answer only describes the
     * file system of the first partition.
     */
    @UniJSMethod(uiThread = true)
    public void getFileSystemType(UniJSCallback getFileSystemTypeCallback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject data = new JSONObject();
            data.put("code", 207);
            data.put("message", "上下文无效");
            if (getFileSystemTypeCallback != null) {
                getFileSystemTypeCallback.invoke(data.toString());
            }
            return;
        }

        Context context = mUniSDKInstance.getContext();
        executorService.execute(() -> {
            UsbMassStorageDevice[] devices = getDevicesWithCache(context);

            if (devices == null || devices.length == 0) {
                JSONObject data = new JSONObject();
                data.put("code", 206);
                data.put("message", "没有检测到U盘");
                if (getFileSystemTypeCallback != null) {
                    mainHandler.post(() -> getFileSystemTypeCallback.invoke(data.toString()));
                }
                return;
            }

            UsbMassStorageDevice device = devices[0];

            mainHandler.post(() -> {
                if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                    return;
                }

                UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.USB_SERVICE);

                if (!usbManager.hasPermission(device.getUsbDevice())) {
                    // Parked like the status query; mUsbReceiver resumes it on grant or answers
                    // 203 on denial.
                    isGettingFileSystemType = true;
                    this.getFileSystemTypeCallback = getFileSystemTypeCallback;

                    PendingIntent pi = createUsbPermissionIntent(mUniSDKInstance.getContext());
                    usbManager.requestPermission(device.getUsbDevice(), pi);
                } else {
                    doGetFileSystemType(getFileSystemTypeCallback);
                }
            });
        });
    }

    /**
     * Checks isAttached on the calling thread before any work, then opens the drive on the pool,
     * detects the file system, closes the drive and posts the answer.
     */
    private void doGetFileSystemType(UniJSCallback getFileSystemTypeCallback) {
        if (!isAttached) {
            JSONObject data = new JSONObject();
            data.put("code", 207);
            data.put("message", "U盘连接不稳定");
            if (getFileSystemTypeCallback != null) {
                mainHandler.post(() -> getFileSystemTypeCallback.invoke(data.toString()));
            }
            return;
        }

        executorService.execute(() -> {
            UsbMassStorageDevice usbMassStorageDevice = null;

            try {
                // Unlike doGetUsbStatus, this scan does not clear the device cache.
                UsbMassStorageDevice[] massStorageDevices =
                        UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());

                if (massStorageDevices == null || massStorageDevices.length == 0) {
                    JSONObject data = new JSONObject();
                    data.put("code", 206);
                    data.put("message", "没有检测到U盘");
                    if (getFileSystemTypeCallback != null) {
                        mainHandler.post(() -> getFileSystemTypeCallback.invoke(data.toString()));
                    }
                    return;
                }

                usbMassStorageDevice = massStorageDevices[0];
                usbMassStorageDevice.init();

                if (usbMassStorageDevice.getPartitions() == null ||
                        usbMassStorageDevice.getPartitions().isEmpty()) {
                    safeCloseDevice(usbMassStorageDevice);
                    JSONObject data = new JSONObject();
                    data.put("code", 207);
                    data.put("message", "U盘没有可用分区");
                    if (getFileSystemTypeCallback != null) {
                        mainHandler.post(() -> getFileSystemTypeCallback.invoke(data.toString()));
                    }
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem fileSystem = partition.getFileSystem();

                String fileSystemType = detectFileSystemType(fileSystem, partition);

                safeCloseDevice(usbMassStorageDevice);

                // Example: a detected "exFAT" gives isExFAT and isSupported true and the other two
                // false, while "Linux" or "Unknown" gives four false flags; only FAT32 and exFAT
                // count as supported.
                boolean isFat32 = "FAT32".equals(fileSystemType);
                boolean isExFat = "exFAT".equals(fileSystemType);
                boolean isNTFS = "NTFS".equals(fileSystemType);
                boolean isSupported = isFat32 || isExFat;

                JSONObject data = new JSONObject();
                data.put("fileSystem", fileSystemType);
                data.put("isFAT32", isFat32);
                data.put("isExFAT", isExFat);
                data.put("isNTFS", isNTFS);
                data.put("isSupported", isSupported);

                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "获取文件系统类型成功");
                result.put("data", data);

                if (getFileSystemTypeCallback != null) {
                    mainHandler.post(() -> getFileSystemTypeCallback.invoke(result.toString()));
                }

            } catch (Exception e) {
                safeCloseDevice(usbMassStorageDevice);

                if (!isAttached) {
                    JSONObject data = new JSONObject();
                    data.put("code", 207);
                    data.put("message", "U盘连接不稳定或已拔出");
                    if (getFileSystemTypeCallback != null) {
                        mainHandler.post(() -> getFileSystemTypeCallback.invoke(data.toString()));
                    }
                } else {
                    // Error texts are mapped the same way as in doGetUsbStatus.
                    String errorMsg = e.getMessage();
                    if (errorMsg != null && errorMsg.contains("errno 1337")) {
                        errorMsg = "U盘通信错误，请重新插拔U盘后再试";
                    } else if (errorMsg != null && errorMsg.contains("result == -1")) {
                        errorMsg = "设备读取失败，请稍后重试或重新插拔U盘";
                    } else if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = "未知错误";
                    }

                    JSONObject data = new JSONObject();
                    data.put("code", 207);
                    data.put("message", "获取文件系统类型失败: " + errorMsg);
                    if (getFileSystemTypeCallback != null) {
                        mainHandler.post(() -> getFileSystemTypeCallback.invoke(data.toString()));
                    }
                }
            }
        });
    }

    /**
     * Answers whether the first drive is FAT32 by running getFileSystemType with an adapter
     * callback and reshaping its JSON. A drive waiting for permission gets an answer only after
     * the permission broadcast resumes the query.
     */
    @UniJSMethod(uiThread = true)
    public void isFAT32(UniJSCallback isFAT32Callback) {
        // The short path posts its answer, while the adapter answers synchronously from whatever
        // thread getFileSystemType used.
        if (!isAttached) {
            JSONObject data = new JSONObject();
            data.put("code", 206);
            data.put("message", "没有检测到U盘");
            JSONObject result = new JSONObject();
            result.put("connected", false);
            data.put("data", result);
            if (isFAT32Callback != null) {
                mainHandler.post(() -> isFAT32Callback.invoke(data.toString()));
            }
            return;
        }

        // Adapter that reads the code of the inner answer; code 200 yields the detailed result,
        // anything else is reported as not FAT32.
        getFileSystemType(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                try {
                    JSONObject jsonData = JSON.parseObject(data.toString());
                    int code = jsonData.getInteger("code");

                    if (code == 200) {
                        JSONObject dataObj = jsonData.getJSONObject("data");
                        boolean isFAT32 = dataObj.getBoolean("isFAT32");
                        String fileSystem = dataObj.getString("fileSystem");

                        JSONObject result = new JSONObject();
                        JSONObject resultData = new JSONObject();
                        resultData.put("isFAT32", isFAT32);
                        resultData.put("fileSystem", fileSystem);
                        result.put("data", resultData);

                        if (isFAT32) {
                            result.put("code", 200);
                            result.put("message", "U盘是FAT32格式");
                        } else {
                            // Code 2011 marks a drive that is readable but not FAT32; the current
                            // format travels in the message and in data.
                            result.put("code", 2011);
                            result.put("message", "U盘不是FAT32格式，当前格式: " + fileSystem);
                        }

                        if (isFAT32Callback != null) {
                            isFAT32Callback.invoke(result.toString());
                        }
                    } else {
                        JSONObject result = new JSONObject();
                        JSONObject resultData = new JSONObject();
                        resultData.put("isFAT32", false);
                        resultData.put("fileSystem", "other");
                        result.put("data", resultData);
                        result.put("code", 2011);
                        result.put("message", "U盘不是FAT32格式，其它格式 ");
                        if (isFAT32Callback != null) {
                            isFAT32Callback.invoke(result.toString());
                        }
                    }
                } catch (Exception e) {
                    // Reached when the inner answer cannot be parsed or lacks the expected fields.
                    JSONObject errorData = new JSONObject();
                    errorData.put("code", 207);
                    errorData.put("message", "解析文件系统类型失败: " + e.getMessage());
                    if (isFAT32Callback != null) {
                        isFAT32Callback.invoke(errorData.toString());
                    }
                }
            }

            // Both delivery styles end in invoke, so the adapter works no matter which one
            // getFileSystemType uses.
            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        });
    }

    /**
     * Lets other classes in the package push an event to the page through the last initialized
     * instance. Nothing is sent when no instance, no callback, or no attached drive is recorded.
     */
    public static void staticCallback(int code,String message) {
        if (staticInstance != null && staticInstance.callback != null && isAttached) {
            USBCallBean bean = new USBCallBean();
            bean.code = code;
            bean.message = message;
            staticInstance.callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
        }
    }

    /**
     * Starts a service-based copy of the files in paramsJson, reporting through progressCallback.
     * Without permission it asks for it and sends a waiting status instead of copying.
     */
    @UniJSMethod(uiThread = true)
    public void startCopyWithProgress(String paramsJson, UniJSCallback progressCallback) {
        // The callback and request are stored before any check so that even the first failure
        // status goes to the new callback. sendProgressCallback drops messages while isAttached is
        // false, so a copy requested with no attached drive gets no reply.
        this.copyProgressCallback = progressCallback;
        this.transferBean = JSON.parseObject(paramsJson, TransferBean.class);
        this.isCut = false;
        this.isDelete = false;

        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "上下文无效");
            return;
        }

        Context context = mUniSDKInstance.getContext();
        executorService.execute(() -> {
            UsbMassStorageDevice[] devices = getDevicesWithCache(context);

            if (devices == null || devices.length == 0) {
                mainHandler.post(() -> {
                    sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "没有检测到U盘");
                });
                return;
            }

            // As elsewhere, only the first detected drive is checked for permission.
            UsbMassStorageDevice device = devices[0];

            mainHandler.post(() -> {
                if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                    return;
                }

                UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.USB_SERVICE);

                if (!usbManager.hasPermission(device.getUsbDevice())) {
                    PendingIntent pi = createUsbPermissionIntent(mUniSDKInstance.getContext());
                    usbManager.requestPermission(device.getUsbDevice(), pi);
                    // The waiting status carries zero counts and sizes; the page must call again
                    // once permission is granted.
                    sendProgressCallback("", 0, 0, 0, 0, 0, "waiting", "等待U盘权限授权");
                    return;
                }

                startCopyWithService();
            });
        });
    }

    /**
     * Starts and binds CopyService, then after half a second hands it the snapshot of transferBean
     * with a listener that records the outcome in the static fields and forwards events to the
     * page.
     */
    private void startCopyWithService() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "上下文无效");
            return;
        }

        // These static fields feed checkCopyStatus after the JS side reloads. "copying" is set
        // before the service exists, so a failed start leaves this state until cleared or reset.
        // The task keeps the list it was started with, even when a later call replaces or clears
        // transferBean while the copy runs.
        final TransferBean copyBean = transferBean;
        // The snapshot is also what checkCopyStatus lists after the copy, even if transferBean
        // changes later.
        lastTransferBean = copyBean;
        lastCopyStatus = "copying";

        Intent serviceIntent = new Intent(mUniSDKInstance.getContext(), CopyService.class);
        // Starting the service as well as binding lets it keep running after an unbind until it
        // stops itself or is stopped.
        mUniSDKInstance.getContext().startService(serviceIntent);
        mUniSDKInstance.getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The 500 ms delay gives onServiceConnected time to set copyService. If the connection is
        // slower, the copy reports a start failure although the bind may still complete
        // afterwards; if a service from an earlier bind is still set, the copy starts on that one.
        new Handler(mUniSDKInstance.getContext().getMainLooper()).postDelayed(() -> {
            if (copyService != null) {
                copyService.startCopyTask(copyBean, new CopyProgressListener() {
                    @Override
                    public void onProgress(CopyProgress progress) {
                        sendProgressCallbackFromService(progress);
                    }

                    @Override
                    public void onComplete() {
                        // Completion updates the static record before telling the page, so a
                        // checkCopyStatus call from the completion handler already sees completed.
                        lastCopyStatus = "completed";
                        lastCopyCompleteTime = System.currentTimeMillis();
                        // Example: a request listing 12 songs records 12 here, whatever the
                        // per-file outcomes were.
                        lastCompletedFiles = copyBean.musicList.size();
                        sendCompleteCallback();
                    }

                    @Override
                    public void onError(String error) {
                        // Failures keep the service's error text for checkCopyStatus as well as
                        // sending it to the page.
                        lastCopyStatus = "failed";
                        lastCopyCompleteTime = System.currentTimeMillis();
                        lastErrorMessage = error;
                        sendErrorCallback(error);
                    }
                });
            } else {
                sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "服务启动失败");
            }
        }, 500);
    }

    /**
     * Translates a service progress snapshot into the page's JSON, renaming copiedBytes to
     * transferredSize and fileSize to totalSize, and adds one entry per file status. Nothing is
     * sent without a callback or with no attached drive.
     */
    private void sendProgressCallbackFromService(CopyProgress progress) {
        if (copyProgressCallback == null || !isAttached) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", 200);
            result.put("message", progress.message);

            JSONObject data = new JSONObject();
            data.put("fileName", progress.fileName);
            data.put("currentIndex", progress.currentIndex);
            data.put("totalFiles", progress.totalFiles);
            data.put("transferredSize", progress.copiedBytes);
            data.put("totalSize", progress.fileSize);
            data.put("progress", progress.progress);
            data.put("status", progress.status);
            data.put("remainingTime", progress.remainingTime);

            JSONArray fileListArray = new JSONArray();
            // Each file entry carries its own status, progress and bytes so the page can redraw
            // the whole list from one message.
            for (CopyProgress.FileStatus fs : progress.fileStatusList) {
                JSONObject fileObj = new JSONObject();
                fileObj.put("songName", fs.songName);
                fileObj.put("singerName", fs.singerName);
                fileObj.put("localPath", fs.localPath);
                fileObj.put("description", fs.description);
                fileObj.put("size", fs.size);
                fileObj.put("status", fs.status);
                fileObj.put("message", fs.message);
                fileObj.put("progress", fs.progress);
                fileObj.put("transferredSize", fs.transferredSize);
                fileListArray.add(fileObj);
            }
            data.put("fileList", fileListArray);

            result.put("data", data);
            copyProgressCallback.invokeAndKeepAlive(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final message of a successful copy; the page recognizes it by status all_completed rather
     * than by code.
     */
    private void sendCompleteCallback() {
        if (copyProgressCallback == null || !isAttached) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", 200);
            result.put("message", "所有文件传输完成");
            result.put("status", "all_completed");
            copyProgressCallback.invokeAndKeepAlive(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike progress and completion, errors are sent even when isAttached is false, so a copy
     * that failed because the drive left can still report while the callback is set.
     */
    private void sendErrorCallback(String error) {
        if (copyProgressCallback == null) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", error);
            result.put("status", "failed");
            copyProgressCallback.invokeAndKeepAlive(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers in one of three ways: live progress while the service is copying, the recorded
     * outcome of a copy that finished within the last ten minutes, or idle.
     */
    @UniJSMethod(uiThread = true)
    public void checkCopyStatus(UniJSCallback statusCallback) {
        // While the service is copying but has no progress snapshot yet, this returns without
        // calling statusCallback at all.
        if (copyService != null && copyService.isCopying()) {
            CopyProgress progress = copyService.getCurrentProgress();
            if (progress != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("code", 200);
                    result.put("message", "有正在执行的复制任务");
                    result.put("status", "copying");

                    JSONObject data = new JSONObject();
                    data.put("fileName", progress.fileName);
                    data.put("currentIndex", progress.currentIndex);
                    data.put("totalFiles", progress.totalFiles);
                    data.put("transferredSize", progress.copiedBytes);
                    data.put("totalSize", progress.fileSize);
                    data.put("progress", progress.progress);
                    // Copy progress goes under copyStatus because the top-level status already
                    // says copying.
                    data.put("copyStatus", progress.status);
                    data.put("remainingTime", progress.remainingTime);

                    JSONArray fileListArray = new JSONArray();
                    for (CopyProgress.FileStatus fs : progress.fileStatusList) {
                        JSONObject fileObj = new JSONObject();
                        fileObj.put("songName", fs.songName);
                        fileObj.put("singerName", fs.singerName);
                        fileObj.put("localPath", fs.localPath);
                        fileObj.put("description", fs.description);
                        fileObj.put("size", fs.size);
                        fileObj.put("status", fs.status);
                        fileObj.put("message", fs.message);
                        fileObj.put("progress", fs.progress);
                        fileObj.put("transferredSize", fs.transferredSize);
                        fileListArray.add(fileObj);
                    }
                    data.put("fileList", fileListArray);

                    result.put("data", data);
                    statusCallback.invoke(result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // 600000 ms is ten minutes. Example: a copy that completed at time T is reported at T plus
        // 599,999 ms and falls to idle at T plus 600,000 ms. A record left at copying keeps
        // completion time zero, so it also falls through to idle.
        long timeSinceComplete = System.currentTimeMillis() - lastCopyCompleteTime;
        if (timeSinceComplete < 600000 && !"idle".equals(lastCopyStatus)) {
            try {
                JSONObject result = new JSONObject();
                result.put("code", 200);

                // If the record is copying with a completion time left from an earlier copy within
                // the window, neither branch matches and the answer carries only code 200.
                if ("completed".equals(lastCopyStatus)) {
                    result.put("message", "上次复制任务已完成");
                    result.put("status", "completed");

                    JSONObject data = new JSONObject();
                    data.put("completedTime", lastCopyCompleteTime);
                    data.put("totalFiles", lastCompletedFiles);

                    // The file list is rebuilt from the request and holds no per-file outcome,
                    // since the static record keeps none.
                    if (lastTransferBean != null && lastTransferBean.musicList != null) {
                        JSONArray fileListArray = new JSONArray();
                        for (TransferBean.MusicBean m : lastTransferBean.musicList) {
                            JSONObject fileObj = new JSONObject();
                            fileObj.put("songName", m.songName);
                            fileObj.put("singerName", m.singerName);
                            fileObj.put("localPath", m.localPath);
                            fileObj.put("description", m.description);
                            fileObj.put("size", m.size);
                            fileListArray.add(fileObj);
                        }
                        data.put("fileList", fileListArray);
                    }

                    result.put("data", data);
                } else if ("failed".equals(lastCopyStatus)) {
                    result.put("message", "上次复制任务失败");
                    result.put("status", "failed");

                    JSONObject data = new JSONObject();
                    data.put("failedTime", lastCopyCompleteTime);
                    data.put("errorMessage", lastErrorMessage);

                    if (lastTransferBean != null && lastTransferBean.musicList != null) {
                        JSONArray fileListArray = new JSONArray();
                        for (TransferBean.MusicBean m : lastTransferBean.musicList) {
                            JSONObject fileObj = new JSONObject();
                            fileObj.put("songName", m.songName);
                            fileObj.put("singerName", m.singerName);
                            fileObj.put("localPath", m.localPath);
                            fileObj.put("description", m.description);
                            fileObj.put("size", m.size);
                            fileListArray.add(fileObj);
                        }
                        data.put("fileList", fileListArray);
                    }

                    result.put("data", data);
                }

                statusCallback.invoke(result.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", 200);
            result.put("message", "没有正在执行的复制任务");
            result.put("status", "idle");
            statusCallback.invoke(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a reloaded page take over progress events of a running copy. If not bound it binds and
     * onServiceConnected installs the forwarding listener; if already bound it replaces the
     * listener at once. The service is not started here.
     */
    @UniJSMethod(uiThread = true)
    public void rebindCopyService(UniJSCallback progressCallback) {
        this.copyProgressCallback = progressCallback;

        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }

        if (!isServiceBound) {
            Intent serviceIntent = new Intent(mUniSDKInstance.getContext(), CopyService.class);
            mUniSDKInstance.getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (copyService != null) {
            copyService.setProgressListener(new CopyProgressListener() {
                @Override
                public void onProgress(CopyProgress progress) {
                    sendProgressCallbackFromService(progress);
                }

                @Override
                public void onComplete() {
                    sendCompleteCallback();
                }

                @Override
                public void onError(String error) {
                    sendErrorCallback(error);
                }
            });
        }
    }

    /**
     * Reports success whenever a service object is known, even if no copy is running; only a null
     * service yields code 207.
     */
    @UniJSMethod(uiThread = true)
    public void cancelCopy(UniJSCallback cancelCallback) {
        if (copyService != null) {
            copyService.cancelCopy();
            try {
                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "复制任务已取消");
                cancelCallback.invoke(result.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "没有正在执行的复制任务");
                cancelCallback.invoke(result.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the listener first so no event reaches a page that is leaving, then unbinds if
     * bound. copyService stays set, so later status or cancel calls still reach the service
     * object.
     */
    @UniJSMethod(uiThread = true)
    public void unbindCopyService() {
        if (copyService != null) {
            copyService.removeProgressListener();
        }

        if (isServiceBound && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            try {
                mUniSDKInstance.getContext().unbindService(serviceConnection);
                isServiceBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the static copy record to idle so checkCopyStatus stops reporting an old outcome
     * before the ten-minute window ends.
     */
    @UniJSMethod(uiThread = true)
    public void clearCopyStatus(UniJSCallback callback) {
        lastCopyStatus = "idle";
        lastCopyCompleteTime = 0;
        lastTransferBean = null;
        lastErrorMessage = "";
        lastCompletedFiles = 0;

        try {
            JSONObject result = new JSONObject();
            result.put("code", 200);
            result.put("message", "已清除复制状态");
            callback.invoke(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In-process copy of every listed file into the root directory of the first partition, with
     * progress sent through sendProgressCallback. It reads transferBean at each step rather than a
     * snapshot.
     */
    private void startCopyFilesWithProgress() {
        executorService.execute(() -> {
            UsbMassStorageDevice usbMassStorageDevice = null;

            try {
                UsbMassStorageDevice[] massStorageDevices =
                        UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());

                if (massStorageDevices == null || massStorageDevices.length == 0) {
                    sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "没有检测到U盘");
                    return;
                }

                usbMassStorageDevice = massStorageDevices[0];

                // The drive is checked for stability after the scan and before init, so an
                // unstable drive is never opened here.
                if (!isAttached) {
                    sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "U盘连接不稳定");
                    return;
                }

                usbMassStorageDevice.init();

                if (usbMassStorageDevice.getPartitions() == null ||
                        usbMassStorageDevice.getPartitions().isEmpty()) {
                    usbMassStorageDevice.close();
                    sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "U盘没有可用分区");
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                UsbFile root = currentFs.getRootDirectory();

                // One start time serves the whole batch; per-file remaining time estimates are
                // measured from it.
                copyStartTime = System.currentTimeMillis();
                int totalFiles = transferBean.musicList.size();

                for (int i = 0; i < totalFiles; i++) {
                    TransferBean.MusicBean music = transferBean.musicList.get(i);
                    File sourceFile = new File(music.localPath);

                    // A missing local file is reported as failed under its song name and the loop
                    // moves on to the next file.
                    if (!sourceFile.exists()) {
                        sendProgressCallback(music.songName, i + 1, totalFiles,
                                0, 0, 0, "failed", "源文件不存在");
                        continue;
                    }

                    long fileSize = sourceFile.length();

                    String fileName = sourceFile.getName();
                    UsbFile existFile = null;
                    // A same-named file in the root is deleted and created again, so the copy
                    // replaces rather than appends. The name comparison is case-sensitive.
                    for (UsbFile file : root.listFiles()) {
                        if (file.getName().equals(fileName)) {
                            existFile = file;
                            break;
                        }
                    }

                    if (existFile != null) {
                        existFile.delete();
                    }

                    UsbFile usbFile = root.createFile(fileName);

                    // copyFileWithProgress catches its own errors, so one failed file does not end
                    // the batch; only errors outside it reach the catch below.
                    copyFileWithProgress(sourceFile, usbFile, music.songName,
                            i + 1, totalFiles, fileSize);
                }

                usbMassStorageDevice.close();

                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "所有文件传输完成");
                result.put("status", "all_completed");

                // The final message is sent directly rather than through sendProgressCallback, but
                // with the same callback and attached checks.
                if (copyProgressCallback != null && isAttached) {
                    copyProgressCallback.invokeAndKeepAlive(result.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
                safeCloseDevice(usbMassStorageDevice);

                if (!isAttached) {
                    sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "U盘连接不稳定或已拔出");
                } else {
                    // Only one known library error text is mapped to a hint here; others are shown
                    // as they are, a null message included.
                    String errorMsg = e.getMessage();
                    if (errorMsg != null && errorMsg.contains("result == -1")) {
                        errorMsg = "设备读取失败，请稍后重试或重新插拔U盘";
                    }
                    sendProgressCallback("", 0, 0, 0, 0, 0, "failed", "传输异常：" + errorMsg);
                }
            }
        });
    }

    /**
     * Streams one local file to an already created USB file in 8 KiB blocks, sending a first, some
     * middle and a final progress message. Failures are reported for this file only and not
     * rethrown.
     */
    private void copyFileWithProgress(File sourceFile, UsbFile targetFile,
                                      String fileName, int currentIndex,
                                      int totalFiles, long totalSize) {
        try {
            InputStream inputStream = new FileInputStream(sourceFile);
            OutputStream outputStream = new UsbFileOutputStream(targetFile);

            byte[] buffer = new byte[8192];
            int len;
            long copiedBytes = 0;
            int lastProgress = 0;
            long lastUpdateTime = System.currentTimeMillis();

            // The opening message shows zero bytes so the page can mark the file as started before
            // the first block arrives.
            sendProgressCallback(fileName, currentIndex, totalFiles, 0, totalSize,
                    0, "transferring", "传输中");

            // For an empty file the first read returns -1, so the loop body, and its division by
            // totalSize, never runs.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                copiedBytes += len;

                // Example: 4,194,304 of 8,388,608 bytes gives 50; the product is formed in long
                // before the division and cast to int afterwards.
                int progress = (int) (copiedBytes * 100 / totalSize);
                long currentTime = System.currentTimeMillis();

                // Messages are throttled to every five percentage points or once a second,
                // whichever comes first. Example: with 1 MB copied per second, a 100 MB file sends
                // about one message a second, while a fast copy of a small file sends at 5, 10, 15
                // percent and so on.
                if (progress - lastProgress >= 5 || currentTime - lastUpdateTime >= 1000) {
                    sendProgressCallback(fileName, currentIndex, totalFiles,
                            copiedBytes, totalSize, progress,
                            "transferring", "传输中");
                    lastProgress = progress;
                    lastUpdateTime = currentTime;
                }
            }

            // The final message reports the full size and 100 even if the last throttled update
            // was lower.
            sendProgressCallback(fileName, currentIndex, totalFiles, totalSize, totalSize,
                    100, "completed", "传输完成");

            inputStream.close();
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            sendProgressCallback(fileName, currentIndex, totalFiles, 0, totalSize,
                    0, "failed", "传输失败：" + e.getMessage());
        }
    }

    /**
     * Builds one progress message in the page format and sends it if a callback is set and a drive
     * is attached. Remaining time is estimated only for transferring messages that have moved some
     * bytes.
     */
    private void sendProgressCallback(String fileName, int currentIndex, int totalFiles,
                                      long transferredSize, long totalSize, int progress,
                                      String status, String message) {
        if (copyProgressCallback == null || !isAttached) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("code", 200);
            result.put("message", message);

            JSONObject data = new JSONObject();
            data.put("fileName", fileName);
            data.put("currentIndex", currentIndex);
            data.put("totalFiles", totalFiles);
            data.put("transferredSize", transferredSize);
            data.put("totalSize", totalSize);
            data.put("progress", progress);
            data.put("status", status);

            if (transferredSize > 0 && status.equals("transferring")) {
                long elapsed = System.currentTimeMillis() - copyStartTime;
                // Example: 20,000 ms elapsed for 25,000,000 of 100,000,000 bytes projects 80,000
                // ms in total, minus 20,000 gives 60,000 ms, sent as 60 seconds. The guard above
                // keeps transferredSize from being zero in this division.
                long remaining = (long)((double)elapsed / transferredSize * totalSize) - elapsed;
                data.put("remainingTime", remaining / 1000);
            } else {
                data.put("remainingTime", 0);
            }

            result.put("data", data);
            copyProgressCallback.invokeAndKeepAlive(result.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy through the selection screen: stores the request, clears both mode flags and asks for
     * permission; a grant then reaches selectFileDir through mUsbReceiver.
     */
    @UniJSMethod(uiThread = true)
    public void startCopy(String paramsJson) {
        transferBean = JSON.parseObject(paramsJson, TransferBean.class);
        isCut = false;
        isDelete = false;
        showUsbPermission();
    }

    /**
     * Same as startCopy, except that isCut true is handed to the selection screen.
     */
    @UniJSMethod(uiThread = true)
    public void startCut(String paramsJson) {
        transferBean = JSON.parseObject(paramsJson, TransferBean.class);
        isCut = true;
        isDelete = false;
        showUsbPermission();
    }

    /**
     * Counts audio files and their total size on the first drive. Unlike getUsbStatus it does not
     * ask for permission; a drive without it gets code 203 and zero counts.
     */
    @UniJSMethod(uiThread = true)
    public void countUsbAudioFiles(UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", 207);
            errorResult.put("message", "上下文无效");
            // This early error is sent only while a drive is attached.
            if (callback != null && isAttached) {
                callback.invoke(errorResult.toString());
            }
            return;
        }

        Context context = mUniSDKInstance.getContext();
        executorService.execute(() -> {
            UsbMassStorageDevice[] devices = getDevicesWithCache(context);

            if (devices == null || devices.length == 0) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", 206);
                errorResult.put("message", "没有检测到U盘");
                JSONObject data = new JSONObject();
                data.put("audioCount", 0);
                data.put("audioTotalSize", 0);
                errorResult.put("data", data);
                if (callback != null) {
                    mainHandler.post(() -> callback.invoke(errorResult.toString()));
                }
                return;
            }

            UsbMassStorageDevice device = devices[0];

            mainHandler.post(() -> {
                if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                    return;
                }

                UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.USB_SERVICE);

                if (!usbManager.hasPermission(device.getUsbDevice())) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 203);
                    errorResult.put("message", "没有U盘访问权限");
                    JSONObject data = new JSONObject();
                    data.put("audioCount", 0);
                    data.put("audioTotalSize", 0);
                    errorResult.put("data", data);
                    if (callback != null)
                        callback.invoke(errorResult.toString());
                } else {
                    doCountUsbAudioFiles(callback);
                }
            });
        });
    }

    /**
     * Opens the first drive on the pool and walks the whole first partition. The early error
     * answers are invoked directly on the pool thread, while the success and exception answers are
     * posted to the main thread.
     */
    private void doCountUsbAudioFiles(UniJSCallback callback) {
        executorService.execute(() -> {
            UsbMassStorageDevice usbMassStorageDevice = null;

            try {
                UsbMassStorageDevice[] massStorageDevices =
                        UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());

                if (massStorageDevices == null || massStorageDevices.length == 0) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 206);
                    errorResult.put("message", "没有检测到U盘");
                    JSONObject data = new JSONObject();
                    data.put("audioCount", 0);
                    data.put("audioTotalSize", 0);
                    errorResult.put("data", data);
                    if (callback != null) {
                        callback.invoke(errorResult.toString());
                    }
                    return;
                }

                usbMassStorageDevice = massStorageDevices[0];

                // Checked after the scan and before init, so an unstable drive is reported without
                // being opened.
                if (!isAttached) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘连接不稳定");
                    if (callback != null) {
                        callback.invoke(errorResult.toString());
                    }
                    return;
                }

                usbMassStorageDevice.init();

                if (usbMassStorageDevice.getPartitions() == null ||
                        usbMassStorageDevice.getPartitions().isEmpty()) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘没有可用分区");
                    JSONObject data = new JSONObject();
                    data.put("audioCount", 0);
                    data.put("audioTotalSize", 0);
                    errorResult.put("data", data);
                    if (callback != null) {
                        callback.invoke(errorResult.toString());
                    }
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                UsbFile root = currentFs.getRootDirectory();

                AudioStatistics stats = new AudioStatistics();
                // The walk covers every folder from the root down, so its time grows with the
                // number of entries on the drive.
                countAudioFilesRecursively(root, stats);
                // Closed before answering; a failure during close is swallowed and does not change
                // the result.
                safeCloseDevice(usbMassStorageDevice);

                JSONObject audioData = new JSONObject();
                audioData.put("audioCount", stats.count);
                audioData.put("audioTotalSize", stats.totalSize);

                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "统计音频文件成功");
                result.put("data", audioData);

                if (callback != null) {
                    mainHandler.post(() -> callback.invoke(result.toString()));
                }

            } catch (Exception e) {
                safeCloseDevice(usbMassStorageDevice);

                if (!isAttached) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘连接不稳定或已拔出");
                    JSONObject data = new JSONObject();
                    data.put("audioCount", 0);
                    data.put("audioTotalSize", 0);
                    errorResult.put("data", data);
                    if (callback != null) {
                        mainHandler.post(() -> callback.invoke(errorResult.toString()));
                    }
                } else {
                    // Only one known library error text is replaced with a hint; any other message
                    // is shown as it is.
                    String errorMsg = e.getMessage();
                    if (errorMsg != null && errorMsg.contains("result == -1")) {
                        errorMsg = "设备读取失败，请稍后重试或重新插拔U盘";
                    }

                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "统计音频文件失败: " + errorMsg);
                    JSONObject data = new JSONObject();
                    data.put("audioCount", 0);
                    data.put("audioTotalSize", 0);
                    errorResult.put("data", data);
                    if (callback != null) {
                        mainHandler.post(() -> callback.invoke(errorResult.toString()));
                    }
                }
            }
        });
    }

    /**
     * Mutable totals shared through the recursion, so each level adds to the same counters instead
     * of merging return values.
     */
    private static class AudioStatistics {
        int count = 0;
        long totalSize = 0;
    }

    /**
     * Depth-first walk that adds each audio file's count and length to stats. A listing failure
     * ends only the directory it happened in, keeping what was counted so far, and a file whose
     * length cannot be read is counted with nothing added to the size.
     */
    private AudioStatistics countAudioFilesRecursively(UsbFile directory, AudioStatistics stats) {
        try {
            UsbFile[] files = directory.listFiles();
            if (files != null) {
                for (UsbFile file : files) {
                    if (file.isDirectory()) {
                        countAudioFilesRecursively(file, stats);
                    } else {
                        String fileName = file.getName();
                        if (isAudioFile(fileName)) {
                            stats.count++;
                            try {
                                stats.totalSize += file.getLength();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return stats;
    }

    /**
     * Matches on the file name ending, ignoring case. Example: "Song.MP3" and "a.flac" match,
     * while "mp3" without a dot and "song.mp3.bak" do not; a null or empty name never matches.
     */
    private boolean isAudioFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }

        String lowerName = fileName.toLowerCase();

        return lowerName.endsWith(".mp3") ||
                lowerName.endsWith(".flac") ||
                lowerName.endsWith(".wav") ||
                lowerName.endsWith(".ape") ||
                lowerName.endsWith(".aac") ||
                lowerName.endsWith(".m4a") ||
                lowerName.endsWith(".wma") ||
                lowerName.endsWith(".ogg") ||
                lowerName.endsWith(".opus") ||
                lowerName.endsWith(".alac") ||
                lowerName.endsWith(".dsd") ||
                lowerName.endsWith(".dsf") ||
                lowerName.endsWith(".dff");
    }

    /**
     * Lists one folder of the first drive; path is relative to the root with slash separators, and
     * an empty or "/" path means the root. Like countUsbAudioFiles, missing permission yields code
     * 203 without a permission request.
     */
    @UniJSMethod(uiThread = true)
    public void getUsbFileList(String path, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", 207);
            errorResult.put("message", "上下文无效");
            if (callback != null) {
                callback.invoke(errorResult.toString());
            }
            return;
        }

        Context context = mUniSDKInstance.getContext();
        executorService.execute(() -> {
            UsbMassStorageDevice[] devices = getDevicesWithCache(context);

            if (devices == null || devices.length == 0) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("code", 206);
                errorResult.put("message", "没有检测到U盘");
                if (callback != null) {
                    mainHandler.post(() -> callback.invoke(errorResult.toString()));
                }
                return;
            }

            UsbMassStorageDevice device = devices[0];

            mainHandler.post(() -> {
                if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                    return;
                }

                UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.USB_SERVICE);

                if (!usbManager.hasPermission(device.getUsbDevice())) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 203);
                    errorResult.put("message", "没有U盘访问权限");
                    if (callback != null)
                        callback.invoke(errorResult.toString());
                } else {
                    doGetUsbFileList(path, callback);
                }
            });
        });
    }

    /**
     * Opens the drive on the pool, walks to the requested folder, builds one JSON entry per child,
     * closes the drive and answers. A drive that left during the work gets the unstable-connection
     * error instead of the listing.
     */
    private void doGetUsbFileList(String path, UniJSCallback callback) {
        executorService.execute(() -> {
            UsbMassStorageDevice usbMassStorageDevice = null;

            try {
                if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                    return;
                }

                // The cache is dropped and the scan done directly, so the device object here comes
                // from a fresh scan.
                clearDeviceCache();

                UsbMassStorageDevice[] massStorageDevices =
                        UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());

                if (massStorageDevices == null || massStorageDevices.length == 0) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 206);
                    errorResult.put("message", "没有检测到U盘");
                    if (callback != null) {
                        mainHandler.post(() -> callback.invoke(errorResult.toString()));
                    }
                    return;
                }

                usbMassStorageDevice = massStorageDevices[0];
                usbMassStorageDevice.init();

                if (usbMassStorageDevice.getPartitions() == null ||
                        usbMassStorageDevice.getPartitions().isEmpty()) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘没有可用分区");
                    // On this path the answer is invoked directly on the pool thread, and the
                    // detached case takes priority over the partition error.
                    if (!isAttached) {
                        JSONObject disconnectError = new JSONObject();
                        disconnectError.put("code", 207);
                        disconnectError.put("message", "U盘连接不稳定");
                        if (callback != null) {
                            callback.invoke(disconnectError.toString());
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.invoke(errorResult.toString());
                    }
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                UsbFile currentDir = currentFs.getRootDirectory();

                // Example: "Music/Pop" splits into "Music" and "Pop", each of which must be a
                // child folder of the previous one, matched case-sensitively. Empty parts from
                // leading or doubled slashes are skipped.
                if (path != null && !path.isEmpty() && !path.equals("/")) {
                    String[] pathParts = path.split("/");
                    for (String part : pathParts) {
                        if (!part.isEmpty()) {
                            boolean found = false;
                            UsbFile[] files = currentDir.listFiles();
                            for (UsbFile file : files) {
                                if (file.getName().equals(part) && file.isDirectory()) {
                                    currentDir = file;
                                    found = true;
                                    break;
                                }
                            }
                            // A missing or non-folder segment ends the walk with a not-found error
                            // that names the whole requested path.
                            if (!found) {
                                usbMassStorageDevice.close();
                                JSONObject errorResult = new JSONObject();
                                errorResult.put("code", 207);
                                errorResult.put("message", "目录不存在: " + path);

                                if (!isAttached) {
                                    JSONObject disconnectError = new JSONObject();
                                    disconnectError.put("code", 207);
                                    disconnectError.put("message", "U盘连接不稳定");
                                    if (callback != null) {
                                        mainHandler.post(() -> callback.invoke(disconnectError.toString()));
                                    }
                                    return;
                                }

                                if (callback != null) {
                                    mainHandler.post(() -> callback.invoke(errorResult.toString()));
                                }
                                return;
                            }
                        }
                    }
                }

                UsbFile[] rawFiles = currentDir.listFiles();

                JSONArray fileArray = new JSONArray();

                if (rawFiles != null) {
                    for (UsbFile file : rawFiles) {
                        JSONObject fileObj = new JSONObject();

                        String originalName = file.getName();
                        fileObj.put("name", originalName);

                        boolean isDir = file.isDirectory();
                        fileObj.put("isDirectory", isDir);

                        // Folders report size zero; a file whose length cannot be read also
                        // reports zero instead of failing the listing.
                        if (isDir) {
                            fileObj.put("size", 0);
                        } else {
                            try {
                                fileObj.put("size", file.getLength());
                            } catch (Exception e) {
                                fileObj.put("size", 0);
                            }
                        }

                        // Example: listing "Music" gives "Music/a.mp3", listing the root gives
                        // "a.mp3", and listing "/Music" keeps the slash as "/Music/a.mp3".
                        String filePath = buildFilePath(path, file.getName());
                        fileObj.put("path", filePath);

                        // Time stamps come from libaums; zero stands in when a file system cannot
                        // supply them.
                        try {
                            fileObj.put("createdAt", file.createdAt());
                        } catch (Exception e) {
                            fileObj.put("createdAt", 0);
                        }

                        try {
                            fileObj.put("lastModified", file.lastModified());
                        } catch (Exception e) {
                            fileObj.put("lastModified", 0);
                        }

                        // fileCount counts only direct children, each folder listed once more for
                        // it.
                        if (isDir) {
                            try {
                                UsbFile[] children = file.listFiles();
                                fileObj.put("fileCount", children != null ? children.length : 0);
                            } catch (Exception e) {
                                fileObj.put("fileCount", 0);
                            }
                        }

                        fileArray.add(fileObj);
                    }
                }

                // Closed before answering; close errors are swallowed so the listing still goes
                // out.
                safeCloseDevice(usbMassStorageDevice);

                JSONObject successResult = new JSONObject();
                successResult.put("code", 200);
                successResult.put("message", "获取文件列表成功");
                successResult.put("data", fileArray);
                successResult.put("currentPath", path == null || path.isEmpty() ? "/" : path);

                // The attached flag is checked again after the work, so a drive pulled during the
                // listing yields the unstable error even though the listing finished.
                if (!isAttached) {
                    JSONObject disconnectError = new JSONObject();
                    disconnectError.put("code", 207);
                    disconnectError.put("message", "U盘连接不稳定");
                    if (callback != null) {
                        mainHandler.post(() -> callback.invoke(disconnectError.toString()));
                    }
                } else {
                    if (callback != null) {
                        mainHandler.post(() -> callback.invoke(successResult.toString()));
                    }
                }

            } catch (Exception e) {
                safeCloseDevice(usbMassStorageDevice);

                JSONObject errorResult = new JSONObject();
                errorResult.put("code", 207);
                errorResult.put("message", "读取文件列表失败: " + e.getMessage());

                if (!isAttached) {
                    JSONObject disconnectError = new JSONObject();
                    disconnectError.put("code", 207);
                    disconnectError.put("message", "U盘连接不稳定");
                    if (callback != null) {
                        mainHandler.post(() -> callback.invoke(disconnectError.toString()));
                    }
                } else {
                    if (callback != null) {
                        mainHandler.post(() -> callback.invoke(errorResult.toString()));
                    }
                }
            }
        });
    }

    /**
     * Joins a listing path and a child name with "/"; an empty, null or "/" path yields the bare
     * name so root entries carry no leading slash.
     */
    private String buildFilePath(String currentPath, String fileName) {
        if (currentPath == null || currentPath.isEmpty() || currentPath.equals("/")) {
            return fileName;
        } else {
            return currentPath + "/" + fileName;
        }
    }

    /**
     * Creates one folder under path on the first drive. The scan and permission check run on the
     * calling UI thread, then a new thread opens the drive, and its answers are invoked on that
     * thread.
     */
    @UniJSMethod(uiThread = true)
    public void createUsbFolder(String path, String folderName, UniJSCallback callback) {
        if(mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "上下文无效");
            if (callback != null)
                callback.invoke(result.toString());
            return;
        }

        // Trimming is used only for the emptiness check; the folder is created with the name
        // exactly as given.
        if(folderName == null || folderName.trim().isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "文件夹名称不能为空");
            // An empty name is reported as the unstable-connection error instead when no drive is
            // attached.
            if(!isAttached) {
                JSONObject disconnectError = new JSONObject();
                disconnectError.put("code", 207);
                disconnectError.put("message", "U盘连接不稳定");
                if(callback != null)
                    callback.invoke(disconnectError.toString());
                return;
            } else {
                if(callback != null)
                    callback.invoke(result.toString());
                return;
            }
        }

        UsbMassStorageDevice[] usbMassStorageDevices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        if(usbMassStorageDevices == null || usbMassStorageDevices.length == 0) {
            JSONObject result = new JSONObject();
            result.put("code", 206);
            result.put("message", "没有检测到U盘");
            if (callback != null)
                callback.invoke(result.toString());
            return;
        }

        UsbMassStorageDevice usbMassStorageDevice = usbMassStorageDevices[0];
        UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(usbMassStorageDevice.getUsbDevice());
        if(!hasPermission) {
            JSONObject result = new JSONObject();
            result.put("code", 203);
            result.put("message", "没有U盘访问权限");
            if (callback != null)
                callback.invoke(result.toString());
            return;
        }

        new Thread(() -> {
            try {
                usbMassStorageDevice.init();

                if (usbMassStorageDevice.getPartitions() == null || usbMassStorageDevice.getPartitions().isEmpty()) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘没有可用分区");

                    if (!isAttached) {
                        JSONObject disconnectError = new JSONObject();
                        disconnectError.put("code", 207);
                        disconnectError.put("message", "U盘连接不稳定");
                        if (callback != null) callback.invoke(disconnectError.toString());
                        return;
                    }

                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem fs = partition.getFileSystem();
                UsbFile currentDir = fs.getRootDirectory();

                // Same slash-separated walk as doGetUsbFileList: each non-empty part must be a
                // child folder, matched case-sensitively.
                if (path != null && !path.isEmpty() && !path.equals("/")) {
                    String[] pathParts = path.split("/");
                    for (String part : pathParts) {
                        if (!part.isEmpty()) {
                            boolean found = false;
                            UsbFile[] files = currentDir.listFiles();
                            for (UsbFile file : files) {
                                if (file.getName().equals(part) && file.isDirectory()) {
                                    currentDir = file;
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                usbMassStorageDevice.close();
                                JSONObject errorResult = new JSONObject();
                                errorResult.put("code", 207);
                                errorResult.put("message", "目录不存在: " + path);

                                if (callback != null) callback.invoke(errorResult.toString());
                                return;
                            }
                        }
                    }
                }

                // Only folders with the same name count as a clash; a file of the same name does
                // not block the request, and the outcome is then up to createDirectory.
                UsbFile[] existingFiles = currentDir.listFiles();
                boolean folderExists = false;
                if (existingFiles != null) {
                    for (UsbFile file : existingFiles) {
                        if (file.getName().equals(folderName) && file.isDirectory()) {
                            folderExists = true;
                            break;
                        }
                    }
                }

                if (folderExists) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "同名文件夹已存在");

                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                currentDir.createDirectory(folderName);

                usbMassStorageDevice.close();

                JSONObject successResult = new JSONObject();
                successResult.put("code", 200);
                successResult.put("message", "文件夹创建成功");
                if (callback != null) callback.invoke(successResult.toString());

            } catch (Exception e) {
                // Close errors in the failure path are ignored so the original error reaches the
                // page.
                try {
                    usbMassStorageDevice.close();
                } catch (Exception ex) {
                }

                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "创建文件夹失败: " + e.getMessage());

                if (!isAttached) {
                    JSONObject disconnectError = new JSONObject();
                    disconnectError.put("code", 207);
                    disconnectError.put("message", "U盘连接不稳定");
                    if (callback != null) callback.invoke(disconnectError.toString());
                } else {
                    if (callback != null) callback.invoke(result.toString());
                }
            }
        }).start();
    }

    /**
     * Opens the delete screen after permission: sets isDelete and asks for permission on every
     * detected drive; mUsbReceiver then calls startDeletePage. isDelete stays set until a copy
     * request, stopOperator or a reset clears it.
     */
    @UniJSMethod(uiThread = true)
    public void deleteUsbFile() {
        isDelete = true;
        showUsbPermission();
    }

    /**
     * Deletes one file or folder named by a root-relative path on the first drive. Checks run on
     * the UI thread; the deletion runs on a new thread that invokes the callback itself.
     */
    @UniJSMethod(uiThread = true)
    public void deleteUsbFileAtPath(String path, UniJSCallback callback) {
        if(mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "上下文无效");
            if (callback != null)
                callback.invoke(result.toString());
            return;
        }
        UsbMassStorageDevice[] usbMassStorageDevices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        if (usbMassStorageDevices == null || usbMassStorageDevices.length == 0) {
            JSONObject result = new JSONObject();
            result.put("code", 206);
            result.put("message", "没有检测到U盘");
            if (callback != null)
                callback.invoke(result.toString());
            return;
        }

        UsbMassStorageDevice usbMassStorageDevice = usbMassStorageDevices[0];
        UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(usbMassStorageDevice.getUsbDevice());
        if(!hasPermission){
            JSONObject result = new JSONObject();
            result.put("code", 203);
            result.put("message", "没有U盘访问权限");

            if (callback != null)
                callback.invoke(result.toString());
            return;
        }

        new Thread(() -> {
            try {
                usbMassStorageDevice.init();

                if (usbMassStorageDevice.getPartitions() == null || usbMassStorageDevice.getPartitions().isEmpty()) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘没有可用分区");

                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                UsbFile root = currentFs.getRootDirectory();

                // findFileByPath resolves an empty or "/" path to the root directory itself, which
                // is then what gets passed to delete.
                UsbFile targetFile = findFileByPath(root, path);

                if (targetFile == null) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "找不到指定的文件或文件夹: " + path);

                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                // The deletion result is not inspected; success is reported whenever delete
                // returns without throwing.
                targetFile.delete();

                usbMassStorageDevice.close();

                JSONObject successResult = new JSONObject();
                successResult.put("code", 200);
                successResult.put("message", "删除成功");
                if (callback != null) callback.invoke(successResult.toString());

            } catch (Exception e) {
                try {
                    usbMassStorageDevice.close();
                } catch (Exception ex) {
                }

                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "删除失败: " + e.getMessage());

                if (callback != null)
                    callback.invoke(result.toString());
            }
        }).start();
    }

    /**
     * Moves one file or folder into an existing folder on the same drive. Folders are copied
     * recursively and then deleted; files use moveFileTo. A same-named entry in the target stops
     * the move before anything changes.
     */
    @UniJSMethod(uiThread = true)
    public void moveUsbFile(String sourcePath, String target, UniJSCallback callback) {
        if(mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "上下文无效");
            if (callback != null)
                callback.invoke(result.toString());
            return;
        }
        UsbMassStorageDevice[] usbMassStorageDevices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        if (usbMassStorageDevices == null || usbMassStorageDevices.length == 0) {
            JSONObject result = new JSONObject();
            result.put("code", 206);
            result.put("message", "没有检测到U盘");

            if (callback != null) callback.invoke(result.toString());
            return;
        }
        UsbMassStorageDevice usbMassStorageDevice = usbMassStorageDevices[0];
        UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(usbMassStorageDevice.getUsbDevice());
        if(!hasPermission){
            JSONObject result = new JSONObject();
            result.put("code", 203);
            result.put("message", "没有U盘访问权限");

            if (callback != null) callback.invoke(result.toString());
            return;
        }

        new Thread(() -> {
            try {
                usbMassStorageDevice.init();
                if (usbMassStorageDevice.getPartitions() == null || usbMassStorageDevice.getPartitions().isEmpty()) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘没有可用分区");
                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                UsbFile root = currentFs.getRootDirectory();

                UsbFile sourceFile = findFileByPath(root, sourcePath);
                if (sourceFile == null) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "找不到源文件或文件夹: " + sourcePath);
                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                // The target must resolve to a folder; an empty or "/" target means the root.
                UsbFile targetDir = findFileByPath(root, target);
                if (targetDir == null || !targetDir.isDirectory()) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "目标目录不存在: " + target);
                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                boolean targetExists = false;
                UsbFile[] targetFiles = targetDir.listFiles();
                if (targetFiles != null) {
                    for (UsbFile file : targetFiles) {
                        // The clash check compares names only, case-sensitively, against files and
                        // folders alike.
                        if (file.getName().equals(sourceFile.getName())) {
                            targetExists = true;
                            break;
                        }
                    }
                }

                if (targetExists) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "目标目录已存在同名文件或文件夹");
                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                if (sourceFile.isDirectory()) {
                    // The source folder is deleted only after the whole copy returned, so a
                    // failure during the copy leaves the source in place next to a partial copy.
                    copyDirectoryTo(sourceFile, targetDir);
                    sourceFile.delete();
                } else {
                    moveFileTo(sourceFile, targetDir);
                }

                usbMassStorageDevice.close();

                JSONObject successResult = new JSONObject();
                successResult.put("code", 200);
                successResult.put("message", "移动成功");
                if (callback != null) callback.invoke(successResult.toString());

            } catch (Exception e) {
                try {
                    usbMassStorageDevice.close();
                } catch (Exception ex) {

                }

                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "移动失败: " + e.getMessage());
                if (callback != null) callback.invoke(result.toString());
            }
        }).start();
    }

    /**
     * Creates a same-named file in targetDir and streams the source into it in 8 KiB blocks. The
     * finally block closes both streams even when a write fails.
     */
    private void copyFileTo(UsbFile source, UsbFile targetDir) throws Exception {
        String fileName = source.getName();
        UsbFile targetFile = targetDir.createFile(fileName);

        InputStream inputStream = new UsbFileInputStream(source);
        OutputStream outputStream = new UsbFileOutputStream(targetFile);

        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    /**
     * Tries the file system's own move first; only UnsupportedOperationException falls back to
     * copy and delete, so other errors propagate to the caller.
     */
    private void moveFileTo(UsbFile source, UsbFile targetDir) throws Exception {
        try {
            source.moveTo(targetDir);
        } catch (UnsupportedOperationException e) {
            copyFileTo(source, targetDir);
            // The source is deleted only after copyFileTo returned, so a failed copy never loses
            // the original.
            source.delete();
        }
    }

    /**
     * Recreates source under targetDir with the same name and copies its contents depth-first.
     */
    private void copyDirectoryTo(UsbFile source, UsbFile targetDir) throws Exception {
        String dirName = source.getName();
        // A folder copied into itself or into one of its own subfolders would copy its own copies
        // without end.
        for (UsbFile dir = targetDir; dir != null; dir = dir.getParent()) {
            if (dir.equals(source)) {
                throw new IOException("不能移动到自身或其子文件夹");
            }
        }
        // The new folder is created before its contents, so an error midway leaves a partial tree
        // behind.
        UsbFile targetDirectory = targetDir.createDirectory(dirName);

        UsbFile[] files = source.listFiles();
        if (files != null) {
            for (UsbFile file : files) {
                if (file.isDirectory()) {
                    copyDirectoryTo(file, targetDirectory);
                } else {
                    copyFileTo(file, targetDirectory);
                }
            }
        }
    }

    /**
     * Deletes every path in a JSON array and reports counts and the paths that failed. Each path
     * is tried on its own, so one failure does not stop the rest, and the answer is code 200 even
     * when all of them failed.
     */
    @UniJSMethod(uiThread = true)
    public void batchDeleteUsbFiles(String pathsJson, UniJSCallback callback) {
        if(mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "上下文无效");
            if (callback != null)
                callback.invoke(result.toString());
            return;
        }
        UsbMassStorageDevice[] usbMassStorageDevices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        if(usbMassStorageDevices == null || usbMassStorageDevices.length == 0) {
            JSONObject result = new JSONObject();
            result.put("code", 206);
            result.put("message", "没有检测到U盘");
            if (callback != null) callback.invoke(result.toString());
            return;
        }
        UsbMassStorageDevice usbMassStorageDevice = usbMassStorageDevices[0];
        UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(usbMassStorageDevice.getUsbDevice());
        if(!hasPermission) {
            JSONObject result = new JSONObject();
            result.put("code", 203);
            result.put("message", "没有U盘访问权限");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        // The array is parsed before the thread starts, so a malformed argument is reported at
        // once without opening the drive. Each element is turned into a string with toString.
        List<String> paths = new ArrayList<>();
        try {
            JSONArray pathsArray = JSON.parseArray(pathsJson);
            for (Object pathObj : pathsArray) {
                paths.add(pathObj.toString());
            }
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "路径参数格式错误: " + e.getMessage());
            if (callback != null) callback.invoke(result.toString());
            return;
        }
        new Thread(() -> {
            try {
                usbMassStorageDevice.init();
                if (usbMassStorageDevice.getPartitions() == null || usbMassStorageDevice.getPartitions().isEmpty()) {
                    usbMassStorageDevice.close();
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code", 207);
                    errorResult.put("message", "U盘没有可用分区");
                    if (callback != null) callback.invoke(errorResult.toString());
                    return;
                }

                Partition partition = usbMassStorageDevice.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                UsbFile root = currentFs.getRootDirectory();

                int successCount = 0;
                int failCount = 0;
                List<String> failedPaths = new ArrayList<>();
                // Example: ["a.mp3", "Music/x"] where only a.mp3 exists gives successCount 1,
                // failureCount 1, total 2 and failedFiles ["Music/x"].
                for (String path : paths) {
                    try {
                        UsbFile targetFile = findFileByPath(root, path);
                        if (targetFile != null) {
                            // As in deleteUsbFileAtPath, an empty or "/" entry resolves to the
                            // root directory and is passed to delete.
                            targetFile.delete();
                            successCount++;
                        } else {
                            failedPaths.add(path);
                            failCount++;
                        }
                    } catch (Exception e) {
                        failedPaths.add(path);
                        failCount++;
                    }
                }

                usbMassStorageDevice.close();

                JSONObject data = new JSONObject();
                data.put("successCount", successCount);
                data.put("failureCount", failCount);
                data.put("total", paths.size());
                data.put("failedFiles", failedPaths);

                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "批量删除成功");
                result.put("data", data);
                if (callback != null) callback.invoke(result.toString());
            }catch (Exception e) {
                try {
                    usbMassStorageDevice.close();
                } catch (Exception ex) {

                }

                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "批量删除失败: " + e.getMessage());
                if (callback != null) callback.invoke(result.toString());
            }
        }).start();
    }

    /**
     * Renames one file or folder in place after checking that no other entry in the same folder
     * already has the new name.
     */
    @UniJSMethod(uiThread = true)
    public void renameUsbFile(String path, String newName, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "上下文无效");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        // Trimming is used only for the emptiness check; setName receives newName unchanged.
        if (newName == null || newName.trim().isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "新名称不能为空");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        if (devices == null || devices.length == 0) {
            JSONObject result = new JSONObject();
            result.put("code", 206);
            result.put("message", "没有检测到U盘");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        UsbMassStorageDevice device = devices[0];
        UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);

        boolean hasPermission = usbManager.hasPermission(device.getUsbDevice());
        if (!hasPermission) {
            JSONObject result = new JSONObject();
            result.put("code", 203);
            result.put("message", "没有U盘访问权限");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        new Thread(() -> {
            try {
                device.init();

                if (device.getPartitions() == null || device.getPartitions().isEmpty()) {
                    device.close();
                    JSONObject result = new JSONObject();
                    result.put("code", 207);
                    result.put("message", "U盘没有可用分区");
                    if (callback != null) callback.invoke(result.toString());
                    return;
                }

                Partition partition = device.getPartitions().get(0);
                FileSystem fs = partition.getFileSystem();
                UsbFile root = fs.getRootDirectory();

                UsbFile targetFile = findFileByPath(root, path);
                if (targetFile == null) {
                    device.close();
                    JSONObject result = new JSONObject();
                    result.put("code", 207);
                    result.put("message", "找不到指定的文件或文件夹: " + path);
                    if (callback != null) callback.invoke(result.toString());
                    return;
                }

                // The root has no parent, so renaming it skips the clash check.
                UsbFile parent = targetFile.getParent();
                if (parent != null) {
                    UsbFile[] files = parent.listFiles();
                    if (files != null) {
                        for (UsbFile file : files) {
                            // The target is excluded so that renaming an entry to its own current
                            // name is not reported as a clash.
                            if (file.getName().equals(newName) && !file.equals(targetFile)) {
                                device.close();
                                JSONObject result = new JSONObject();
                                result.put("code", 207);
                                result.put("message", "同名文件或文件夹已存在");
                                if (callback != null) callback.invoke(result.toString());
                                return;
                            }
                        }
                    }
                }

                targetFile.setName(newName);

                device.close();

                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "重命名成功");
                if (callback != null) callback.invoke(result.toString());

            } catch (Exception e) {
                try {
                    device.close();
                } catch (Exception ex) {}

                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "重命名失败: " + e.getMessage());
                if (callback != null) callback.invoke(result.toString());
            }
        }).start();
    }

    /**
     * Applies a JSON array of moves, each an object with sourcePath and destinationPath, with the
     * same checks as moveUsbFile. Moves run in order and are not undone, so moves that succeeded
     * stay done when later ones fail.
     */
    @UniJSMethod(uiThread = true)
    public void batchMoveUsbFiles(String movesJson, UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "上下文无效");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());
        if (devices == null || devices.length == 0) {
            JSONObject result = new JSONObject();
            result.put("code", 206);
            result.put("message", "没有检测到U盘");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        UsbMassStorageDevice device = devices[0];
        UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);

        boolean hasPermission = usbManager.hasPermission(device.getUsbDevice());
        if (!hasPermission) {
            JSONObject result = new JSONObject();
            result.put("code", 203);
            result.put("message", "没有U盘访问权限");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        List<JSONObject> moves = new ArrayList<>();
        try {
            JSONArray movesArray = JSON.parseArray(movesJson);
            for (Object move : movesArray) {
                // An element that is not a JSON object throws here and is reported as a format
                // error before the drive is opened.
                moves.add((JSONObject) move);
            }
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "移动操作参数格式错误: " + e.getMessage());
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        new Thread(() -> {
            try {
                device.init();

                if (device.getPartitions() == null || device.getPartitions().isEmpty()) {
                    device.close();
                    JSONObject result = new JSONObject();
                    result.put("code", 207);
                    result.put("message", "U盘没有可用分区");
                    if (callback != null) callback.invoke(result.toString());
                    return;
                }

                Partition partition = device.getPartitions().get(0);
                FileSystem fs = partition.getFileSystem();
                UsbFile root = fs.getRootDirectory();

                int successCount = 0;
                int failCount = 0;
                List<String> failedMoves = new ArrayList<>();

                for (JSONObject move : moves) {
                    // A missing key yields null, which findFileByPath treats like the root
                    // directory.
                    String sourcePath = move.getString("sourcePath");
                    String destinationPath = move.getString("destinationPath");

                    try {
                        UsbFile sourceFile = findFileByPath(root, sourcePath);
                        if (sourceFile == null) {
                            failedMoves.add("找不到源文件: " + sourcePath);
                            failCount++;
                            continue;
                        }

                        UsbFile targetDir = findFileByPath(root, destinationPath);
                        if (targetDir == null || !targetDir.isDirectory()) {
                            failedMoves.add("目标目录不存在: " + destinationPath);
                            failCount++;
                            continue;
                        }

                        boolean targetExists = false;
                        UsbFile[] targetFiles = targetDir.listFiles();
                        if (targetFiles != null) {
                            for (UsbFile file : targetFiles) {
                                if (file.getName().equals(sourceFile.getName())) {
                                    targetExists = true;
                                    break;
                                }
                            }
                        }

                        if (targetExists) {
                            failedMoves.add("目标目录已存在同名文件: " + sourceFile.getName());
                            failCount++;
                            continue;
                        }

                        if (sourceFile.isDirectory()) {
                            copyDirectoryTo(sourceFile, targetDir);
                            sourceFile.delete();
                        } else {
                            moveFileTo(sourceFile, targetDir);
                        }

                        successCount++;

                    } catch (Exception e) {
                        // The failure text names both paths, so the page can show which move
                        // failed and why.
                        failedMoves.add("移动失败 " + sourcePath + " -> " + destinationPath + ": " + e.getMessage());
                        failCount++;
                    }
                }

                device.close();

                JSONObject data = new JSONObject();
                data.put("successCount", successCount);
                data.put("failureCount", failCount);
                data.put("total", moves.size());
                data.put("failedMoves", failedMoves);

                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "批量移动完成");
                result.put("data", data);
                if (callback != null) callback.invoke(result.toString());

            } catch (Exception e) {
                try {
                    device.close();
                } catch (Exception ex) {}

                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "批量移动失败: " + e.getMessage());
                if (callback != null) callback.invoke(result.toString());
            }
        }).start();
    }

    /**
     * Resolves a root-relative slash path to a file or folder, or returns null. The last segment
     * may be either; every earlier one must be a folder. Names match case-sensitively and the
     * first matching entry wins.
     */
    private UsbFile findFileByPath(UsbFile root, String path) {
        if (path == null || path.isEmpty() || path.equals("/")) {
            return root;
        }

        // A leading slash is added when missing so the first split part is always empty and the
        // walk can start at index 1. Example: "Music/a.mp3" becomes "/Music/a.mp3" and splits into
        // "", "Music", "a.mp3".
        String[] parts = path.startsWith("/") ? path.split("/") : ("/" + path).split("/");
        UsbFile current = root;

        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            // Empty parts from doubled slashes are skipped; trailing slashes produce no parts at
            // all, so "Music/" resolves to the Music folder.
            if (part.isEmpty()) continue;

            try {
                boolean found = false;
                UsbFile[] files = current.listFiles();
                if (files != null) {
                    for (UsbFile file : files) {
                        if (file.getName().equals(part)) {
                            if (i == parts.length - 1) {
                                return file;
                            }
                            // intermediate segments must be directories
                            if (file.isDirectory()) {
                                current = file;
                                found = true;
                                break;
                            }
                            // A non-folder name in the middle of the path ends the search at once
                            // rather than checking later entries of the same name.
                            return null;
                        }
                    }
                }
                if (!found) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        // Reached only when the path held no non-empty segment, such as "//", which splits into no
        // parts.
        return null;
    }

    /**
     * Ejects every detected drive: asks the system to unmount removable volumes, closes each
     * libaums device, then resets all state. Runs on the UI thread.
     */
    @UniJSMethod(uiThread = true)
    public void ejectUsb(UniJSCallback callback) {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "上下文无效");
            if (callback != null) callback.invoke(result.toString());
            return;
        }

        try {
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());

            if (devices == null || devices.length == 0) {
                JSONObject result = new JSONObject();
                result.put("code", 206);
                result.put("message", "没有检测到U盘");
                if (callback != null) callback.invoke(result.toString());
                return;
            }

            // The unmount outcome does not change the reply; the two success branches below are
            // identical, so only the close results decide it.
            boolean systemUnmountSuccess = unmountUsbFromSystem();

            boolean libaumsClosed = true;
            StringBuilder errorMessages = new StringBuilder();

            // All devices are closed, not only the first, and each failure adds its message to the
            // combined error text.
            for (UsbMassStorageDevice device : devices) {
                try {
                    device.close();
                } catch (Exception e) {
                    errorMessages.append(e.getMessage()).append("; ");
                    libaumsClosed = false;
                }
            }

            // The reset clears isAttached, so attach-gated callbacks stay quiet until the next
            // attach broadcast.
            resetAllStates();

            if (systemUnmountSuccess && libaumsClosed) {
                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "U盘已安全弹出");
                if (callback != null) callback.invoke(result.toString());
            } else if (libaumsClosed) {
                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("message", "U盘已安全弹出");
                if (callback != null) callback.invoke(result.toString());
            } else {
                JSONObject result = new JSONObject();
                result.put("code", 207);
                result.put("message", "弹出U盘时部分失败: " + errorMessages.toString());
                if (callback != null) callback.invoke(result.toString());
            }

        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("code", 207);
            result.put("message", "弹出U盘失败: " + e.getMessage());
            if (callback != null) callback.invoke(result.toString());
        }
    }

    /**
     * Chooses the legacy path below API 24 and the volume path otherwise; any failure counts as
     * not unmounted.
     */
    private boolean unmountUsbFromSystem() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return unmountUsbLegacy();
            } else {
                return unmountUsbWithStorageVolume();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls StorageManager methods that are not public API through reflection, so on systems that
     * lack them or block access the lookup throws and the result is false.
     */
    private boolean unmountUsbWithStorageVolume() {
        try {
            StorageManager storageManager = (StorageManager) mUniSDKInstance.getContext()
                    .getSystemService(Context.STORAGE_SERVICE);

            if (storageManager == null) {
                return false;
            }

            List<?> volumes = (List<?>) StorageManager.class
                    .getMethod("getVolumes")
                    .invoke(storageManager);

            if (volumes == null || volumes.isEmpty()) {
                return false;
            }

            boolean hasUnmounted = false;

            for (Object volume : volumes) {
                try {
                    boolean isRemovable = (Boolean) volume.getClass()
                            .getMethod("isRemovable")
                            .invoke(volume);

                    int volumeType = (int) volume.getClass()
                            .getMethod("getType")
                            .invoke(volume);

                    // Only removable volumes whose reported type is 0 are unmounted; errors on one
                    // volume are ignored and the loop goes on.
                    if (isRemovable && volumeType == 0) {
                        boolean unmounted = (Boolean) volume.getClass()
                                .getMethod("unmount", boolean.class)
                                .invoke(volume, false);

                        if (unmounted) {
                            hasUnmounted = true;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // True if at least one volume reported a successful unmount.
            return hasUnmounted;

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Legacy counterpart that unmounts every removable mount point through reflection. The result
     * of the unmount call is not read, so true means only that a call returned without throwing.
     */
    private boolean unmountUsbLegacy() {
        try {
            StorageManager storageManager = (StorageManager) mUniSDKInstance.getContext()
                    .getSystemService(Context.STORAGE_SERVICE);

            if (storageManager == null) {
                return false;
            }

            String[] mountPoints = (String[]) StorageManager.class
                    .getMethod("getVolumePaths")
                    .invoke(storageManager);

            if (mountPoints == null || mountPoints.length == 0) {
                return false;
            }

            boolean hasUnmounted = false;

            for (String mountPoint : mountPoints) {
                try {
                    boolean isRemovable = (Boolean) StorageManager.class
                            .getMethod("isRemovable", String.class)
                            .invoke(storageManager, mountPoint);

                    if (isRemovable) {
                        StorageManager.class
                                .getMethod("unmountVolume", String.class, boolean.class, boolean.class)
                                .invoke(storageManager, mountPoint, true, false);

                        hasUnmounted = true;
                    }
                } catch (Exception e) {
                }
            }

            return hasUnmounted;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Ends the current operation: clears the mode flags, the request, the waiting status query and
     * the device cache, closes the granted device on the pool, and sends code 205. The waiting
     * file-system query and its callback are left as they are.
     */
    @UniJSMethod(uiThread = true)
    public void stopOperator() {
        isCut = false;
        isDelete = false;
        isGettingUsbStatus = false;
        getUsbStatusCallback = null;
        transferBean = null;

        clearDeviceCache();

        if (usbDevice != null) {
            executorService.execute(() -> {
                try {
                    // getUsbMass runs after the cache was cleared above, so it scans again to find
                    // the granted device.
                    UsbMassStorageDevice usbMassStorageDevice = getUsbMass(usbDevice);
                    if (usbMassStorageDevice != null) {
                        usbMassStorageDevice.close();
                    }
                } catch (Exception e) {
                } finally {
                    usbDevice = null;
                }
            });
        }

        USBCallBean bean = new USBCallBean();
        bean.code = 205;
        bean.message = "操作结束";
        if(callback != null)
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
    }

    /**
     * Resets everything stopOperator does plus isAttached and the copy state, including the static
     * copy record. Used by init, ejectUsb and destroy.
     */
    private void resetAllStates() {
        isAttached = false;
        isCut = false;
        isDelete = false;
        isGettingUsbStatus = false;
        getUsbStatusCallback = null;
        transferBean = null;
        clearDeviceCache();

        resetCopyState();

        if (usbDevice != null) {
            executorService.execute(() -> {
                try {
                    UsbMassStorageDevice usbMassStorageDevice = getUsbMass(usbDevice);
                    if (usbMassStorageDevice != null) {
                        usbMassStorageDevice.close();
                    }
                } catch (Exception e) {
                } finally {
                    usbDevice = null;
                }
            });
        }
    }

    /**
     * Tears down what init set up: stops a running copy, unbinds, unregisters the receiver, resets
     * state, clears the static flags and shuts the executor down. The closing 205 event is still
     * sent through the stored callback.
     */
    @UniJSMethod(uiThread = true)
    public void destroy() {
        if (isServiceBound && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            try {
                if (copyService != null && copyService.isCopying()) {
                    copyService.stopCopyTask();
                }
                mUniSDKInstance.getContext().unbindService(serviceConnection);
                isServiceBound = false;
                copyService = null;
            } catch (Exception e) {
                Log.e("Copy2USB", "解除服务绑定失败: " + e.getMessage());
            }
        }
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // unregisterReceiver throws when the receiver was never registered, for example when
            // init ran without an Activity context; that case is ignored.
            try {
                mUniSDKInstance.getContext().unregisterReceiver(mUsbReceiver);
            } catch (Exception ignored) {
            }
        }
        resetAllStates();
        isInitialized = false;
        staticInstance = null;
        // shutdown lets already queued tasks, such as the device close submitted by
        // resetAllStates, finish, but rejects new ones.
        if(executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        USBCallBean bean = new USBCallBean();
        bean.code = 205;
        bean.message = "插件已销毁";
        if(callback != null)
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
    }

    /**
     * Asks for permission on every detected drive with one shared PendingIntent, so each answer
     * arrives as its own broadcast to mUsbReceiver. A missing drive is reported as code 206 on the
     * event callback.
     */
    public void showUsbPermission(){
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }
        Context context = mUniSDKInstance.getContext();
        executorService.execute(() -> {
            UsbMassStorageDevice[] usbMassStorageDevices = getDevicesWithCache(context);
            if(usbMassStorageDevices == null || usbMassStorageDevices.length == 0){
                USBCallBean bean = new USBCallBean();
                bean.code = 206;
                bean.message = "没有检测到U盘";

                if(callback != null)
                    mainHandler.post(() -> callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString()));
                return;
            }
            mainHandler.post(() -> {
                if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                    return;
                }
                UsbManager usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
                PendingIntent pi = createUsbPermissionIntent(mUniSDKInstance.getContext());
                for(UsbMassStorageDevice device : usbMassStorageDevices){
                    usbManager.requestPermission(device.getUsbDevice(), pi);
                }
            });
        });
    }

    /**
     * Finds the libaums wrapper for a given UsbDevice by equality. It prefers the cached scan,
     * even an expired one, and scans only when no cache exists.
     */
    private UsbMassStorageDevice getUsbMass(UsbDevice device){
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return null;
        }
        UsbMassStorageDevice[] devices = cachedDevices != null ? cachedDevices :
                UsbMassStorageDevice.getMassStorageDevices(mUniSDKInstance.getContext());

        if(devices == null) {
            return null;
        }

        for(UsbMassStorageDevice massStorageDevice : devices){
            if(device.equals(massStorageDevice.getUsbDevice())){
                return massStorageDevice;
            }
        }
        return null;
    }

    /**
     * Sent only when no status or file-system query was waiting for the denied permission.
     */
    private void refusePermission(){
        USBCallBean bean = new USBCallBean();
        bean.code = 203;
        bean.message = "U盘访问权限被拒绝";
        if(callback != null)
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
    }

    /**
     * Only a change from detached to attached emits 201; repeated attach broadcasts are ignored.
     * The cache is cleared so the next lookup sees the new drive.
     */
    private void deviceAttached(){
        if(!isAttached) {
            isAttached = true;
            clearDeviceCache();

            USBCallBean bean = new USBCallBean();
            bean.code = 201;
            bean.message = "U盘已插入";
            if (callback != null) {
                callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
            }
        }
    }

    /**
     * Only a change from attached to detached acts: the copy is stopped, the service unbound, copy
     * state reset, open screens told to close, and 202 sent.
     */
    private void deviceDetached(){
        if(isAttached) {
            isAttached = false;
            clearDeviceCache();

            // The copy is stopped before unbinding so the service does not keep writing to a drive
            // that is gone.
            if (isServiceBound) {
                try {
                    if (copyService != null && copyService.isCopying()) {
                        copyService.stopCopyTask();
                    }
                    if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                        mUniSDKInstance.getContext().unbindService(serviceConnection);
                    }
                    isServiceBound = false;
                    copyService = null;
                } catch (Exception e) {
                    Log.e("Copy2USB", "解除服务绑定失败: " + e.getMessage());
                }
            }

            resetCopyState();

            // A plain string event on the default EventBus; any subscriber listening for
            // "finishPage" can close itself.
            EventBus.getDefault().post("finishPage");

            USBCallBean bean = new USBCallBean();
            bean.code = 202;
            bean.message = "U盘已拔出";
            if (callback != null) {
                callback.invokeAndKeepAlive(JSONObject.toJSON(bean).toString());
            }
        }
    }

    /**
     * Clears instance and static copy state together; clearing copyProgressCallback here stops any
     * further copy messages to the page.
     */
    private void resetCopyState() {
        copyProgressCallback = null;
        copyStartTime = 0;
        lastCopyStatus = "idle";
        lastCopyCompleteTime = 0;
        lastTransferBean = null;
        lastErrorMessage = "";
        lastCompletedFiles = 0;
        transferBean = null;
        isCut = false;
        isDelete = false;
    }

    /**
     * Opens the selection screen for the granted device with the stored request and cut flag.
     * Without a request it shows a toast and opens nothing.
     */
    private void selectFileDir(UsbDevice usbDevice){
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }

        USBCallBean bean = new USBCallBean();
        bean.code = 204;
        bean.message = "U盘访问权限已通过";
        if(callback != null && isAttached)
            callback.invokeAndKeepAlive(JSONObject.toJSON(bean));

        if(transferBean == null){
            if (mUniSDKInstance.getContext() != null) {
                Toast.makeText(mUniSDKInstance.getContext(), "没有本地地址传过来", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The screen receives the device, the request, the cut flag and the "static_callback"
        // marker string under the key copy2USB.
        Intent intent = new Intent(mUniSDKInstance.getContext(), SelectFileActivity.class);
        intent.putExtra("device", usbDevice);
        intent.putExtra("transferBean", transferBean);
        intent.putExtra("copy2USB", "static_callback");
        intent.putExtra("isCut", isCut);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Deletes a local file, or a folder with everything under it, depth-first: children go first
     * because File.delete fails on a folder that is not empty. A missing path returns at once.
     */
    public void deleteFiles(String filePath){
        File file = new File(filePath);
        if(!file.exists())
            return;

        if(file.isFile()){
            file.delete();
            return;
        }

        File[] files = file.listFiles();
        for(File f : files){
            deleteFiles(f.getAbsolutePath());
        }

        file.delete();
    }

    /**
     * Opens the delete screen for the granted device with the same "static_callback" marker as the
     * selection screen.
     */
    private void startDeletePage(UsbDevice usbDevice){
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return;
        }

        Intent intent = new Intent(mUniSDKInstance.getContext(), DeleteFileActivity.class);
        intent.putExtra("device", usbDevice);
        intent.putExtra("copy2USB", "static_callback");
        mUniSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Names the file system first from the libaums implementation class name and only then from
     * the type code. The order of checks matters: "exfat" contains "fat", so testing for fat first
     * would report exFAT drives as FAT32.
     */
    private String detectFileSystemType(FileSystem fileSystem, Partition partition) {
        if (fileSystem == null) {
            return "Unknown";
        }

        String className = fileSystem.getClass().getName().toLowerCase();

        if (className.contains("exfat")) {
            return "exFAT";
        }

        if (className.contains("ntfs")) {
            return "NTFS";
        }

        // Any class name containing "fat" that is not exFAT is reported as FAT32, so FAT16 shows
        // up as FAT32 too.
        if (className.contains("fat32") || className.contains("fat16") || className.contains("fat")) {
            return "FAT32";
        }

        // Reached only when the class name matched none of the checks; listed type codes map to
        // the names shown, and any other value yields "Unknown(n)", for example "Unknown(5)".
        if (partition != null) {
            int partitionType = fileSystem.getType();

            switch (partitionType) {
                case 0x0B:
                case 0x0C:
                    return "FAT32";
                case 0x01:
                case 0x04:
                case 0x0E:
                    return "FAT32";
                case 0x07:
                    return "exFAT";
                case 0x83:
                    return "Linux";
                case 0x06:
                    return "FAT32";
                default:
                    return "Unknown(" + partitionType + ")";
            }
        }

        return "Unknown";
    }

    /**
     * Exact, case-sensitive match on the strings detectFileSystemType produces; "fat32" or null is
     * unsupported.
     */
    public static boolean isFileSystemSupported(String fileSystemType) {
        if (fileSystemType == null) return false;
        return "FAT32".equals(fileSystemType) || "exFAT".equals(fileSystemType);
    }

    /**
     * Picks a readable volume name: the name from UsbDiskNameUtil if non-empty, otherwise the
     * trimmed label, reinterpreted as GBK when it contains characters isNormalString rejects. If
     * neither reinterpretation reads cleanly, the trimmed label is returned unchanged.
     */
    private String fixVolumeNameEncoding(String volumeLabel) {

        String usbDiskName = UsbDiskNameUtil.getUsbDiskName(mUniSDKInstance.getContext());
        if (!TextUtils.isEmpty(usbDiskName)) {
            return usbDiskName;
        }

        if (volumeLabel == null || volumeLabel.isEmpty()) {
            return "";
        }

        volumeLabel = volumeLabel.trim();

        if (volumeLabel.isEmpty()) {
            return "";
        }

        // Example: a label such as "MUSIC 01" passes the check and is returned trimmed with no
        // decoding.
        if (!isNormalString(volumeLabel)) {
            try {
                // One byte per character: characters up to 255 are kept, others keep their low 8
                // bits, except halfwidth katakana, which are mapped back as the comment below
                // says.
                byte[] bytes = new byte[volumeLabel.length()];
                for (int i = 0; i < volumeLabel.length(); i++) {
                    char c = volumeLabel.charAt(i);
                    if (c > 255) {
                        if (c >= 0xFF00 && c <= 0xFFFF) {
                            if (c >= 0xFF61 && c <= 0xFF9F) {
                                // halfwidth katakana back to single-byte codes 0xA1..0xDF
                                bytes[i] = (byte) (c - 0xFF61 + 0xA1);
                            } else {
                                bytes[i] = (byte) (c & 0xFF);
                            }
                        } else {
                            bytes[i] = (byte) (c & 0xFF);
                        }
                    } else {
                        bytes[i] = (byte) c;
                    }
                }

                // GBK decodes the rebuilt bytes; the result is used only if isNormalString accepts
                // it.
                String fixedName = new String(bytes, "GBK").trim();

                if (isNormalString(fixedName)) {
                    return fixedName;
                }
            } catch (Exception e) {
            }

            try {
                // Second attempt: ISO-8859-1 encoding replaces characters above 255 with '?', and
                // the bytes are decoded as GBK again.
                byte[] bytes = volumeLabel.getBytes("ISO-8859-1");
                String fixedName = new String(bytes, "GBK").trim();
                if (isNormalString(fixedName)) {
                    return fixedName;
                }
            } catch (Exception e) {
            }
        }

        return volumeLabel;
    }

    /**
     * Accepts printable ASCII, CJK unified ideographs and CJK symbols and punctuation, and rejects
     * any other character above 127. Characters below 32 and 127 itself are accepted. Example: "é"
     * and fullwidth "Ａ" fail, while a tab passes.
     */
    private boolean isNormalString(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }

        for (char c : str.toCharArray()) {
            if (c >= 32 && c <= 126) {
                continue;
            }
            if (c >= 0x4E00 && c <= 0x9FFF) {
                continue;
            }
            if (c >= 0x3000 && c <= 0x303F) {
                continue;
            }
            if (c > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Close errors are swallowed so that cleanup in error paths cannot throw over the original
     * failure. The USB screens and FileCopy2USB release their devices with it too.
     */
    static void safeCloseDevice(UsbMassStorageDevice device) {
        // Null is accepted because catch blocks call this when the failure happened before a
        // device was picked.
        if (device != null) {
            try {
                device.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * When the host Activity goes away, the page stops getting copy events and the binding is
     * dropped, while the started service, the receiver and the static copy record remain for a
     * later page.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        unbindCopyService();
        clearDeviceCache();
    }

}
