// Stand-in for libaums (served by no registry here): a file system on the stick.
package me.jahnen.libaums.core.fs;

public interface FileSystem {
    UsbFile getRootDirectory();

    String getVolumeLabel();

    long getCapacity();

    long getFreeSpace();

    /** The partition type code of the file system. */
    int getType();
}
