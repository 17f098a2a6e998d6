/*
 * Builds Chinese text reports that help find out why the libaums library does not recognise a USB
 * stick. The full diagnosis asks UsbManager for every attached USB device, then asks libaums for
 * mass-storage devices and passes each one to the single-device check. That check initialises the
 * device, warns about class 0, walks its partitions and file systems, and then closes it. The two
 * other public methods take a libaums device directly: one prints the descriptor class, subclass,
 * protocol and each interface, and the other turns the class value and the partition results into
 * troubleshooting steps. No state is shared between calls, since each method builds its own
 * StringBuilder and turns caught exceptions into report lines instead of throwing them.
 */
package com.valsavia.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.partition.Partition;

/**
 * USB设备诊断工具
 * 用于排查libaums库识别U盘的问题
 */
public class UsbDiagnosticTool {
    
    /**
     * Log tag, used only when the full diagnosis logs a caught exception.
     */
    private static final String TAG = "UsbDiagnosticTool";
    
    /**
     * 执行完整的USB设备诊断
     * @param context Android Context
     * @return 诊断报告
     */
    public static String performFullDiagnosis(Context context) {
        StringBuilder report = new StringBuilder();
        report.append("=== USB设备完整诊断报告 ===\n\n");
        
        // Everything after the header sits in one try, so an exception from the service lookup or
        // from libaums enumeration cuts the listing short, but the closing footer is still
        // appended.
        try {
            // 1. 检查USB管理器
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Without a USB service the report returns here with only the header and this line,
            // and without the closing footer.
            if (usbManager == null) {
                report.append("❌ USB管理器不可用\n");
                return report.toString();
            }
            
            report.append("✅ USB管理器可用\n");
            
            // 2. 获取设备列表
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            // This count covers every attached USB device, not only storage, so it and the libaums
            // count below are reported separately and need not match.
            report.append("📱 检测到 ").append(deviceList.size()).append(" 个USB设备\n");
            
            // 列出所有设备
            for (UsbDevice device : deviceList.values()) {
                // IDs are printed as unpadded lowercase hex, so a vendor ID of 171 appears as
                // 0xab.
                report.append("  - ").append(device.getDeviceName())
                      .append(" (VID: 0x").append(Integer.toHexString(device.getVendorId()))
                      .append(", PID: 0x").append(Integer.toHexString(device.getProductId())).append(")\n");
            }
            
            // 3. 使用libaums检测
            UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(context);
            // An empty array still reaches the footer, with no per-device sections.
            report.append("\n💾 检测到 ").append(storageDevices.length).append(" 个大容量存储设备\n");
            
            for (int i = 0; i < storageDevices.length; i++) {
                UsbMassStorageDevice device = storageDevices[i];
                // Devices are numbered from 1 in the report, while partitions inside each device
                // are numbered from 0.
                report.append("\n--- 设备 ").append(i + 1).append(" ---\n");
                // Each device is initialised, and closed again, inside diagnoseSingleDevice.
                report.append(diagnoseSingleDevice(device));
            }
            
        } catch (Exception e) {
            // If the exception has no message, StringBuilder appends the text "null".
            report.append("❌ 诊断过程中发生错误: ").append(e.getMessage()).append("\n");
            Log.e(TAG, "Diagnosis error", e);
        }
        
        report.append("\n=== 诊断完成 ===\n");
        return report.toString();
    }
    
    /**
     * 诊断单个USB存储设备
     * @param device USB存储设备
     * @return 设备诊断信息
     */
    public static String diagnoseSingleDevice(UsbMassStorageDevice device) {
        // Descriptor fields are written before init so that they still appear when initialisation
        // fails.
        StringBuilder info = new StringBuilder();
        
        try {
            // 获取设备基本信息
            UsbDevice usbDevice = device.getUsbDevice();
            info.append("设备名称: ").append(usbDevice.getDeviceName()).append("\n");
            info.append("厂商ID: 0x").append(Integer.toHexString(usbDevice.getVendorId())).append("\n");
            info.append("产品ID: 0x").append(Integer.toHexString(usbDevice.getProductId())).append("\n");
            info.append("设备类: ").append(usbDevice.getDeviceClass()).append("\n");
            info.append("设备子类: ").append(usbDevice.getDeviceSubclass()).append("\n");
            info.append("设备协议: ").append(usbDevice.getDeviceProtocol()).append("\n");
            info.append("接口数量: ").append(usbDevice.getInterfaceCount()).append("\n");
            
            // 检查设备初始化
            try {
                // Partitions are read only after a successful init. On failure the method returns
                // at once with the descriptor lines and the error, and the close call further down
                // is not reached.
                device.init();
                info.append("✅ 设备初始化成功\n");
            } catch (Exception e) {
                info.append("❌ 设备初始化失败: ").append(e.getMessage()).append("\n");
                return info.toString();
            }
            
            // 检查设备类是否为0（非标准设备）
            if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                // USB_CLASS_PER_INTERFACE is 0, which means the class is declared on each
                // interface instead of on the device. The advice is only a warning, and the
                // partition check still runs after it.
                info.append("⚠️ 设备类为0 - 这可能是非标准大容量存储设备\n");
                info.append("建议:\n");
                info.append("  1. 检查U盘是否支持USB Mass Storage协议\n");
                info.append("  2. 尝试在电脑上重新格式化U盘\n");
                info.append("  3. 检查U盘是否有特殊模式需要切换\n");
                info.append("  4. 某些U盘可能需要特定的驱动程序\n\n");
            }
            
            // 获取分区信息
            try {
                List<Partition> partitions = device.getPartitions();
                // A null list and an empty list are reported separately, and only the empty case
                // gets the list of likely causes.
                if (partitions == null) {
                    info.append("❌ 分区列表为null\n");
                } else if (partitions.isEmpty()) {
                    info.append("⚠️ 没有找到分区\n");
                    info.append("可能原因:\n");
                    info.append("  1. U盘未格式化或格式不支持\n");
                    info.append("  2. U盘硬件问题\n");
                    info.append("  3. 设备未完全准备好\n");
                    info.append("  4. libaums库兼容性问题\n");
                    info.append("  5. 设备类为0的非标准设备\n");
                    
                    // Class 0 advice is repeated here only when no partitions were found, in
                    // addition to the general warning above.
                    if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                        info.append("\n🔧 针对设备类为0的特殊建议:\n");
                        info.append("  1. 尝试在电脑上使用磁盘管理工具检查U盘\n");
                        info.append("  2. 使用磁盘工具重新创建分区表\n");
                        info.append("  3. 检查U盘是否有写保护开关\n");
                        info.append("  4. 尝试使用不同的USB端口或USB线\n");
                        info.append("  5. 某些U盘可能需要特定的初始化序列\n");
                    }
                } else {
                    info.append("✅ 找到 ").append(partitions.size()).append(" 个分区\n");
                    for (int i = 0; i < partitions.size(); i++) {
                        Partition partition = partitions.get(i);
                        // Partitions are numbered from 0, unlike the device sections in the full
                        // report.
                        info.append("  分区 ").append(i).append(":\n");
                        
                        try {
                            // Each partition has its own try, so an exception from one partition's
                            // file system is reported for that partition and the loop moves on to
                            // the next.
                            FileSystem fs = partition.getFileSystem();
                            if (fs != null) {
                                info.append("    ✅ 文件系统: ").append(fs.getVolumeLabel()).append("\n");
                                // This only checks that getRootDirectory returns non-null; no
                                // directory contents are read.
                                info.append("    📁 根目录可访问: ").append(fs.getRootDirectory() != null ? "是" : "否").append("\n");
                            } else {
                                info.append("    ❌ 文件系统为null\n");
                            }
                        } catch (Exception e) {
                            info.append("    ❌ 分区访问错误: ").append(e.getMessage()).append("\n");
                        }
                    }
                }
            } catch (Exception e) {
                // Catches failures from getPartitions itself, after which execution still falls
                // through to close.
                info.append("❌ 获取分区失败: ").append(e.getMessage()).append("\n");
            }

            // 诊断完毕，释放设备（连接与接口）
            device.close();
            
        } catch (Exception e) {
            // Reached by exceptions outside the two inner tries, for example from getUsbDevice or
            // close; the lines collected so far are kept.
            info.append("❌ 设备诊断失败: ").append(e.getMessage()).append("\n");
        }
        
        return info.toString();
    }
    
    /**
     * 检查特定设备类别的兼容性
     * @param device USB存储设备
     * @return 兼容性报告
     */
    public static String checkDeviceCompatibility(UsbMassStorageDevice device) {
        // Reads only descriptor values from the UsbDevice and never calls init or close on the
        // libaums device.
        StringBuilder report = new StringBuilder();
        report.append("=== 设备兼容性检查 ===\n");
        
        try {
            UsbDevice usbDevice = device.getUsbDevice();
            
            // 检查设备类
            int deviceClass = usbDevice.getDeviceClass();
            // 8 is the USB mass-storage class code. Any other value, including 0 where the class
            // is set per interface, is shown as a warning next to the expected value.
            if (deviceClass == 8) { // USB_CLASS_MASS_STORAGE
                report.append("✅ 设备类正确 (大容量存储)\n");
            } else {
                report.append("⚠️ 设备类: ").append(deviceClass).append(" (期望: 8)\n");
            }
            
            // 检查设备子类
            int deviceSubclass = usbDevice.getDeviceSubclass();
            report.append("设备子类: ").append(deviceSubclass).append("\n");
            
            // 检查设备协议
            int deviceProtocol = usbDevice.getDeviceProtocol();
            report.append("设备协议: ").append(deviceProtocol).append("\n");
            
            // 检查接口
            int interfaceCount = usbDevice.getInterfaceCount();
            report.append("接口数量: ").append(interfaceCount).append("\n");
            
            if (interfaceCount > 0) {
                // Each interface is read in its own try, so one failing index adds an error line
                // and the loop continues; with zero interfaces only the count line appears.
                for (int i = 0; i < interfaceCount; i++) {
                    try {
                        UsbInterface iface = usbDevice.getInterface(i);
                        report.append("  接口 ").append(i).append(": ")
                              .append("类=").append(iface.getInterfaceClass())
                              .append(", 子类=").append(iface.getInterfaceSubclass())
                              .append(", 协议=").append(iface.getInterfaceProtocol()).append("\n");
                    } catch (Exception e) {
                        report.append("  接口 ").append(i).append(": 访问错误 - ").append(e.getMessage()).append("\n");
                    }
                }
            }
            
        } catch (Exception e) {
            // An exception before the interface loop, for example from getUsbDevice, leaves only
            // the header and whatever lines were already written.
            report.append("❌ 兼容性检查失败: ").append(e.getMessage()).append("\n");
        }
        
        return report.toString();
    }
    
    /**
     * 生成故障排除建议
     * @param device USB存储设备
     * @return 故障排除建议
     */
    public static String generateTroubleshootingAdvice(UsbMassStorageDevice device) {
        // Combines the class value and the partition state into advice without writing any
        // descriptor detail beyond VID, PID and class.
        StringBuilder advice = new StringBuilder();
        advice.append("=== 故障排除建议 ===\n\n");
        
        try {
            UsbDevice usbDevice = device.getUsbDevice();
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            int deviceClass = usbDevice.getDeviceClass();
            
            advice.append("设备信息: VID=0x").append(Integer.toHexString(vid))
                  .append(", PID=0x").append(Integer.toHexString(pid))
                  .append(", 设备类=").append(deviceClass).append("\n\n");
            
            // Class 0 advice is added before the partition check and does not depend on whether
            // partitions are found.
            if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                advice.append("🚨 检测到设备类为0的非标准设备\n");
                advice.append("这种情况通常表示:\n");
                advice.append("1. U盘可能使用了非标准的USB Mass Storage协议\n");
                advice.append("2. 设备可能需要特殊的初始化序列\n");
                advice.append("3. 某些U盘在Android上兼容性较差\n\n");
                
                advice.append("🔧 针对此设备的特殊解决方案:\n");
                advice.append("1. 在电脑上使用磁盘管理工具检查U盘状态\n");
                advice.append("2. 尝试重新格式化U盘为FAT32格式\n");
                advice.append("3. 使用磁盘工具重新创建分区表\n");
                advice.append("4. 检查U盘是否有写保护开关\n");
                advice.append("5. 尝试使用不同的USB端口\n");
                advice.append("6. 某些U盘可能需要特定的驱动程序\n");
                advice.append("7. 考虑更换为兼容性更好的U盘品牌\n\n");
            }
            
            // No init is called here, so the partition list is whatever the device object already
            // holds. An exception here skips all partition advice and ends in the catch below.
            List<Partition> partitions = device.getPartitions();
            // A null list and an empty list get the same advice here, unlike the single-device
            // diagnosis.
            if (partitions == null || partitions.isEmpty()) {
                advice.append("🔧 没有找到分区 - 建议操作:\n");
                
                advice.append("1. 重新插拔U盘，等待5-10秒后再试\n");
                advice.append("2. 在电脑上检查U盘是否正常工作\n");
                advice.append("3. 尝试格式化U盘为FAT32格式\n");
                advice.append("4. 检查U盘是否有写保护\n");
                advice.append("5. 尝试使用不同的USB端口\n");
                advice.append("6. 检查U盘是否被其他程序占用\n\n");
                
            } else {
                advice.append("✅ 找到 ").append(partitions.size()).append(" 个分区\n");
                // Set if at least one partition has a non-null file system with a non-null root
                // directory.
                boolean hasValidPartition = false;
                
                for (int i = 0; i < partitions.size(); i++) {
                    try {
                        Partition partition = partitions.get(i);
                        FileSystem fs = partition.getFileSystem();
                        // A partition counts as usable only when both checks pass. A null file
                        // system or a null root is marked unusable, and an exception gets its own
                        // error line.
                        if (fs != null && fs.getRootDirectory() != null) {
                            hasValidPartition = true;
                            advice.append("✅ 分区 ").append(i).append(" 可用\n");
                        } else {
                            advice.append("❌ 分区 ").append(i).append(" 不可用\n");
                        }
                    } catch (Exception e) {
                        advice.append("❌ 分区 ").append(i).append(" 访问错误: ").append(e.getMessage()).append("\n");
                    }
                }
                
                // For example, with three partitions where 0 throws, 1 has a null file system and
                // 2 has a root directory, the flag is true and this block is skipped. It appears
                // only when no partition passed.
                if (!hasValidPartition) {
                    advice.append("\n🔧 所有分区都不可用 - 建议操作:\n");
                    advice.append("1. 重新格式化U盘\n");
                    advice.append("2. 检查U盘文件系统格式\n");
                    advice.append("3. 尝试在电脑上修复U盘\n");
                }
            }
            
        } catch (Exception e) {
            // Any exception from the descriptor reads or from getPartitions ends the advice here,
            // keeping the lines already written.
            advice.append("❌ 无法生成建议: ").append(e.getMessage()).append("\n");
        }
        
        return advice.toString();
    }
}
