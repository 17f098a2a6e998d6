/*
 * Brings a libaums mass-storage device to a state where a partition with a readable root directory
 * can be used, and produces logs or text reports when it cannot. initializeDevice runs four init
 * strategies in a fixed order and stops at the first that succeeds. When the device reports no
 * partitions, findUsablePartition calls that chain up to MAX_RETRY_ATTEMPTS times, then returns
 * the first partition whose file system opens. isDeviceUsable wraps findUsablePartition as a
 * yes/no check. getDeviceInfo, logDeviceInfo and getDetailedDeviceDiagnostics read and format
 * device state, and the detailed report also calls init itself. Public methods report failure as
 * false, null or an error string rather than by throwing, and several paths block the calling
 * thread with Thread.sleep.
 */
package com.valsavia.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.List;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.partition.Partition;

/**
 * USB Device Helper
 * Provides tools for handling USB device compatibility issues
 * 
 * Features:
 * - Device initialization retry mechanism
 * - Multiple initialization strategies
 * - Device usability detection
 * - Partition detection
 */
public class UsbDeviceHelper {
    
    private static final String TAG = "UsbDeviceHelper";
    /**
     * Shared by tryDelayedInit (three timed init attempts) and findUsablePartition (three rounds
     * of the whole initializeDevice chain), so changing it changes both counts.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    /**
     * Base delay unit in milliseconds, multiplied by the attempt number in tryDelayedInit.
     */
    private static final long RETRY_DELAY_MS = 500;
    
    /**
     * Try multiple methods to initialize USB device
     * @param device USB mass storage device
     * @return true if initialization successful, false if all methods failed
     */
    public static boolean initializeDevice(UsbMassStorageDevice device) {
        // A null device fails at once, before any strategy runs or sleeps.
        if (device == null) {
            Log.e(TAG, "Device is null");
            return false;
        }
        
        // Method 1: Direct initialization
        if (tryDirectInit(device)) {
            Log.i(TAG, "Direct initialization successful");
            // Direct success returns without any sleep; a throw-free init is enough here, whether
            // or not partitions were found.
            return true;
        }
        
        // Method 2: Retry with delay
        if (tryDelayedInit(device)) {
            Log.i(TAG, "Delayed initialization successful");
            return true;
        }
        
        // Method 3: Force reinitialization
        if (tryForceResetInit(device)) {
            Log.i(TAG, "Force reset initialization successful");
            return true;
        }
        
        // Method 4: Recovery attempts fix
        if (tryRecoveryAttemptsFix(device)) {
            Log.i(TAG, "Recovery attempts fix successful");
            return true;
        }
        
        // Reached only after all four strategies returned false; in the worst case that costs
        // about six seconds of sleeping (3 s delayed, 1 s force reset, 2 s recovery) plus the time
        // of every init call.
        Log.e(TAG, "All initialization methods failed");
        // An interrupt during tryDelayedInit also ends here, because the restored flag makes the
        // later sleeps throw at once, so force reset and recovery return false without reaching
        // init.
        return false;
    }
    
    /**
     * Close the device, wait, reinitialize it and check that partitions are found
     */
    private static boolean tryRecoveryAttemptsFix(UsbMassStorageDevice device) {
        try {
            // Differs from tryForceResetInit in its longer 2000 ms pause and in requiring a
            // non-empty partition list after init, not just an init that did not throw.
            Log.d(TAG, "Attempting recovery attempts fix...");
            
            // First close if not closed
            try {
                // A failing close is logged and ignored, so a device that was never opened still
                // proceeds to the pause and init.
                device.close();
                Log.d(TAG, "Device closed for recovery");
            } catch (Exception e) {
                Log.d(TAG, "Device close failed during recovery: " + e.getMessage());
            }
            
            // Wait longer for recovery
            Thread.sleep(2000);
            
            // Try reinitialize
            device.init();
            Log.i(TAG, "Recovery attempts fix - device reinitialized");
            
            // Null or empty partitions yield false even though init succeeded; the device is left
            // in its re-initialized state.
            List<Partition> partitions = device.getPartitions();
            if (partitions != null && !partitions.isEmpty()) {
                Log.i(TAG, "Recovery attempts fix successful - partitions found");
                return true;
            }
            
            return false;
            
        } catch (InterruptedException e) {
            // Interrupted: stop here and keep the thread's interrupt status
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Log.d(TAG, "Recovery attempts fix failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Force reinitialize USB device
     */
    private static boolean tryForceResetInit(UsbMassStorageDevice device) {
        // Success means only that init did not throw after close and a 1000 ms pause; partitions
        // are not checked here.
        try {
            // Close device first (if possible)
            try {
                // As in the recovery strategy, an exception from close does not stop the
                // reinitialization.
                device.close();
                Log.d(TAG, "Device closed successfully");
            } catch (Exception e) {
                Log.d(TAG, "Device close failed (may not be open): " + e.getMessage());
            }
            
            // Wait a bit
            Thread.sleep(1000);
            
            // Reinitialize
            device.init();
            Log.i(TAG, "Force reset initialization successful");
            return true;
        } catch (InterruptedException e) {
            // Interrupted: stop here and keep the thread's interrupt status
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Log.d(TAG, "Force reset initialization failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Find best available partition
     * @param device USB mass storage device
     * @return Available partition, or null if none found
     */
    public static Partition findUsablePartition(UsbMassStorageDevice device) {
        // A null device returns null without logging diagnostics or attempting initialization.
        if (device == null) {
            Log.e(TAG, "Device is null");
            return null;
        }
        
        try {
            // Log diagnostic information
            logDeviceInfo(device);
            
            List<Partition> partitions = device.getPartitions();
            Log.d(TAG, "Found " + (partitions != null ? partitions.size() : 0) + " partitions");
            
            // Only a null or empty list triggers reinitialization; a non-empty list goes straight
            // to the file system checks below.
            if (partitions == null || partitions.isEmpty()) {
                // If no partitions, try to reinitialize
                Log.w(TAG, "No partitions found, trying to reinitialize device");
                boolean reinitSuccess = false;
                
                // Each round runs the full initializeDevice chain and succeeds only if partitions
                // then appear, so an init that succeeds but still reports no partitions leads to
                // another round.
                for (int i = 1; i <= MAX_RETRY_ATTEMPTS && !reinitSuccess; i++) {
                    Log.d(TAG, "Reinitialization attempt " + i);
                    
                    if (initializeDevice(device)) {
                        partitions = device.getPartitions();
                        if (partitions != null && !partitions.isEmpty()) {
                            Log.i(TAG, "Reinitialization successful on attempt " + i);
                            reinitSuccess = true;
                            break;
                        }
                    }
                    
                    // Wait between retry attempts
                    if (i < MAX_RETRY_ATTEMPTS) {
                        try {
                            // No wait follows the third round, so with MAX_RETRY_ATTEMPTS = 3 the
                            // gaps add 3 s on top of the chains' own sleeps.
                            Thread.sleep(i * 1000); // Increasing delay: 1s, 2s
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the rounds with reinitSuccess still false, so
                            // control falls through to the diagnostic logging and a null result.
                            break;
                        }
                    }
                }
                
                if (!reinitSuccess) {
                    Log.e(TAG, "Still no partitions after reinitialization - possible causes:");
                    Log.e(TAG, "1. USB device hardware issue or connection problem");
                    Log.e(TAG, "2. Unsupported file system format");
                    Log.e(TAG, "3. Device not fully ready");
                    Log.e(TAG, "4. libaums library compatibility issue");
                    
                    // Log additional diagnostic information
                    String diagnostics = UsbDiagnosticTool.diagnoseSingleDevice(device);
                    // The report is only logged; the method still returns null.
                    Log.e(TAG, "Device diagnostics:\n" + diagnostics);
                    
                    return null;
                }
            }
            
            // Iterate through all partitions, find first available one
            for (int i = 0; i < partitions.size(); i++) {
                // Partitions are tried in list order, and the first whose file system and root
                // directory are both non-null wins, so partition 0 is preferred when it works.
                Partition partition = partitions.get(i);
                Log.d(TAG, "Checking partition " + i);
                
                try {
                    // Try to get file system to verify partition availability
                    FileSystem fileSystem = partition.getFileSystem();
                    if (fileSystem != null && fileSystem.getRootDirectory() != null) {
                        Log.i(TAG, "Found usable partition " + i);
                        return partition;
                    }
                } catch (Exception e) {
                    // An exception from one partition only skips it; the loop goes on to the next.
                    Log.w(TAG, "Partition " + i + " is not usable: " + e.getMessage());
                }
            }
            
            Log.e(TAG, "No usable partitions found");
            // Reached when partitions exist but none opens, including a list in which every
            // getFileSystem returned null.
            return null;
            
        } catch (Exception e) {
            // Any exception outside the per-partition checks, such as from getPartitions, becomes
            // a null result with the stack trace logged.
            Log.e(TAG, "Error finding partitions: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Check if device is available
     * @param device USB mass storage device
     * @return true if device is available and can be used
     */
    public static boolean isDeviceUsable(UsbMassStorageDevice device) {
        if (device == null) {
            return false;
        }
        
        try {
            // Check if device has available partitions
            List<Partition> partitions = device.getPartitions();
            // A device reporting no partitions is rejected here without the retry rounds that
            // findUsablePartition would run.
            if (partitions == null || partitions.isEmpty()) {
                return false;
            }
            
            // Check if at least one partition is usable
            return findUsablePartition(device) != null;
            
        } catch (Exception e) {
            Log.e(TAG, "Error checking device usability: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Get USB device information (for debugging)
     * @param device USB mass storage device
     * @return Device information string
     */
    public static String getDeviceInfo(UsbMassStorageDevice device) {
        if (device == null) {
            return "Device is null";
        }
        
        try {
            StringBuilder info = new StringBuilder();
            info.append("USB Device Info:\n");
            // IDs are written in decimal here, unlike the hexadecimal form in the two diagnostic
            // methods; vendor 4660 appears there as 0x1234.
            info.append("Vendor ID: ").append(device.getUsbDevice().getVendorId()).append("\n");
            info.append("Product ID: ").append(device.getUsbDevice().getProductId()).append("\n");
            info.append("Device Name: ").append(device.getUsbDevice().getDeviceName()).append("\n");
            
            List<Partition> partitions = device.getPartitions();
            info.append("Partitions: ").append(partitions != null ? partitions.size() : 0).append("\n");
            
            if (partitions != null && !partitions.isEmpty()) {
                for (int i = 0; i < partitions.size(); i++) {
                    Partition partition = partitions.get(i);
                    try {
                        FileSystem fs = partition.getFileSystem();
                        // A partition whose file system is null gets no line at all, so the listed
                        // indices can have gaps.
                        if (fs != null) {
                            info.append("Partition ").append(i).append(": ")
                                .append(fs.getVolumeLabel()).append("\n");
                        }
                    } catch (Exception e) {
                        // A failing partition is reported inline and the loop continues with the
                        // next.
                        info.append("Partition ").append(i).append(": Error - ")
                            .append(e.getMessage()).append("\n");
                    }
                }
            }
            
            return info.toString();
        } catch (Exception e) {
            // Any earlier failure, for example from getUsbDevice, discards everything built so far
            // and returns only this message.
            return "Error getting device info: " + e.getMessage();
        }
    }
    
    /**
     * Direct initialization
     */
    private static boolean tryDirectInit(UsbMassStorageDevice device) {
        try {
            // No pause and no partition check: any return from init without an exception counts as
            // success.
            device.init();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Direct initialization failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Delayed initialization retry
     */
    private static boolean tryDelayedInit(UsbMassStorageDevice device) {
        for (int i = 1; i <= MAX_RETRY_ATTEMPTS; i++) {
            try {
                // Attempts 1 to 3 wait 500, 1000 and 1500 ms, 3000 ms in total; the first init
                // that does not throw returns true.
                Thread.sleep(i * RETRY_DELAY_MS); // Increasing delay
                device.init();
                return true;
            } catch (InterruptedException e) {
                // Interrupted: stop here and keep the thread's interrupt status
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                Log.d(TAG, "Delayed initialization attempt " + i + " failed: " + e.getMessage());
            }
        }
        // All three attempts threw; each exception was only logged.
        return false;
    }
    
    /**
     * Recreate device object (requires UsbManager)
     */
    private static boolean tryRecreateDevice(UsbMassStorageDevice device) {
        // Returns false without touching the device; the try block holds only a log call.
        try {
            // Recreation needs a UsbManager instance, which is not available here
            Log.d(TAG, "Skipping device recreation due to context limitation");
            return false;
        } catch (Exception e) {
            Log.d(TAG, "Recreate device failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Log device information (for diagnostics)
     */
    private static void logDeviceInfo(UsbMassStorageDevice device) {
        try {
            // Everything here only writes to the log, and any exception, such as from
            // getUsbDevice, is caught below so the caller continues.
            UsbDevice usbDevice = device.getUsbDevice();
            Log.d(TAG, "=== USB Device Diagnostic Info ===");
            Log.d(TAG, "Vendor ID: 0x" + Integer.toHexString(usbDevice.getVendorId()));
            Log.d(TAG, "Product ID: 0x" + Integer.toHexString(usbDevice.getProductId()));
            Log.d(TAG, "Device Name: " + usbDevice.getDeviceName());
            Log.d(TAG, "Device Class: " + usbDevice.getDeviceClass());
            Log.d(TAG, "Device Subclass: " + usbDevice.getDeviceSubclass());
            Log.d(TAG, "Device Protocol: " + usbDevice.getDeviceProtocol());
            Log.d(TAG, "Interface Count: " + usbDevice.getInterfaceCount());
            
            // Additional diagnostics for class 0 devices
            if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                // USB_CLASS_PER_INTERFACE (0) means the class is declared per interface rather
                // than at device level; this is only logged as a warning.
                Log.w(TAG, "\u26a0\ufe0f WARNING: Device class is 0 - this may be a non-standard mass storage device");
                Log.w(TAG, "This device may not be compatible with standard USB Mass Storage protocols");
            }
            
            // Try to get partition count for diagnosis
            try {
                // The partition lookup has its own catch, so a failure here still lets the closing
                // marker be logged.
                List<Partition> partitions = device.getPartitions();
                Log.d(TAG, "Current partition count: " + (partitions != null ? partitions.size() : "null"));
            } catch (Exception e) {
                Log.d(TAG, "Error getting partitions: " + e.getMessage());
            }
            
            Log.d(TAG, "=== End Diagnostic Info ===");
        } catch (Exception e) {
            Log.e(TAG, "Error logging device info: " + e.getMessage());
        }
    }
    
    /**
     * Get detailed device diagnostic information (for troubleshooting)
     * @param device USB mass storage device
     * @return Detailed diagnostic report
     */
    public static String getDetailedDeviceDiagnostics(UsbMassStorageDevice device) {
        if (device == null) {
            return "Device is null";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("=== USB Device Detailed Diagnostics ===\n");
        
        try {
            UsbDevice usbDevice = device.getUsbDevice();
            
            sb.append("Vendor ID: 0x").append(Integer.toHexString(usbDevice.getVendorId())).append("\n");
            sb.append("Product ID: 0x").append(Integer.toHexString(usbDevice.getProductId())).append("\n");
            sb.append("Device Name: ").append(usbDevice.getDeviceName()).append("\n");
            sb.append("Device Class: ").append(usbDevice.getDeviceClass()).append("\n");
            sb.append("Device Subclass: ").append(usbDevice.getDeviceSubclass()).append("\n");
            sb.append("Device Protocol: ").append(usbDevice.getDeviceProtocol()).append("\n");
            sb.append("Interface Count: ").append(usbDevice.getInterfaceCount()).append("\n");
            
            // Try initialization
            try {
                // Unlike the other report methods, this one calls init on the device, changing its
                // state as a side effect of building the report.
                device.init();
                sb.append("Device initialization: SUCCESS\n");
            } catch (Exception e) {
                sb.append("Device initialization: FAILED - ").append(e.getMessage()).append("\n");
            }
            
            // Try getting partitions
            try {
                List<Partition> partitions = device.getPartitions();
                // A null list prints the word null instead of a count, which sets it apart from an
                // empty list's 0.
                sb.append("Partition count: ").append(partitions != null ? partitions.size() : "null").append("\n");
                
                if (partitions != null && !partitions.isEmpty()) {
                    for (int i = 0; i < partitions.size(); i++) {
                        Partition partition = partitions.get(i);
                        try {
                            FileSystem fs = partition.getFileSystem();
                            if (fs != null) {
                                sb.append("Partition ").append(i).append(": ")
                                  .append(fs.getVolumeLabel()).append("\n");
                            } else {
                                // Unlike getDeviceInfo, a null file system is reported explicitly,
                                // so every partition index gets a line.
                                sb.append("Partition ").append(i).append(": FileSystem is null\n");
                            }
                        } catch (Exception e) {
                            sb.append("Partition ").append(i).append(": Error - ")
                              .append(e.getMessage()).append("\n");
                        }
                    }
                }
            } catch (Exception e) {
                sb.append("Error getting partitions: ").append(e.getMessage()).append("\n");
            }
            
        } catch (Exception e) {
            // Text appended before the failure is kept, and the footer below is always added.
            sb.append("Error in diagnostics: ").append(e.getMessage()).append("\n");
        }
        
        sb.append("=== End Diagnostics ===");
        return sb.toString();
    }
}
