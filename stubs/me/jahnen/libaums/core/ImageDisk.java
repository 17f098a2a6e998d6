// Stand-in for the stick's medium (libaums is served by no registry here): the blocks of a FAT
// disk image. Like transfers to a real stick, reads and writes go on when the calling thread is
// interrupted (a cancelled copy still closes its file), which fat32-lib's FileDisk does not do.
package me.jahnen.libaums.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import de.waldheinz.fs.BlockDevice;

class ImageDisk implements BlockDevice {
    private final RandomAccessFile file;
    private boolean closed;

    ImageDisk(File image) throws IOException {
        file = new RandomAccessFile(image, "rw");
    }

    @Override
    public synchronized long getSize() throws IOException {
        return file.length();
    }

    @Override
    public synchronized void read(long devOffset, ByteBuffer dest) throws IOException {
        byte[] bytes = new byte[dest.remaining()];
        file.seek(devOffset);
        file.readFully(bytes);
        dest.put(bytes);
    }

    @Override
    public synchronized void write(long devOffset, ByteBuffer src) throws IOException {
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        file.seek(devOffset);
        file.write(bytes);
    }

    /**
     * RandomAccessFile keeps no buffer of its own, so writes need no flush here.
     */
    @Override
    public void flush() {
    }

    @Override
    public int getSectorSize() {
        return 512;
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
        file.close();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
