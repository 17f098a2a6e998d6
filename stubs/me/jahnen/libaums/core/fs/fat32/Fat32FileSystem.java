// Stand-in for libaums (served by no registry here): the FAT file system of the stick, over
// fat32-lib. fat32-lib answers -1 for total and free space, so those come from the boot sector (read
// once, when mounted) and the FAT read off the medium (every change is written through to it, see
// Fat32UsbFile).
package me.jahnen.libaums.core.fs.fat32;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;

/**
 * Unlike libaums's own Fat32FileSystem, which reads FAT32 only, this stub mounts any FAT type
 * through fat32-lib and reports FAT32, FAT16 and any other type as 0x0C, 0x06 and 0x01.
 */
public class Fat32FileSystem implements FileSystem {
    private final BlockDevice device;
    private final FatFileSystem fat;
    private final Fat32UsbFile root;
    private final Layout layout;

    public Fat32FileSystem(BlockDevice device) throws IOException {
        this.device = device;
        this.fat = FatFileSystem.read(device, false);
        this.root = new Fat32UsbFile(fat, null, null, fat.getRoot());
        this.layout = layout();
    }

    @Override
    public UsbFile getRootDirectory() {
        return root;
    }

    @Override
    public String getVolumeLabel() {
        return fat.getVolumeLabel();
    }

    @Override
    public long getCapacity() {
        // This counts data clusters only, where libaums gives total sectors times bytes per
        // sector, which also takes in the reserved, FAT and root-folder sectors.
        return layout.clusterCount * layout.bytesPerCluster;
    }

    @Override
    public long getFreeSpace() {
        // This scans the first FAT on each call, where libaums takes the free cluster count from
        // the FSInfo sector; a failed read gives -1.
        try {
            ByteBuffer table = ByteBuffer.allocate((int) layout.fatBytes).order(ByteOrder.LITTLE_ENDIAN);
            device.read(layout.fatOffset, table);
            long free = 0;
            for (long cluster = 2; cluster < layout.clusterCount + 2; cluster++) {
                if (entry(table, cluster) == 0) {
                    free++;
                }
            }
            return free * layout.bytesPerCluster;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int getType() {
        FatType type = fat.getFatType();
        return type == FatType.FAT32 ? 0x0C : type == FatType.FAT16 ? 0x06 : 0x01;
    }

    /** Writes everything back to the medium. */
    public void close() throws IOException {
        fat.close();
    }

    private long entry(ByteBuffer table, long cluster) {
        switch (fat.getFatType()) {
            case FAT32:
                return table.getInt((int) (cluster * 4)) & 0x0FFFFFFFL;
            case FAT16:
                return table.getShort((int) (cluster * 2)) & 0xFFFFL;
            default:
                int value = table.getShort((int) (cluster + cluster / 2)) & 0xFFFF;
                return (cluster & 1) == 0 ? value & 0xFFF : value >> 4;
        }
    }

    private Layout layout() throws IOException {
        ByteBuffer boot = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        device.read(0, boot);
        Layout layout = new Layout();
        int bytesPerSector = boot.getShort(11) & 0xFFFF;
        int sectorsPerCluster = boot.get(13) & 0xFF;
        int reservedSectors = boot.getShort(14) & 0xFFFF;
        int fatCount = boot.get(16) & 0xFF;
        int rootEntries = boot.getShort(17) & 0xFFFF;
        long totalSectors = boot.getShort(19) & 0xFFFF;
        if (totalSectors == 0) {
            totalSectors = boot.getInt(32) & 0xFFFFFFFFL;
        }
        long sectorsPerFat = boot.getShort(22) & 0xFFFF;
        if (sectorsPerFat == 0) {
            sectorsPerFat = boot.getInt(36) & 0xFFFFFFFFL;
        }
        long rootDirSectors = (rootEntries * 32L + bytesPerSector - 1) / bytesPerSector;
        long dataSectors = totalSectors - reservedSectors - fatCount * sectorsPerFat - rootDirSectors;
        layout.bytesPerCluster = (long) bytesPerSector * sectorsPerCluster;
        layout.clusterCount = dataSectors / sectorsPerCluster;
        layout.fatOffset = (long) reservedSectors * bytesPerSector;
        layout.fatBytes = sectorsPerFat * bytesPerSector;
        return layout;
    }

    private static class Layout {
        long bytesPerCluster;
        long clusterCount;
        long fatOffset;
        long fatBytes;
    }
}
