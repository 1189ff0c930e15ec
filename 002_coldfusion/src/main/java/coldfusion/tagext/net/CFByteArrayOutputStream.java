package coldfusion.tagext.net;

import java.io.ByteArrayOutputStream;

/**
 * The buffer a request body is assembled in, presized to the body's length.
 */
class CFByteArrayOutputStream extends ByteArrayOutputStream {

    CFByteArrayOutputStream(int size) {
        super(size);
    }
}
