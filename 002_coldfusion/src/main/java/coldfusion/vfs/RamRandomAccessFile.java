/*
 * Presents in-memory file content as a RandomAccessFile. Each read, write, seek, length and close
 * call on this class goes to the wrapped content. The inherited descriptor is opened read-only on
 * one shared empty temporary file, used only because the super constructor needs a real file.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.vfs2.provider.ram.RamFileRandomAccessContent;

/**
 * A RandomAccessFile over an in-memory file's content. RandomAccessFile can only be built over a real
 * file, so it is opened (read-only) on an empty temporary file; every read, write and seek goes to the
 * in-memory content.
 */
public class RamRandomAccessFile extends RandomAccessFile {

    /**
     * Shared by all instances; recreated when it no longer exists, because the super constructor
     * must open an existing file in "r" mode.
     */
    private static File placeholder;

    private final RamFileRandomAccessContent content;

    public RamRandomAccessFile(RamFileRandomAccessContent content) throws IOException {
        super(placeholder(), "r");
        this.content = content;
    }

    /**
     * Synchronized so that concurrent constructors neither create two temp files nor see a
     * half-set field.
     */
    private static synchronized File placeholder() throws IOException {
        if (placeholder == null || !placeholder.exists()) {
            placeholder = File.createTempFile("ramfile", ".tmp");
            placeholder.deleteOnExit();
        }
        return placeholder;
    }

    public int read() throws IOException {
        // Returns -1 at or past the end, as RandomAccessFile.read does, instead of letting
        // readUnsignedByte fail at end of data.
        if (content.getFilePointer() >= content.length()) {
            return -1;
        }
        return content.readUnsignedByte();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // Example: length 10, pointer 7, len 5 gives left 3, so 3 bytes are read and 3 returned;
        // len 0 returns 0 even at the end, before the -1 check.
        long left = content.length() - content.getFilePointer();
        if (len == 0) {
            return 0;
        }
        if (left <= 0) {
            return -1;
        }
        int n = (int) Math.min(len, left);
        content.readFully(b, off, n);
        return n;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public void write(int b) throws IOException {
        content.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        content.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        content.write(b, 0, b.length);
    }

    public void seek(long pos) throws IOException {
        content.seek(pos);
    }

    public long getFilePointer() throws IOException {
        return content.getFilePointer();
    }

    public long length() throws IOException {
        return content.length();
    }

    public void setLength(long newLength) throws IOException {
        content.setLength(newLength);
    }

    public void close() throws IOException {
        try {
            // The finally still closes the placeholder descriptor when closing the content throws.
            content.close();
        } finally {
            super.close();
        }
    }
}
