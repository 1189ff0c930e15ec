package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date and time; as a number, days since 1899-12-30 (local time).
 */
public class OleDateTime extends Date {

    public OleDateTime(long time) {
        super(time);
    }

    static double toDayNumber(Date d) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(1899, java.util.Calendar.DECEMBER, 30);
        long base = c.getTimeInMillis();
        long offset = java.util.TimeZone.getDefault().getOffset(d.getTime()) - java.util.TimeZone.getDefault().getOffset(base);
        return (d.getTime() + offset - base) / 86400000.0;
    }
}
