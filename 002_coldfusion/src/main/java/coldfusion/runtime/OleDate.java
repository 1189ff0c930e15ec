package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date (no time of day).
 */
public class OleDate extends Date {

    public OleDate(long time) {
        super(time);
    }
}
