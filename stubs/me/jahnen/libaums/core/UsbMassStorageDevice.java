// Stand-in for libaums (USB mass storage library, served by no registry here). The stick is a
// device, so it stands in too: a UsbDevice with a mass-storage interface whose device name is the
// path of a FAT disk image. The file system work is real, done by fat32-lib on that image. As on a
// USB host, one open instance holds the device's interface until it is closed; another instance
// cannot open the device meanwhile.
package me.jahnen.libaums.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import me.jahnen.libaums.core.fs.fat32.Fat32FileSystem;
import me.jahnen.libaums.core.partition.Partition;

public class UsbMassStorageDevice {
    private static final int MASS_STORAGE_CLASS = 8;
    /** The open instance that holds each plugged device's interface. */
    private static final Map<UsbDevice, UsbMassStorageDevice> CLAIMS = new IdentityHashMap<>();

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final List<Partition> partitions = new ArrayList<>();
    private ImageDisk disk;

    private UsbMassStorageDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /** The attached devices that have a mass-storage interface. */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == MASS_STORAGE_CLASS) {
                    result.add(new UsbMassStorageDevice(usbManager, device));
                    break;
                }
            }
        }
        return result.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /** Opens the medium; it needs the app to hold USB permission for the device. */
    public void init() throws IOException {
        if (!usbManager.hasPermission(usbDevice)) {
            throw new IllegalStateException("Missing permission to access usb device: " + usbDevice.getDeviceName());
        }
        close();
        synchronized (CLAIMS) {
            UsbMassStorageDevice holder = CLAIMS.get(usbDevice);
            if (holder != null && holder != this) {
                throw new IOException("could not claim interface!");
            }
            CLAIMS.put(usbDevice, this);
        }
        disk = new ImageDisk(new File(usbDevice.getDeviceName()));
        try {
            // Only a FAT file system spanning the whole image is read, as one partition; libaums
            // also reads MBR and GPT partition tables and can find several partitions.
            partitions.add(new Partition(new Fat32FileSystem(disk)));
        } catch (IOException | RuntimeException e) {
            // no FAT file system on the medium: no usable partition
        }
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    /** Writes everything back to the medium and releases it. */
    public void close() throws IOException {
        try {
            for (Partition partition : partitions) {
                ((Fat32FileSystem) partition.getFileSystem()).close();
            }
        } finally {
            partitions.clear();
            if (disk != null && !disk.isClosed()) {
                disk.close();
            }
            disk = null;
            synchronized (CLAIMS) {
                CLAIMS.remove(usbDevice, this);
            }
        }
    }
}
