/*
 * Each argument is stored in the underlying Struct as a Variable cell, and the same cell is
 * appended to an order list, so named and positional access reach one cell. Reads unwrap the
 * cell's value. The Map views (size, keySet, values, entrySet) are rebuilt from the order list on
 * every call and skip cells that are not defined. Every write goes through cellOf, which creates
 * the cell when a name is first used.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Collection;

/**
 * ARGUMENTS of a function call: named and positional (1-based from CFML,
 * 0-based from compiled code). Each argument is a Variable cell, so the
 * function's code and the scope share it; get() gives the value.
 */
public class ArgumentCollection extends Struct {

    /**
     * Cells in insertion order, so index 0 is the first argument put. remove takes a cell out of
     * this list too, which shifts later positions down by one.
     */
    private final ArrayList<Variable> order = new ArrayList<Variable>();

    public ArgumentCollection() {
        super();
    }

    /** Arguments by name, in order: names[i] takes values[i]. */
    public ArgumentCollection(Object[] names, Object[] values) {
        super();
        for (int i = 0; i < names.length; i++) {
            // Names past the end of values, or every name when values is null, still get a cell,
            // put with null.
            put(names[i], values != null && i < values.length ? values[i] : null);
        }
    }

    /**
     * Returns the existing cell for k, or creates, stores and appends a new one. Because of this,
     * getVariable(String) creates a cell just by being asked for it.
     */
    private Variable cellOf(Object k) {
        Object o = super.get(k);
        if (o instanceof Variable) {
            return (Variable) o;
        }
        Variable v = new Variable(String.valueOf(k));
        v.inScope = true;
        super.put(k, v);
        order.add(v);
        return v;
    }

    public Object get(Object k) {
        Object o = super.get(k);
        return o instanceof Variable ? ((Variable) o).value : o;
    }

    public Object get(int index) {
        // Positions past the end give null. A negative index still throws from ArrayList.
        return index < order.size() ? order.get(index).value : null;
    }

    public Variable getVariable(int index) {
        return order.get(index);
    }

    public Variable getVariable(String name) {
        return cellOf(name);
    }

    public Object put(Object k, Object value) {
        Variable v = cellOf(k);
        Object old = v.value;
        v.set(value);
        return old;
    }

    public boolean containsKey(Object k) {
        Object o = super.get(k);
        // A cell that exists but reports isDefined false counts as absent.
        return o instanceof Variable && ((Variable) o).isDefined();
    }

    public Object remove(Object k) {
        Object o = super.remove(k);
        if (o instanceof Variable) {
            order.remove(o);
            Object old = ((Variable) o).value;
            ((Variable) o).value = null;
            return old;
        }
        return o;
    }

    /** arguments[pos]: a number is a position from 1, anything else a name. */
    public Object arrayGetAt(Object pos) {
        Integer index = coldfusion.util.Utils.parseInteger(pos);
        Object value;
        if (index != null) {
            // With three arguments, arguments[2] reads order.get(1), while arguments[0] or
            // arguments[4] throws.
            if (index < 1 || index > order.size()) {
                throw new InvalidArrayIndexException(index, order.size());
            }
            value = order.get(index - 1).value;
        } else {
            value = get(Cast._String(pos));
        }
        // A null value is reported as undefined, the same as a missing name.
        if (value == null) {
            throw new UndefinedElementException(this, Cast._String(pos));
        }
        return value;
    }

    private Map view() {
        Map m = new LinkedHashMap();
        for (Variable v : order) {
            if (v.isDefined()) m.put(v.name, v.value);
        }
        return m;
    }

    public int size() {
        return view().size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Set keySet() {
        return view().keySet();
    }

    public Collection values() {
        return view().values();
    }

    public Set entrySet() {
        return view().entrySet();
    }

    public void clear() {
        // Both the order list and the Struct are emptied, so the two stay in step.
        order.clear();
        super.clear();
    }
}
