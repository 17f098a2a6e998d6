// Stand-in for libaums (served by no registry here): reads a file on the stick from its start.
package me.jahnen.libaums.core.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class UsbFileInputStream extends InputStream {
    private final UsbFile file;
    private long position;

    public UsbFileInputStream(UsbFile file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long left = file.getLength() - position;
        if (left <= 0) {
            return -1;
        }
        int count = (int) Math.min(len, left);
        file.read(position, ByteBuffer.wrap(b, off, count));
        position += count;
        return count;
    }
}
