package coldfusion.vfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Struct;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * In-memory files: paths that stay ram:// paths, and content written and read through VFSFileFactory.
 */
class VFileTest {

    @Test
    void pathsKeepTheRamForm() throws Exception {
        VFile f = new VFile("ram:///paths/sub/Dog.cfc");
        assertEquals("ram:///paths/sub/Dog.cfc", f.getPath());
        assertEquals("ram:///paths/sub/Dog.cfc", f.getAbsolutePath());
        assertEquals("Dog.cfc", f.getName());
        File parent = f.getParentFile();
        assertTrue(parent instanceof VFile);
        // TemplateProxyFactory resolves a sibling from the parent's absolute path
        assertEquals("ram:///paths/sub", parent.getAbsolutePath());
        assertTrue(VFile.isSchemeSupported("RAM"));
        // "C:\x" yields the scheme "C": a drive, not a VFS scheme
        assertFalse(VFile.isSchemeSupported("C"));
    }

    @Test
    void contentWrittenAndReadThroughTheFactory() throws Exception {
        VFile f = new VFile("ram:///io/a.txt");
        assertFalse(f.exists());
        try (OutputStream out = f.getOutputStream(false)) {
            out.write("hello".getBytes("UTF-8"));
        }
        try (OutputStream out = VFSFileFactory.getOutputStream(f, true)) {
            out.write(" world".getBytes("UTF-8"));
        }
        assertTrue(f.exists());
        assertTrue(f.isFile());
        assertTrue(f.getParentFile().isDirectory());
        assertEquals(11, f.length());
        try (InputStream in = VFSFileFactory.getInputStream(f)) {
            assertEquals("hello world", new String(in.readAllBytes(), "UTF-8"));
        }

        try (RandomAccessFile raf = VFSFileFactory.getRandomAccessFile(f, "rw")) {
            assertEquals(11, raf.length());
            raf.seek(6);
            byte[] word = new byte[5];
            raf.readFully(word);
            assertArrayEquals("world".getBytes("UTF-8"), word);
            assertEquals(-1, raf.read());
            raf.seek(0);
            raf.write('H');
            raf.seek(raf.length());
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

    @Test
    void factoryServesRamPathsWhileServerAndApplicationAllowThem() throws Exception {
        boolean[] serverOn = { true };
        RuntimeService service = (RuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { RuntimeService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("isInMemoryFileSystemEnabled")) {
                        return Boolean.valueOf(serverOn[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        RuntimeService oldService = ServiceFactory.getRuntimeService();
        FusionContext context = new FusionContext();
        context.setApplicationName("vfiletest");
        FusionContext oldContext = FusionContext.setCurrent(context);
        ServiceFactory.setRuntimeService(service);
        try {
            // a component's sibling, resolved from its parent as TemplateProxyFactory does
            File dog = VFSFileFactory.getFileObject("ram:///tp/a/Dog.cfc");
            File cat = VFSFileFactory.getFileObject(dog.getParentFile(), "Cat.cfc");
            assertTrue(cat instanceof VFile);
            assertEquals("ram:///tp/a/Cat.cfc", cat.getPath());
            assertEquals('/', VFSFileFactory.getSeperatorChar("ram:///tp/a/Dog.cfc"));
            assertFalse(VFSFileFactory.getFileObject("plain/Dog.cfc") instanceof VFile);

            Map settings = ApplicationScopeTracker.getApplicationScope("vfiletest").getApplicationSettingsMap();
            Struct fs = new Struct();
            fs.put("enabled", "no");
            settings.put("inMemoryFileSystem", fs);
            assertThrows(VFSApplicationException.class, () -> VFSFileFactory.getFileObject("ram:///tp/b.txt"));
            settings.remove("inMemoryFileSystem");

            serverOn[0] = false;
            assertThrows(VFSException.class, () -> VFSFileFactory.getFileObject("ram:///tp/b.txt"));
        } finally {
            ServiceFactory.setRuntimeService(oldService);
            FusionContext.setCurrent(oldContext);
        }
    }
}
