package coldfusion.runtime;

import java.io.Writer;

/**
 * A page writer that is told when Java code (not CFML) writes to it.
 */
public abstract class CFOutput extends Writer {

    public abstract void isJava();
}
