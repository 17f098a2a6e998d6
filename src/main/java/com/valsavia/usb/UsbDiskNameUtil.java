/*
 * Finds a display name and a speed class for an attached USB mass-storage device on Android, and
 * builds a text report of such devices. Naming tries four sources in a fixed order and stops at
 * the first result that passes isValidName: the mounted StorageVolume, UsbManager device strings,
 * reflected storage volumes read for label files, then /proc/mounts lines. If none succeeds, it
 * falls back to a fixed string. Type detection picks the first storage device from UsbManager and
 * hands it to detectUsbType, which tries reflected speed, reflected version, interface protocol,
 * reflected bcdUSB and product-name text before defaulting to USB 2.0. All members are static and
 * share no state, and most failures are logged and turned into null or UNKNOWN rather than thrown.
 */
package com.valsavia.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.List;

/**
 * USB磁盘名称获取工具类
 */
public class UsbDiskNameUtil {
    private static final String TAG = "UsbDiskNameUtil";

    /**
     * 获取U盘名称 - 主要方法
     */
    public static String getUsbDiskName(Context context) {
        // A null context returns null, but any non-null context yields a non-null string: each
        // source runs only if the previous one produced nothing valid, and the last resort is the
        // fixed fallback name.
        if (context == null) {
            return null;
        }

        // 方式1: 从StorageVolume获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The StorageVolume source needs API 24 (N), because getUsbStorageVolume returns null
            // below it, so the whole call is skipped on older devices.
            String name = getNameFromStorageVolume(context);
            // Every source already filters its result through isValidName before returning it, so
            // an emptiness check is all that is needed here.
            if (!TextUtils.isEmpty(name)) {
                Log.d(TAG, "从StorageVolume获取到名称: " + name);
                return name;
            }
        }

        // 方式2: 从UsbManager获取
        String name = getNameFromUsbManager(context);
        if (!TextUtils.isEmpty(name)) {
            Log.d(TAG, "从UsbManager获取到名称: " + name);
            return name;
        }

        // 方式3: 从挂载点获取
        name = getNameFromMountPoint(context);
        if (!TextUtils.isEmpty(name)) {
            Log.d(TAG, "从挂载点获取到名称: " + name);
            return name;
        }

        // 方式4: 从/proc/mounts获取
        name = getNameFromProcMounts();
        if (!TextUtils.isEmpty(name)) {
            Log.d(TAG, "从/proc/mounts获取到名称: " + name);
            return name;
        }

        // 默认名称
        Log.w(TAG, "所有方式都未能获取到U盘名称");
        // This fallback would itself fail isValidName, since its lowercase form contains "usb存储",
        // so it cannot be mistaken for a name that a source returned.
        return "USB存储设备";
    }

    /**
     * 方式1: 从StorageVolume获取名称
     */
    private static String getNameFromStorageVolume(Context context) {
        // Works only on the first removable, non-emulated, mounted volume; when there is none,
        // this source gives up at once.
        StorageVolume volume = getUsbStorageVolume(context);
        if (volume == null) {
            return null;
        }

        try {
            // 1. 优先获取描述
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The user-visible description is tried first, and a generic description is
                // skipped when isValidName matches one of its rejected words.
                String description = volume.getDescription(context);
                if (isValidName(description)) {
                    return description;
                }
            }

            // 2. 尝试获取UUID
            String uuid = getVolumeUuid(volume);
            if (isValidName(uuid)) {
                return uuid;
            }

            // 3. 尝试获取标签
            String label = getVolumeLabel(volume);
            if (isValidName(label)) {
                return label;
            }

            // 4. 从路径获取
            String path = getVolumePath(volume);
            if (!TextUtils.isEmpty(path)) {
                // 尝试从 .volume_label 文件读取
                String volumeLabel = readLabelFromPath(path);
                if (isValidName(volumeLabel)) {
                    return volumeLabel;
                }

                // 从路径构建默认名称
                if (path.contains("/")) {
                    // Takes the last path segment, so "/storage/ABCD-1234" gives "ABCD-1234"; a
                    // path ending in "/" gives an empty string, which isValidName rejects.
                    String pathName = path.substring(path.lastIndexOf("/") + 1);
                    if (isValidName(pathName)) {
                        return pathName;
                    }
                }
            }

        } catch (Exception e) {
            // Any runtime failure in the steps above lands here, and this source yields null so
            // getUsbDiskName moves on to the next one.
            Log.e(TAG, "从StorageVolume获取名称失败", e);
        }

        return null;
    }

    /**
     * 方式2: 从UsbManager获取名称
     */
    private static String getNameFromUsbManager(Context context) {
        try {
            // Scans the attached devices, and the first qualifying device with a valid product,
            // manufacturer or device name wins, tried in that order. getDeviceList returns a map,
            // so with several devices the scan order is not fixed.
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                return null;
            }

            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // 检查是否是存储设备
                if (device.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE ||
                        device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {

                    // 尝试获取产品名称
                    String productName = device.getProductName();
                    // Unlike isStorageDevice, this method does not inspect interfaces, so any
                    // device that declares its class per interface is treated as a candidate.
                    if (isValidName(productName)) {
                        return productName;
                    }

                    // 尝试获取制造商名称
                    String manufacturer = device.getManufacturerName();
                    if (isValidName(manufacturer)) {
                        return manufacturer;
                    }

                    // 尝试获取设备名称
                    String deviceName = device.getDeviceName();
                    // isValidName rejects any name starting with /dev/, so a device-node path here
                    // is skipped and the loop moves on to the next device.
                    if (isValidName(deviceName)) {
                        return deviceName;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "从UsbManager获取名称失败", e);
        }

        return null;
    }

    /**
     * 方式3: 从挂载点获取名称
     */
    private static String getNameFromMountPoint(Context context) {
        try {
            // Calls StorageManager.getVolumeList through reflection and reads isRemovable and
            // getPath from each element the same way, so it depends on those method names existing
            // on the runtime's classes.
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null) {
                return null;
            }

            // 使用反射获取所有存储卷
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            Object[] volumes = (Object[]) getVolumeList.invoke(storageManager);

            if (volumes != null) {
                for (Object volume : volumes) {
                    // 检查是否是可移除存储
                    Method isRemovable = volume.getClass().getMethod("isRemovable");
                    // The reflected call returns a boxed Boolean, and this cast unboxes it.
                    boolean removable = (boolean) isRemovable.invoke(volume);

                    if (removable) {
                        // 尝试获取路径
                        Method getPath = volume.getClass().getMethod("getPath");
                        String path = (String) getPath.invoke(volume);

                        if (!TextUtils.isEmpty(path)) {
                            // 从路径读取标签
                            String volumeLabel = readLabelFromPath(path);
                            if (isValidName(volumeLabel)) {
                                return volumeLabel;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "从挂载点获取名称失败", e);
        }

        return null;
    }

    /**
     * 方式4: 从/proc/mounts获取名称
     */
    private static String getNameFromProcMounts() {
        // Declared outside the try so that the finally block can close it whether reading
        // finishes, returns early with a name, or throws.
        BufferedReader reader = null;
        try {
            // Each line of /proc/mounts lists the mounted device, mount point, file system type
            // and options, separated by whitespace.
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;

            // Lines are checked in file order with case-sensitive substring tests on the whole
            // line. For example, "/dev/block/sda1 /mnt/media_rw/ABCD-1234 vfat rw 0 0" qualifies
            // through "/mnt" and "sda", and the first mount that gives a valid name ends the scan.
            while ((line = reader.readLine()) != null) {
                // 查找USB设备挂载点
                if (line.contains("/mnt") &&
                        (line.contains("usb") || line.contains("sda") || line.contains("sdb"))) {

                    // Splitting on runs of whitespace puts the mount point in parts[1], which is
                    // "/mnt/media_rw/ABCD-1234" for the sample line above.
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        String mountPoint = parts[1];
                        String name = readLabelFromPath(mountPoint);
                        if (isValidName(name)) {
                            return name;
                        }

                        // 从挂载点提取名称
                        if (mountPoint.contains("/")) {
                            // Uses the same last-segment rule as the StorageVolume source, so the
                            // sample mount point yields "ABCD-1234".
                            name = mountPoint.substring(mountPoint.lastIndexOf("/") + 1);
                            if (isValidName(name)) {
                                return name;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "从/proc/mounts读取失败", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // A failure while closing is printed and swallowed, so it never replaces a
                    // name that was already returned from the try block.
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 从指定路径读取标签文件
     */
    private static String readLabelFromPath(String path) {
        // Checks two markers inside the given directory: first the first line of a .volume_label
        // file, trimmed, and otherwise an .android_secure directory, which maps to the literal
        // "SD卡".
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        try {
            // 1. 检查 .volume_label 文件
            File labelFile = new File(path, ".volume_label");
            if (labelFile.exists() && labelFile.canRead()) {
                String label;
                // try-with-resources closes the reader even if readLine throws; only the first
                // line is read, so a multi-line file contributes only that line.
                try (BufferedReader br = new BufferedReader(new FileReader(labelFile))) {
                    label = br.readLine();
                }

                // An empty file makes readLine return null, which isValidName rejects, so the
                // directory check still runs.
                if (isValidName(label)) {
                    // The label is trimmed only after it passes validation, so "  MyDisk  " passes
                    // and is returned as "MyDisk".
                    return label.trim();
                }
            }

            // 2. 检查 .android_secure 目录（SD卡标识）
            File androidSecure = new File(path, ".android_secure");
            if (androidSecure.exists() && androidSecure.isDirectory()) {
                return "SD卡";
            }

        } catch (Exception e) {
            // I/O and permission errors from the file checks end in null, the same result as
            // finding no marker.
            Log.e(TAG, "从路径读取卷标失败: " + path, e);
        }

        return null;
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取USB存储卷
     */
    public static StorageVolume getUsbStorageVolume(Context context) {
        // Returns the first volume, in getStorageVolumes order, that is removable, not emulated
        // and mounted. It returns null below API 24, when there is no storage service, or when
        // nothing matches, and it is public and also feeds the deprecated naming path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return null;
        }

        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        if (volumes == null || volumes.isEmpty()) {
            return null;
        }

        // 查找可移除的USB存储
        for (StorageVolume volume : volumes) {
            if (volume.isRemovable() && !volume.isEmulated()) {
                // A removable volume that is present but not in the mounted state is skipped, so
                // its name cannot be read through this route.
                if (Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    return volume;
                }
            }
        }

        return null;
    }

    /**
     * 获取卷标
     */
    private static String getVolumeLabel(StorageVolume volume) {
        // getMethod throws when the runtime class lacks the method, and that exception is logged
        // and gives null; a non-null result is turned into text with toString.
        try {
            Method getVolumeLabel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getVolumeLabel = StorageVolume.class.getMethod("getVolumeLabel");
            }
            if (getVolumeLabel != null) {
                Object label = getVolumeLabel.invoke(volume);
                if (label != null) {
                    return label.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "反射获取卷标失败", e);
        }
        return null;
    }

    /**
     * 获取UUID
     */
    private static String getVolumeUuid(StorageVolume volume) {
        // Follows the same reflective pattern as getVolumeLabel, and a null UUID from the call is
        // passed on as null.
        try {
            Method getUuid = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getUuid = StorageVolume.class.getMethod("getUuid");
            }
            if (getUuid != null) {
                Object uuid = getUuid.invoke(volume);
                if (uuid != null) {
                    return uuid.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "反射获取UUID失败", e);
        }
        return null;
    }

    /**
     * 获取路径
     */
    private static String getVolumePath(StorageVolume volume) {
        // Tries getPath first. The getDirectory fallback runs only when the getPath lookup or call
        // throws, so a null result from getPath ends in null without trying getDirectory.
        try {
            Method getPath = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getPath = StorageVolume.class.getMethod("getPath");
            }
            if (getPath != null) {
                Object path = getPath.invoke(volume);
                if (path != null) {
                    return path.toString();
                }
            }
        } catch (Exception e) {
            try {
                // getPath 不可用时改用 getDirectory
                Method getDirectory = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    getDirectory = StorageVolume.class.getMethod("getDirectory");
                }
                if (getDirectory != null) {
                    Object dir = getDirectory.invoke(volume);
                    // Only a File result is accepted, so any other result type, including null,
                    // falls through to null.
                    if (dir instanceof File) {
                        return ((File) dir).getAbsolutePath();
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "反射获取路径失败", ex);
            }
        }
        return null;
    }

    /**
     * 检查名称是否有效
     */
    private static boolean isValidName(String name) {
        // Rejects null, empty and whitespace-only strings, the placeholders "null" and "unknown"
        // in any case, generic USB storage wording, and device paths. For example, "  Unknown "
        // lowercases and trims to "unknown" and fails, while "MyDisk" passes.
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        // Lowercasing before comparing makes every test case-insensitive; "usb存储" is matched as a
        // substring, so any name containing it fails, including the getUsbDiskName fallback.
        String trimmed = name.toLowerCase().trim();

        // 过滤无效名称
        return !trimmed.isEmpty() &&
                !trimmed.equals("null") &&
                !trimmed.equals("unknown") &&
                !trimmed.contains("usb存储") &&
                !trimmed.equals("usb storage") &&
                !trimmed.equals("usb") &&
                !trimmed.startsWith("/dev/");
    }

    // ==================== USB类型检测 ====================

    /**
     * USB类型枚举
     */
    public enum UsbType {
        /**
         * Each constant pairs a display label with a nominal signalling rate in megabits per
         * second, and UNKNOWN carries a rate of 0.
         */
        USB_1_0("USB 1.0", 1.5f),     // 低速 1.5 Mbps
        USB_1_1("USB 1.1", 12f),      // 全速 12 Mbps
        USB_2_0("USB 2.0", 480f),     // 高速 480 Mbps
        USB_3_0("USB 3.0", 5000f),    // SuperSpeed 5 Gbps
        USB_3_1("USB 3.1", 10000f),   // SuperSpeed+ 10 Gbps
        USB_3_2("USB 3.2", 20000f),   // SuperSpeed+ 20 Gbps
        UNKNOWN("Unknown", 0f);

        private final String displayName;
        /**
         * A float holds the 1.5 Mbps low-speed rate alongside the whole-number rates.
         */
        private final float speedMbps;

        UsbType(String displayName, float speedMbps) {
            this.displayName = displayName;
            this.speedMbps = speedMbps;
        }

        public String getDisplayName() {
            return displayName;
        }

        public float getSpeedMbps() {
            return speedMbps;
        }

    }

    /**
     * 获取U盘类型 - 主要方法
     */
    public static UsbType getUsbDiskType(Context context) {
        // Returns the type of the first storage device found in the device map. It returns UNKNOWN
        // for a null context, a missing USB service, no storage device, any exception, or when
        // detectUsbType itself maps to UNKNOWN, and it never returns null.
        if (context == null) {
            return UsbType.UNKNOWN;
        }

        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                return UsbType.UNKNOWN;
            }

            // 遍历USB设备，查找存储设备
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (isStorageDevice(device)) {
                    return detectUsbType(device);
                }
            }

            return UsbType.UNKNOWN;

        } catch (Exception e) {
            Log.e(TAG, "获取USB类型失败", e);
            return UsbType.UNKNOWN;
        }
    }

    /**
     * 获取U盘类型字符串 - 简化版本
     */
    public static String getUsbDiskTypeString(Context context) {
        // getUsbDiskType never returns null, so this always yields one of the enum labels, such as
        // "Unknown" when no storage device is found.
        return getUsbDiskType(context).getDisplayName();
    }

    /**
     * 检查设备是否是存储设备
     */
    private static boolean isStorageDevice(UsbDevice device) {
        // 检查设备类
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
            return true;
        }

        // 检查接口类
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
            // A per-interface device counts only if at least one of its interfaces has the
            // mass-storage class, so a composite device whose second interface is mass storage
            // returns true at i = 1.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    return true;
                }
            }
        }

        // Devices of any other device class are never treated as storage.
        return false;
    }

    /**
     * 检测USB设备类型
     */
    private static UsbType detectUsbType(UsbDevice device) {
        try {
            // 方法1: Android 9.0+ 尝试反射获取速度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getSpeed is read by reflection, and whatever its code maps to is returned
                // directly, including UNKNOWN for a code outside 0 to 4. The later steps therefore
                // run only if the lookup, call or unboxing throws.
                try {
                    Method getSpeed = UsbDevice.class.getMethod("getSpeed");
                    int speed = (int) getSpeed.invoke(device);
                    return parseSpeedToUsbType(speed);
                } catch (Exception e) {
                    Log.d(TAG, "反射获取速度失败，尝试其他方式", e);
                }
            }

            // 方法2: Android 6.0+ 尝试获取USB版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // 尝试反射获取USB版本
                    Method getVersion = UsbDevice.class.getMethod("getVersion");
                    // As with the speed step, a non-empty version string ends detection with its
                    // parsed type even when that type is UNKNOWN; a null or empty string lets
                    // detection continue.
                    String version = (String) getVersion.invoke(device);
                    if (!TextUtils.isEmpty(version)) {
                        return parseVersionToUsbType(version);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "反射获取版本失败", e);
                }
            }

            // 方法3: 从接口协议判断
            UsbType typeFromInterface = detectTypeFromInterface(device);
            // From here on, the interface and descriptor steps end detection only when they give a
            // definite type, unlike the two steps above.
            if (typeFromInterface != UsbType.UNKNOWN) {
                return typeFromInterface;
            }

            // 方法4: 从设备描述符判断
            UsbType typeFromDescriptor = detectTypeFromDescriptor(device);
            if (typeFromDescriptor != UsbType.UNKNOWN) {
                return typeFromDescriptor;
            }

            // 方法5: 从产品名称判断
            String productName = device.getProductName();
            if (!TextUtils.isEmpty(productName)) {
                String lower = productName.toLowerCase();
                // The checks run from most to least specific because the markers nest:
                // "superspeed++" contains "superspeed+", which contains "superspeed". So
                // "SuperSpeed+ Disk" matches the 3.1 branch before the 3.0 one.
                if (lower.contains("3.2") || lower.contains("superspeed++")) {
                    return UsbType.USB_3_2;
                } else if (lower.contains("3.1") || lower.contains("superspeed+")) {
                    return UsbType.USB_3_1;
                } else if (lower.contains("3.0") || lower.contains("superspeed")) {
                    return UsbType.USB_3_0;
                } else if (lower.contains("2.0") || lower.contains("high speed")) {
                    return UsbType.USB_2_0;
                }
            }

        } catch (Exception e) {
            // An exception from the interface, descriptor or name steps lands here and still ends
            // in the USB 2.0 default, as does every path that has not returned earlier.
            Log.e(TAG, "检测USB类型失败", e);
        }

        // 默认返回USB 2.0
        return UsbType.USB_2_0;
    }

    /**
     * 从速度码解析USB类型
     */
    private static UsbType parseSpeedToUsbType(int speedCode) {
        // Codes 0 through 4 map to the five types from slowest to fastest. No code gives USB_3_2,
        // so that type can only come from the version, descriptor or name steps, and any other
        // code gives UNKNOWN.
        switch (speedCode) {
            case 0:
                return UsbType.USB_1_0;

            case 1:
                return UsbType.USB_1_1;

            case 2:
                return UsbType.USB_2_0;

            case 3:
                return UsbType.USB_3_0;

            case 4:
                return UsbType.USB_3_1;

            default:
                return UsbType.UNKNOWN;
        }
    }

    /**
     * 从版本字符串解析USB类型
     */
    private static UsbType parseVersionToUsbType(String version) {
        if (TextUtils.isEmpty(version)) {
            return UsbType.UNKNOWN;
        }

        String v = version.trim();
        // Prefixes are tested most specific first, and the bare "3" and "2" tests catch the
        // remaining majors. So "3.5" becomes USB_3_0 and "2.1" becomes USB_2_0, while "1.2"
        // matches no branch and gives UNKNOWN.
        if (v.startsWith("3.2") || v.startsWith("3.20")) {
            return UsbType.USB_3_2;
        } else if (v.startsWith("3.1") || v.startsWith("3.10")) {
            return UsbType.USB_3_1;
        } else if (v.startsWith("3.0") || v.startsWith("3.00") || v.startsWith("3")) {
            return UsbType.USB_3_0;
        } else if (v.startsWith("2.0") || v.startsWith("2.00") || v.startsWith("2")) {
            return UsbType.USB_2_0;
        } else if (v.startsWith("1.1") || v.startsWith("1.10")) {
            return UsbType.USB_1_1;
        } else if (v.startsWith("1.0") || v.startsWith("1.00")) {
            return UsbType.USB_1_0;
        }

        return UsbType.UNKNOWN;
    }

    /**
     * 从接口协议检测USB类型
     */
    private static UsbType detectTypeFromInterface(UsbDevice device) {
        try {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                // The first interface whose protocol is one of the two recognised values decides
                // the type. Interfaces with other protocols are skipped, and a device with no such
                // interface gives UNKNOWN.
                int protocol = usbInterface.getInterfaceProtocol();

                // 根据接口协议判断：0x50 视为 USB 2.0，0x62 视为 USB 3.0
                if (protocol == 0x50) {
                    return UsbType.USB_2_0;
                } else if (protocol == 0x62) {
                    return UsbType.USB_3_0;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "从接口检测USB类型失败", e);
        }
        return UsbType.UNKNOWN;
    }

    /**
     * 从设备描述符检测USB类型
     */
    private static UsbType detectTypeFromDescriptor(UsbDevice device) {
        // getBcdUSB is looked up by reflection; if the runtime class lacks it, the exception is
        // logged at debug level and the result is UNKNOWN.
        try {
            // 尝试反射获取USB版本
            Method getBcdUSB = UsbDevice.class.getMethod("getBcdUSB");
            // Thresholds are checked from highest down, so a value falls into the band at or above
            // it. For example, 0x0210 is below 0x0300 but at least 0x0200, so it gives USB_2_0,
            // while anything below 0x0100 gives UNKNOWN.
            int bcdUsb = (int) getBcdUSB.invoke(device);

            // bcdUSB 是BCD编码的USB版本
            // 例如：0x0200 = USB 2.0, 0x0300 = USB 3.0, 0x0310 = USB 3.1, 0x0320 = USB 3.2
            if (bcdUsb >= 0x0320) {
                return UsbType.USB_3_2;
            } else if (bcdUsb >= 0x0310) {
                return UsbType.USB_3_1;
            } else if (bcdUsb >= 0x0300) {
                return UsbType.USB_3_0;
            } else if (bcdUsb >= 0x0200) {
                return UsbType.USB_2_0;
            } else if (bcdUsb >= 0x0110) {
                return UsbType.USB_1_1;
            } else if (bcdUsb >= 0x0100) {
                return UsbType.USB_1_0;
            }

        } catch (Exception e) {
            Log.d(TAG, "从描述符检测USB类型失败", e);
        }

        return UsbType.UNKNOWN;
    }

    /**
     * 获取USB设备信息
     */
    public static String getUsbDeviceInfo(Context context) {
        // Builds one numbered block per storage device, reusing isStorageDevice and detectUsbType.
        // When there is no such device, no service, or an exception, a short message replaces the
        // report, so the result is never null.
        if (context == null) {
            return "Context is null";
        }

        StringBuilder info = new StringBuilder();

        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                return "UsbManager is null";
            }

            int deviceCount = 0;
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (isStorageDevice(device)) {
                    deviceCount++;
                    info.append("=== USB存储设备 #").append(deviceCount).append(" ===\n");

                    // 基本信息
                    info.append("设备名称: ").append(device.getDeviceName()).append("\n");
                    info.append("设备ID: ").append(device.getDeviceId()).append("\n");
                    // Vendor and product IDs are zero-padded to four uppercase hex digits, so 4660
                    // becomes 0x1234.
                    info.append("供应商ID: ").append(String.format("0x%04X", device.getVendorId())).append("\n");
                    info.append("产品ID: ").append(String.format("0x%04X", device.getProductId())).append("\n");

                    // 设备类信息
                    info.append("设备类: ").append(device.getDeviceClass()).append("\n");
                    info.append("设备子类: ").append(device.getDeviceSubclass()).append("\n");
                    info.append("设备协议: ").append(device.getDeviceProtocol()).append("\n");

                    // 产品信息
                    info.append("产品名称: ").append(device.getProductName()).append("\n");
                    // A null from these getters is appended as the text "null", as StringBuilder
                    // does for null strings.
                    info.append("制造商: ").append(device.getManufacturerName()).append("\n");
                    info.append("序列号: ").append(device.getSerialNumber()).append("\n");

                    // USB类型
                    UsbType type = detectUsbType(device);
                    // detectUsbType runs its full chain for each device, whereas getUsbDiskType
                    // reports only the first storage device in the map.
                    info.append("USB类型: ").append(type.getDisplayName()).append("\n");

                    // 接口信息
                    info.append("接口数量: ").append(device.getInterfaceCount()).append("\n");
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface iface = device.getInterface(i);
                        info.append("  接口 #").append(i)
                                .append(" - 类:").append(iface.getInterfaceClass())
                                .append(" 子类:").append(iface.getInterfaceSubclass())
                                .append(" 协议:").append(iface.getInterfaceProtocol())
                                .append("\n");
                    }

                    info.append("\n");
                }
            }

            // The count is checked only after the loop, so the header numbering and the empty case
            // share one pass.
            if (deviceCount == 0) {
                return "未找到USB存储设备";
            }

        } catch (Exception e) {
            Log.e(TAG, "获取USB设备信息失败", e);
            // A null exception message gives the text "获取失败: null".
            return "获取失败: " + e.getMessage();
        }

        return info.toString();
    }

    // ==================== 废弃方法 ====================

    /**
     * @deprecated 使用 getUsbDiskName(Context) 代替
     */
    @Deprecated
    public static String getUsbDiskNameOld(Context context) {
        // Uses only the StorageVolume source: the description, then the reflected label, then the
        // path segment, with no isValidName filtering.
        StorageVolume volume = getUsbStorageVolume(context);
        if (volume == null) {
            return null;
        }

        try {
            // 尝试获取描述
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String description = volume.getDescription(context);
                // Only the "usb存储设备" wording is filtered here, case-insensitively, so other
                // placeholders such as "unknown" pass through.
                if (description != null && !description.trim().isEmpty() &&
                        !description.toLowerCase().contains("usb存储设备")) {
                    return description;
                }
            }

            // 反射获取名称
            return getUsbDiskNameByReflection(volume);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @deprecated 使用新方法
     */
    @Deprecated
    private static String getUsbDiskNameByReflection(StorageVolume volume) {
        // Returns the label when it is non-blank, otherwise the last path segment. The segment is
        // returned even when empty, so "/storage/" yields "".
        try {
            // 尝试获取标签
            Method getVolumeLabel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getVolumeLabel = StorageVolume.class.getMethod("getVolumeLabel");
            }
            if (getVolumeLabel != null) {
                Object label = getVolumeLabel.invoke(volume);
                if (label != null) {
                    String labelStr = label.toString();
                    if (labelStr != null && !labelStr.trim().isEmpty()) {
                        return labelStr;
                    }
                }
            }

            // 获取路径，然后从路径中提取名称
            Method getPath = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getPath = StorageVolume.class.getMethod("getPath");
            }
            if (getPath != null) {
                Object path = getPath.invoke(volume);
                if (path != null) {
                    String pathStr = path.toString();
                    // 从路径中提取最后一级目录名
                    if (pathStr.contains("/")) {
                        return pathStr.substring(pathStr.lastIndexOf("/") + 1);
                    }
                    // A path with no slash is returned unchanged.
                    return pathStr;
                }
            }

        } catch (Exception e) {
            // Reflection failures print the stack trace and give null.
            e.printStackTrace();
        }

        return null;
    }
}
