// Stand-in for libaums (served by no registry here): a file or folder of the stick's FAT file
// system, over fat32-lib. The root has no entry and no parent. Like the library, each change is
// written through to the medium (a file's content when its stream closes).
package me.jahnen.libaums.core.fs.fat32;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import me.jahnen.libaums.core.fs.UsbFile;

/**
 * Unlike libaums, which handles FAT32 only, this stub wraps fat32-lib entries of any FAT type.
 */
public class Fat32UsbFile implements UsbFile {
    private final FatFileSystem fs;
    private final Fat32UsbFile parent;
    private final FatLfnDirectoryEntry entry;
    /** Set for the root only; other folders are read from their entry when used. */
    private final FatLfnDirectory rootDirectory;

    Fat32UsbFile(FatFileSystem fs, Fat32UsbFile parent, FatLfnDirectoryEntry entry, FatLfnDirectory rootDirectory) {
        this.fs = fs;
        this.parent = parent;
        this.entry = entry;
        this.rootDirectory = rootDirectory;
    }

    private Fat32UsbFile child(FatLfnDirectoryEntry child) {
        return new Fat32UsbFile(fs, this, child, null);
    }

    private FatLfnDirectory requireDirectory() throws IOException {
        if (entry == null) {
            return rootDirectory;
        }
        if (!entry.isDirectory()) {
            throw new IOException("Not a directory: " + getName());
        }
        return entry.getDirectory();
    }

    @Override
    public String getName() {
        return entry == null ? "/" : entry.getName();
    }

    @Override
    public void setName(String newName) throws IOException {
        if (!newName.equals(entry.getName())) {
            entry.setName(newName);
            fs.flush();
        }
    }

    @Override
    public boolean isDirectory() {
        return entry == null || entry.isDirectory();
    }

    @Override
    public long getLength() {
        try {
            // A folder reports 0 here, whereas libaums throws UnsupportedOperationException for a
            // directory's length.
            return isDirectory() ? 0 : entry.getFile().getLength();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public UsbFile getParent() {
        return parent;
    }

    @Override
    public UsbFile[] listFiles() throws IOException {
        List<UsbFile> files = new ArrayList<>();
        for (FsDirectoryEntry child : requireDirectory()) {
            String name = child.getName();
            if (!name.equals(".") && !name.equals("..")) {
                files.add(child((FatLfnDirectoryEntry) child));
            }
        }
        return files.toArray(new UsbFile[0]);
    }

    @Override
    public UsbFile createFile(String name) throws IOException {
        UsbFile file = child(requireDirectory().addFile(name));
        fs.flush();
        return file;
    }

    @Override
    public UsbFile createDirectory(String name) throws IOException {
        UsbFile dir = child(requireDirectory().addDirectory(name));
        fs.flush();
        return dir;
    }

    @Override
    public void delete() throws IOException {
        // For the root, parent is null, so this ends in a NullPointerException, where libaums
        // checks for the root and throws IllegalStateException.
        if (isDirectory()) {
            for (UsbFile child : listFiles()) {
                child.delete();
            }
        }
        parent.requireDirectory().remove(entry.getName());
        fs.flush();
    }

    @Override
    public void moveTo(UsbFile destination) throws IOException {
        entry.moveTo(((Fat32UsbFile) destination).requireDirectory(), entry.getName());
        fs.flush();
    }

    @Override
    public long createdAt() {
        try {
            return entry == null ? 0 : entry.getCreated();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public long lastModified() {
        try {
            return entry == null ? 0 : entry.getLastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public void read(long offset, ByteBuffer destination) throws IOException {
        entry.getFile().read(offset, destination);
    }

    @Override
    public void write(long offset, ByteBuffer source) throws IOException {
        entry.getFile().write(offset, source);
    }

    @Override
    public void setLength(long length) throws IOException {
        entry.getFile().setLength(length);
    }

    @Override
    public void flush() throws IOException {
        fs.flush();
    }

    /** The same entry of the same file system, however often it is listed. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Fat32UsbFile && ((Fat32UsbFile) other).entry == entry
                && (entry != null || ((Fat32UsbFile) other).rootDirectory == rootDirectory);
    }

    @Override
    public int hashCode() {
        return entry == null ? 0 : entry.hashCode();
    }
}
