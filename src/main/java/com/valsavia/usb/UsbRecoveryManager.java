/*
 * Recovers a libaums mass-storage device that has stopped communicating, and offers related
 * helpers. attemptDeviceRecovery runs up to five rounds, each trying in order a close-wait-init
 * reset, a rescan of attached mass-storage devices that re-initializes the caller's instance once
 * its UsbDevice reappears, and a longer wait followed by init. The reset and delayed steps count
 * as success only when verifyDeviceHealth can read a root directory, and the rescan step only when
 * UsbDeviceHelper.initializeDevice reports success. performAutomaticRecovery wraps this with
 * status messages through Copy2USB.staticCallback, while generateRecoveryAdvice and
 * isRecoverableError build user text and classify error messages. All shared state is static
 * constants, and every wait blocks the calling thread with Thread.sleep.
 */
package com.valsavia.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.List;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.partition.Partition;

/**
 * USB设备恢复管理器
 * 专门处理"MAX RECOVERY ATTEMPTS"等USB通信错误的自动恢复
 */
public class UsbRecoveryManager {
    private static final String TAG = "UsbRecoveryManager";
    /**
     * Bounds the number of rounds in attemptDeviceRecovery; each round runs all three recovery
     * steps.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 5;
    /**
     * Base delay that is multiplied by the round number, both for the wait between rounds and,
     * doubled, for the delayed step.
     */
    private static final long RECOVERY_DELAY_MS = 2000; // 2秒
    
    /**
     * 尝试恢复USB设备
     * @param device USB设备实例
     * @param context 上下文
     * @return 是否恢复成功
     */
    public static boolean attemptDeviceRecovery(UsbMassStorageDevice device, Context context) {
        // Null arguments end recovery at once, before any device access or waiting.
        if (device == null || context == null) {
            Log.e(TAG, "Device or context is null");
            return false;
        }
        
        Log.i(TAG, "开始USB设备恢复流程...");
        
        // Each round runs the three steps in fixed order and returns on the first success. If all
        // five rounds fail, the resets sleep 5 × 3000 = 15000 ms, the delayed step 4000 + 8000 +
        // 12000 + 16000 + 20000 = 60000 ms and the waits between rounds 20000 ms, about 95 s of
        // blocking plus device I/O before false is returned.
        for (int attempt = 1; attempt <= MAX_RECOVERY_ATTEMPTS; attempt++) {
            Log.d(TAG, "恢复尝试 " + attempt + "/" + MAX_RECOVERY_ATTEMPTS);
            
            try {
                // 步骤1: 尝试完全重置设备
                if (tryCompleteDeviceReset(device)) {
                    Log.i(TAG, "完全重置设备成功");
                    return true;
                }
                
                // 步骤2: 尝试重新创建设备实例
                if (tryRecreateDeviceInstance(device, context)) {
                    Log.i(TAG, "重新创建设备实例成功");
                    return true;
                }
                
                // 步骤3: 尝试延迟恢复
                if (tryDelayedRecovery(device, attempt)) {
                    Log.i(TAG, "延迟恢复成功");
                    return true;
                }
                
                // 每次尝试后等待
                if (attempt < MAX_RECOVERY_ATTEMPTS) {
                    // Waits grow with the round: 2000, 4000, 6000 and 8000 ms after rounds 1 to 4;
                    // no wait follows round 5 because the loop ends there.
                    Thread.sleep(RECOVERY_DELAY_MS * attempt);
                }
                
            } catch (InterruptedException e) {
                // 被中断：不再继续，保留线程的中断状态
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                Log.w(TAG, "恢复尝试 " + attempt + " 失败: " + e.getMessage());
            }
        }
        
        Log.e(TAG, "所有恢复尝试都失败了");
        return false;
    }
    
    /**
     * 完全重置USB设备
     */
    private static boolean tryCompleteDeviceReset(UsbMassStorageDevice device) {
        // Closes the device, sleeps 3000 ms, then calls init on the same instance and checks it
        // with verifyDeviceHealth; an exception from init or the check makes the step return false
        // instead of aborting the round.
        try {
            // 关闭设备，关闭失败时仍继续重新初始化
            try {
                device.close();
                Log.d(TAG, "设备已关闭");
            } catch (Exception e) {
                Log.d(TAG, "关闭设备时出错: " + e.getMessage());
            }
            
            // 等待一段时间确保设备完全释放
            Thread.sleep(3000);
            
            // 重新初始化设备
            device.init();
            Log.d(TAG, "设备重新初始化完成");
            
            // 验证设备状态
            return verifyDeviceHealth(device);
            
        } catch (InterruptedException e) {
            // 被中断：不再继续，保留线程的中断状态
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Log.w(TAG, "完全重置设备失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 重新创建设备实例
     */
    private static boolean tryRecreateDeviceInstance(UsbMassStorageDevice device, Context context) {
        try {
            // The caller's UsbDevice is the key used to find the same hardware in a fresh
            // enumeration; without it there is nothing to match, so the step fails.
            UsbDevice usbDevice = device.getUsbDevice();
            if (usbDevice == null) {
                Log.w(TAG, "无法获取原始USB设备");
                return false;
            }
            
            // 查找对应的USB存储设备
            UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(context);
            // An empty enumeration returns false. If initializing after a match fails, the scan
            // goes on, so each further matching entry triggers another
            // UsbDeviceHelper.initializeDevice call on the same caller instance.
            for (UsbMassStorageDevice newDevice : devices) {
                if (newDevice.getUsbDevice().equals(usbDevice)) {
                    // 设备已重新出现：初始化调用方持有的实例（只返回结果，新实例无法交给调用方）
                    if (UsbDeviceHelper.initializeDevice(device)) {
                        Log.i(TAG, "重新创建设备实例成功");
                        return true;
                    }
                }
            }
            
            return false;
            
        } catch (Exception e) {
            Log.w(TAG, "重新创建设备实例失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 延迟恢复
     */
    private static boolean tryDelayedRecovery(UsbMassStorageDevice device, int attempt) {
        try {
            // The wait is four times the base per round, from 4000 ms in round 1 up to 20000 ms in
            // round 5, and init runs only after it.
            long delay = RECOVERY_DELAY_MS * attempt * 2; // 递增延迟
            Log.d(TAG, "延迟恢复等待 " + delay + "ms");
            
            Thread.sleep(delay);
            
            // 尝试重新初始化
            device.init();
            
            return verifyDeviceHealth(device);
            
        } catch (InterruptedException e) {
            // 被中断：不再继续，保留线程的中断状态
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Log.w(TAG, "延迟恢复失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 验证设备健康状态
     */
    private static boolean verifyDeviceHealth(UsbMassStorageDevice device) {
        // Health means the first partition whose file system and root directory are both non-null
        // can list its root; reaching that point returns true even if listFiles returns null.
        try {
            // 尝试获取分区信息
            List<Partition> partitions = device.getPartitions();
            if (partitions == null || partitions.isEmpty()) {
                Log.w(TAG, "设备没有可用分区");
                return false;
            }
            
            // 尝试文件系统操作
            for (Partition partition : partitions) {
                // Each partition is checked in its own try, so an exception on one partition moves
                // on to the next instead of failing the whole check; if none passes, the result is
                // false.
                try {
                    FileSystem fileSystem = partition.getFileSystem();
                    if (fileSystem != null) {
                        UsbFile root = fileSystem.getRootDirectory();
                        if (root != null) {
                            // 尝试读取根目录
                            UsbFile[] files = root.listFiles();
                            Log.i(TAG, "设备健康检查通过，找到 " + (files != null ? files.length : 0) + " 个文件");
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "分区检查失败: " + e.getMessage());
                }
            }
            
            return false;
            
        } catch (Exception e) {
            Log.w(TAG, "设备健康检查失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 获取恢复建议
     */
    public static String generateRecoveryAdvice(UsbMassStorageDevice device) {
        // Builds a multi-line advice text: device name and IDs, eight fixed manual steps, and an
        // extra section for class-0 devices.
        StringBuilder advice = new StringBuilder();
        advice.append("USB设备恢复建议:\n\n");
        
        // A null device or a failing getter throws inside this try; the text built so far is kept
        // and the exception message is appended, so a string is always returned.
        try {
            UsbDevice usbDevice = device.getUsbDevice();
            advice.append("设备信息: ").append(usbDevice.getDeviceName()).append("\n");
            // IDs are printed as lowercase hex without padding, e.g. a vendor ID of 255 becomes
            // 0xff.
            advice.append("厂商ID: 0x").append(Integer.toHexString(usbDevice.getVendorId())).append("\n");
            advice.append("产品ID: 0x").append(Integer.toHexString(usbDevice.getProductId())).append("\n\n");
            
            advice.append("如果遇到'MAX RECOVERY ATTEMPTS'错误，请尝试以下步骤:\n");
            advice.append("1. 重新插拔U盘，等待5-10秒\n");
            advice.append("2. 检查U盘是否被其他程序占用\n");
            advice.append("3. 尝试更换USB端口或USB线\n");
            advice.append("4. 在电脑上检查U盘是否正常工作\n");
            advice.append("5. 尝试格式化U盘为FAT32格式\n");
            advice.append("6. 检查U盘是否有写保护开关\n");
            advice.append("7. 重启Android设备后重试\n");
            advice.append("8. 如果问题持续，考虑更换U盘\n\n");
            
            // 特殊建议
            if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                advice.append("⚠️ 检测到设备类为0，这是非标准设备:\n");
                advice.append("- 某些U盘在Android上兼容性较差\n");
                advice.append("- 建议使用标准USB Mass Storage协议的U盘\n");
                advice.append("- 可以尝试在电脑上重新格式化U盘\n\n");
            }
            
        } catch (Exception e) {
            advice.append("无法获取设备信息: ").append(e.getMessage()).append("\n");
        }
        
        return advice.toString();
    }
    
    /**
     * 检查错误信息是否属于可恢复的错误
     */
    public static boolean isRecoverableError(String error) {
        if (error == null) return false;
        
        // Matching is a case-insensitive substring test, so any message containing one of the five
        // phrases counts, e.g. "Read TIMEOUT on endpoint" matches via "timeout"; null returns
        // false.
        String lowerError = error.toLowerCase();
        return lowerError.contains("max recovery attempts") ||
               lowerError.contains("device not found") ||
               lowerError.contains("timeout") ||
               lowerError.contains("connection") ||
               lowerError.contains("communication");
    }
    
    /**
     * 执行自动恢复流程
     */
    public static boolean performAutomaticRecovery(UsbMassStorageDevice device, Context context) {
        // The guard checks a fixed message that contains "max recovery attempts", so it passes and
        // recovery always proceeds; no caller error text reaches this check.
        if (!isRecoverableError("MAX RECOVERY ATTEMPTS")) {
            Log.d(TAG, "错误不可恢复，跳过自动恢复");
            return false;
        }
        
        Log.i(TAG, "开始自动恢复流程...");
        // Copy2USB.staticCallback is called once before recovery and once after it with a success
        // or failure message, so the UI sees both the start and the outcome.
        Copy2USB.staticCallback(207, "检测到USB通信错误，正在尝试自动恢复...");
        
        boolean recovered = attemptDeviceRecovery(device, context);
        
        if (recovered) {
            Log.i(TAG, "自动恢复成功");
            Copy2USB.staticCallback(204, "USB设备恢复成功，可以继续传输");
        } else {
            Log.e(TAG, "自动恢复失败");
            Copy2USB.staticCallback(207, "自动恢复失败，请手动重新插拔U盘");
        }
        
        return recovered;
    }
}
