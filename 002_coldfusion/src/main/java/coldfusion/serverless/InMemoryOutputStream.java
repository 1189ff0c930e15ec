package coldfusion.serverless;

import java.io.ByteArrayOutputStream;

/**
 * Writes into an InMemoryFile: what was written replaces the file's content on close.
 */
public class InMemoryOutputStream extends ByteArrayOutputStream {

    private final InMemoryFile file;

    public InMemoryOutputStream(InMemoryFile file) {
        this.file = file;
    }

    public void close() {
        file.write(toByteArray());
    }
}
