package coldfusion.vfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;

/**
 * What pages cannot reach yet (no file tags or functions): random access to an in-memory file, and the scheme rule.
 */
class VFileTest {

    @Test
    void schemesAreVfsSchemesNotDrives() {
        // Scheme names are matched without regard to case.
        assertTrue(VFile.isSchemeSupported("RAM"));
        // "C:\x" yields the scheme "C": a drive, not a VFS scheme
        assertFalse(VFile.isSchemeSupported("C"));
    }

    @Test
    void randomAccessToAnInMemoryFile() throws Exception {
        VFile f = new VFile("ram:///io/a.txt");
        try (OutputStream out = f.getOutputStream(false)) {
            out.write("hello world".getBytes("UTF-8"));
        }
        try (RandomAccessFile raf = VFSFileFactory.getRandomAccessFile(f, "rw")) {
            assertEquals(11, raf.length());
            // Offset 6 skips "hello " (6 bytes), so the next 5 bytes are "world".
            raf.seek(6);
            byte[] word = new byte[5];
            raf.readFully(word);
            assertArrayEquals("world".getBytes("UTF-8"), word);
            // The read of "world" ended exactly at byte 11, the end of the file, so one more read
            // gives -1.
            assertEquals(-1, raf.read());
            raf.seek(0);
            // write takes the low byte of its int, so this replaces 'h' with 'H' in place.
            raf.write('H');
            raf.seek(raf.length());
            // writeInt appends 4 bytes at the end, growing the file from 11 to 15 bytes; the input
            // stream below checks that length.
            raf.writeInt(7);
            raf.seek(11);
            assertEquals(7, raf.readInt());
        }
        try (InputStream in = VFSFileFactory.getInputStream(f)) {
            byte[] all = in.readAllBytes();
            assertEquals(15, all.length);
            assertEquals("Hello world", new String(all, 0, 11, "UTF-8"));
        }
    }
}
