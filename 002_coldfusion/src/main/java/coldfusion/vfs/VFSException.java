package coldfusion.vfs;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * A ram:// path used while the in-memory file system is off for the server.
 */
public class VFSException extends ApplicationException {

    public VFSException() {
    }

    public String getMessage() {
        return RB.getString(VFSException.class, "VFSException");
    }
}
