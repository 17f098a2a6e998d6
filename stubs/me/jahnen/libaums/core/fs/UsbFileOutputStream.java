// Stand-in for libaums (served by no registry here): writes a file on the stick from its start,
// replacing what it held.
package me.jahnen.libaums.core.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbFileOutputStream extends OutputStream {
    private final UsbFile file;
    private long position;

    public UsbFileOutputStream(UsbFile file) {
        this.file = file;
        try {
            file.setLength(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(position, ByteBuffer.wrap(b, off, len));
        position += len;
    }

    @Override
    public void close() throws IOException {
        file.flush();
    }
}
