package coldfusion.runtime;

import coldfusion.util.FastHashtable;

import java.util.Date;

/**
 * The lookup table of a switch with constant case values: case value to case
 * number. Strings are matched without regard to case. The add methods return
 * the table so that a page's static initializer can chain them.
 */
public class SwitchTable extends FastHashtable {

    public SwitchTable() {
    }

    public SwitchTable addDoubleCase(double value, int caseNumber) {
        put(Double.valueOf(value), Integer.valueOf(caseNumber));
        return this;
    }

    public SwitchTable addStringCase(String value, int caseNumber) {
        put(value.toUpperCase(), Integer.valueOf(caseNumber));
        return this;
    }

    public SwitchTable addDateCase(Date value, int caseNumber) {
        put(value, Integer.valueOf(caseNumber));
        return this;
    }

    public Object get(Object key) {
        return super.get(key instanceof String ? ((String) key).toUpperCase() : key);
    }
}
