/*
 * Decides whether the attached USB drive's filesystem counts as NTFS in two steps: find a
 * removable volume path, then look up that path's filesystem type in /proc/mounts. isNTFSFormat
 * drives the flow. It asks StorageManager for a mounted, removable, non-emulated volume, and falls
 * back to scanning the mount table when that API is unavailable or yields no path. The path is
 * canonicalized so symlinked logical paths match kernel mount points, and the longest mount point
 * covering it supplies the type. Failures along the way are logged and reported as false rather
 * than thrown.
 */
package com.valsavia.usb;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * 检测外接U盘文件系统是否为 NTFS。
 * 先通过 StorageManager 获取首个外接存储路径，失败时再读取 /proc/mounts。
 */
public class CheckUsbUtil {

    private static final String TAG = "CheckUsbUtil";

    /** 表示 NTFS 的文件系统类型字符串（/proc/mounts 中可能出现） */
    private static final String[] NTFS_TYPES = { "ntfs", "ntfs3", "ntfs-3g", "fuseblk" };

    /**
     * 判断外接U盘是否为 NTFS 格式。
     *
     * @param context 用于获取 StorageManager，检测可移动存储设备路径
     * @return true 表示当前外接U盘为 NTFS；false 表示非 NTFS、未检测到U盘或无法判定
     */
    public static boolean isNTFSFormat(Context context) {
        // A null context cannot reach StorageManager, so it is treated the same as no drive being
        // present.
        if (context == null) {
            return false;
        }
        String path = getFirstRemovableVolumePath(context);
        if (path == null || path.isEmpty()) {
            Log.d(TAG, "isNTFSFormat: 未检测到外接U盘路径");
            return false;
        }
        // 允许逻辑路径（如 /storage/udisk），解析为规范路径后再识别文件系统类型
        String resolved = resolveCanonicalPath(path);
        // Canonicalization returns null when the path does not exist or resolution throws, and the
        // raw path is then used as is.
        if (resolved == null) {
            resolved = path;
        }
        String fsType = getFilesystemTypeForPath(resolved);
        // If the canonical form matches no mount entry, the original logical path gets a second
        // lookup, since the mount table may list it under that name. The retry is skipped when
        // both strings are equal, because rereading would give the same null.
        if (fsType == null && !resolved.equals(path)) {
            fsType = getFilesystemTypeForPath(path);
        }
        if (fsType == null) {
            Log.d(TAG, "isNTFSFormat: 无法解析路径对应的文件系统, path=" + path);
            return false;
        }
        // The type is compared after lowercasing and trimming, so a value such as "NTFS " still
        // matches.
        boolean isNtfs = isNtfsType(fsType);
        Log.d(TAG, "isNTFSFormat: path=" + path + ", fsType=" + fsType + ", isNTFS=" + isNtfs);
        return isNtfs;
    }

    /**
     * 将可能为逻辑路径的字符串解析为内核可识别的规范路径（用于 /proc/mounts 匹配）
     */
    private static String resolveCanonicalPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // getCanonicalPath resolves symlinks and ".." segments, so a symlinked /storage/udisk
        // becomes the directory it points to.
        try {
            File f = new File(path);
            // A missing path returns null instead of a canonical form of a nonexistent file, which
            // lets the caller fall back to the raw string.
            if (f.exists()) {
                return f.getCanonicalPath();
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveCanonicalPath failed: " + path, e);
        }
        return null;
    }

    /**
     * 通过 StorageManager 获取首个可移动非模拟卷的路径（外接 U 盘）
     */
    private static String getFirstRemovableVolumePath(Context context) {
        // StorageManager.getStorageVolumes exists only from API 24, so older releases go straight
        // to the mount-table scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return getFirstRemovableVolumePathFromProcMounts();
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return getFirstRemovableVolumePathFromProcMounts();
        }
        List<StorageVolume> volumes = sm.getStorageVolumes();
        if (volumes == null || volumes.isEmpty()) {
            return getFirstRemovableVolumePathFromProcMounts();
        }
        for (StorageVolume volume : volumes) {
            // Internal shared storage is emulated, so only a physical removable volume passes this
            // filter.
            if (!volume.isRemovable() || volume.isEmulated()) {
                continue;
            }
            // getState is guarded so that a failure on one volume only skips that volume instead
            // of aborting the whole search.
            try {
                String state = volume.getState();
                if (state == null || !Environment.MEDIA_MOUNTED.equals(state)) {
                    continue;
                }
            } catch (Exception e) {
                Log.w(TAG, "getFirstRemovableVolumePath: getState failed", e);
                continue;
            }
            // The first qualifying volume with a non-empty path wins, in the order StorageManager
            // lists the volumes.
            String path = getVolumePath(volume);
            if (path != null && !path.isEmpty()) {
                return path;
            }
        }
        // Reaching here means no volume qualified, so the mount table is scanned as a last resort.
        return getFirstRemovableVolumePathFromProcMounts();
    }

    /**
     * 优先反射调用 getDirectory，不可用时退回 getPath
     */
    private static String getVolumePath(StorageVolume volume) {
        if (volume == null) {
            return null;
        }
        try {
            // getDirectory is public only from API 30, so it and getPath are both looked up by
            // reflection. A missing method or invocation failure on the first drops into the
            // second.
            Object obj = StorageVolume.class.getMethod("getDirectory").invoke(volume);
            // A null result from getDirectory falls through to return null without trying getPath,
            // because the fallback only runs on an exception.
            if (obj instanceof File) {
                return ((File) obj).getAbsolutePath();
            }
        } catch (Exception ignored) {
            try {
                Object obj = StorageVolume.class.getMethod("getPath").invoke(volume);
                if (obj != null) {
                    return obj.toString();
                }
            } catch (Exception e) {
                Log.w(TAG, "getVolumePath failed", e);
            }
        }
        return null;
    }

    /**
     * 从 /proc/mounts 中选出疑似外接存储（USB 类设备且挂载于 /mnt/ 或 /storage/ 下）
     * 中挂载点路径最长的一个
     */
    private static String getFirstRemovableVolumePathFromProcMounts() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            String bestPath = null;
            int bestLen = 0;
            // Each line must pass both the device filter and the mount-point filter. Among the
            // lines that pass, the longest mount point is kept, so /mnt/media_rw/ABCD (18 chars)
            // beats /mnt/usb (8).
            while ((line = reader.readLine()) != null) {
                String[] parts = parseMountLine(line);
                if (parts == null || parts.length < 3) {
                    continue;
                }
                String device = parts[0];
                String mountPoint = parts[1];
                String fsType = parts[2];
                if (mountPoint == null || fsType == null) {
                    continue;
                }
                // 只考虑典型外接存储设备与挂载点
                boolean isUsbLike = isUsbLikeDevice(device) && isUsbLikeMount(mountPoint);
                if (!isUsbLike) {
                    continue;
                }
                // Strict greater-than keeps the earlier line when two mount points have the same
                // length.
                if (mountPoint.length() > bestLen) {
                    bestLen = mountPoint.length();
                    bestPath = mountPoint;
                }
            }
            return bestPath;
        } catch (Exception e) {
            // Any read failure, such as an unreadable /proc/mounts, yields null, which
            // isNTFSFormat reports as no drive.
            Log.e(TAG, "getFirstRemovableVolumePathFromProcMounts failed", e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.w(TAG, "close reader", e);
                }
            }
        }
    }

    /**
     * 解析 /proc/mounts 一行：device mountpoint fstype flags ...
     */
    private static String[] parseMountLine(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        // Fields are split on single spaces. A line starting with a space (p1 == 0) or containing
        // none at all is rejected.
        int p1 = line.indexOf(' ');
        if (p1 <= 0) {
            return null;
        }
        String device = line.substring(0, p1);
        int p2 = line.indexOf(' ', p1 + 1);
        // p2 == p1 + 1 means two adjacent spaces, that is an empty mount point, which is rejected.
        if (p2 <= p1 + 1) {
            return null;
        }
        // The kernel writes spaces in mount points as the octal escape \040, so /mnt/my\040usb is
        // restored to "/mnt/my usb". No other escape is undone.
        String mountPoint = line.substring(p1 + 1, p2).replace("\\040", " ");
        int p3 = line.indexOf(' ', p2 + 1);
        // When no space follows the type field, the rest of the line is taken and trimmed, so "dev
        // /mnt/x vfat" gives "vfat".
        String fsType = p3 > p2 ? line.substring(p2 + 1, p3) : line.substring(p2 + 1).trim();
        return new String[] { device, mountPoint, fsType };
    }

    /**
     * Lowercased substring and prefix tests, so /dev/block/sda1 passes via "sda" and any vold
     * block or FUSE device passes by prefix.
     */
    private static boolean isUsbLikeDevice(String device) {
        if (device == null) return false;
        String d = device.toLowerCase();
        return d.startsWith("/dev/block/vold/") || d.startsWith("/dev/fuse")
                || d.contains("usb") || d.contains("sda") || d.contains("sdb");
    }

    /**
     * Case-sensitive prefix test that requires the trailing slash, so a mount at bare /mnt does
     * not match.
     */
    private static boolean isUsbLikeMount(String mountPoint) {
        if (mountPoint == null) return false;
        return mountPoint.startsWith("/mnt/") || mountPoint.startsWith("/storage/");
    }

    /**
     * 从 /proc/mounts 中查找与 path 对应的挂载点，返回其文件系统类型
     */
    private static String getFilesystemTypeForPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        String normalized = path;
        // A single trailing slash is dropped so "/mnt/usb/" compares equal to the mount point
        // "/mnt/usb".
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            String bestFsType = null;
            int bestMountLen = 0;
            while ((line = reader.readLine()) != null) {
                String[] parts = parseMountLine(line);
                if (parts == null || parts.length < 3) {
                    continue;
                }
                String mountPoint = parts[1];
                String fsType = parts[2];
                if (mountPoint == null || fsType == null) {
                    continue;
                }
                // The root "/" becomes the empty string here. With length 0 it can never beat the
                // initial bestMountLen of 0, so a path covered only by root yields null.
                if (mountPoint.endsWith("/")) {
                    mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
                }
                // Requiring equality or a "/" right after the prefix stops /mnt/usb from matching
                // /mnt/usb2. For /storage/ABCD/Music, both /storage (len 8) and /storage/ABCD (len
                // 13) match, and the type of the longer one is returned.
                if (normalized.equals(mountPoint) || normalized.startsWith(mountPoint + "/")) {
                    if (mountPoint.length() > bestMountLen) {
                        bestMountLen = mountPoint.length();
                        bestFsType = fsType;
                    }
                }
            }
            return bestFsType;
        } catch (Exception e) {
            Log.e(TAG, "getFilesystemTypeForPath failed, path=" + path, e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.w(TAG, "close reader", e);
                }
            }
        }
    }

    /**
     * Exact match against NTFS_TYPES, which includes fuseblk, so any FUSE block mount is reported
     * as NTFS.
     */
    private static boolean isNtfsType(String fsType) {
        if (fsType == null) {
            return false;
        }
        String lower = fsType.toLowerCase().trim();
        for (String ntfs : NTFS_TYPES) {
            if (ntfs.equals(lower)) {
                return true;
            }
        }
        return false;
    }
}
