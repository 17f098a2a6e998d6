// Stand-in for libaums (served by no registry here): a file or folder on the stick.
package me.jahnen.libaums.core.fs;

import java.io.IOException;

public interface UsbFile {
    String getName();

    void setName(String newName) throws IOException;

    boolean isDirectory();

    /** The file's size in bytes; 0 for a folder. */
    long getLength();

    /** The parent folder; null for the root. */
    UsbFile getParent();

    UsbFile[] listFiles() throws IOException;

    UsbFile createFile(String name) throws IOException;

    UsbFile createDirectory(String name) throws IOException;

    /** Deletes the entry; a folder with all it holds. */
    void delete() throws IOException;

    void moveTo(UsbFile destination) throws IOException;

    long createdAt();

    long lastModified();

    void read(long offset, java.nio.ByteBuffer destination) throws IOException;

    void write(long offset, java.nio.ByteBuffer source) throws IOException;

    void setLength(long length) throws IOException;

    /** Writes what the file holds through to the medium. */
    void flush() throws IOException;
}
