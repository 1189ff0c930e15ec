/*
 * Supplies cffile's sandbox permission, which GenericTag's onTagStart checks under a security
 * manager. It also defines the error a single-path file operation raises, whose message is built
 * from the operation, the path and the cause's own message.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.RB;

import java.security.Permission;

/**
 * Handler of cffile.
 */
public class FileTag extends GenericTag {

    /**
     * A single static instance serves every FileTag handler.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cffile");

    protected Permission getPermission() {
        return tp;
    }

    /**
     * A file operation (create, read, write, ...) on one path that failed.
     */
    public static class SingleFileOperationException extends ApplicationException {
        public String operation;
        public String path;
        public Throwable rootCause;

        public SingleFileOperationException(String operation, Throwable cause, String path) {
            super(cause);
            this.operation = operation;
            this.rootCause = cause;
            this.path = path;
        }

        /**
         * A null cause gives an empty last argument rather than a NullPointerException.
         */
        public String getMessage() {
            return RB.getString(FileTag.class, "SingleFileOperationException", operation, path,
                    rootCause == null ? "" : rootCause.getMessage());
        }
    }
}
