package coldfusion.vfs;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * A ram:// path used while the in-memory file system is off for the application.
 */
public class VFSApplicationException extends ApplicationException {

    public VFSApplicationException() {
    }

    public String getMessage() {
        return RB.getString(VFSApplicationException.class, "VFSApplicationException");
    }
}
