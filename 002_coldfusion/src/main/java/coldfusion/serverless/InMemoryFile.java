package coldfusion.serverless;

import java.io.File;

/**
 * A file whose content is held in memory; InMemoryOutputStream fills it.
 */
public class InMemoryFile extends File {

    private byte[] content = new byte[0];

    public InMemoryFile(String name, File f) {
        super(f.getPath());
    }

    public synchronized byte[] read() {
        return content;
    }

    public synchronized void write(byte[] bytes) {
        content = bytes;
    }
}
