/*
 * Stores a scope's variables as one Variable cell per case-insensitive Key in a private map, and
 * overrides the Map methods to read and write those cells rather than the inherited storage. A
 * cell can exist while undefined, and containsKey, size, keySet, values and entrySet count only
 * defined cells. Writes create cells but reads never do. Removal both detaches and empties a cell.
 * Equality is by identity.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A CFML scope: a map from case-insensitive names to Variable cells.
 * The Map methods see the values of the defined cells; getBacking() gives the
 * cells themselves (Key to Variable), and entrySet() gives the defined cells.
 */
public abstract class Scope extends HashMap {

    private final HashMap<Key, Variable> cells = new HashMap<Key, Variable>();

    /**
     * Any value that is not a Key becomes a Key from its string form, so a null key becomes the
     * name "null".
     */
    static Key toKey(Object k) {
        return k instanceof Key ? (Key) k : Key.getInstance(String.valueOf(k));
    }

    /** The cell of a name, created undefined when the scope has none. */
    Variable cell(Key key, String name) {
        Variable v = cells.get(key);
        if (v == null) {
            // Given a name, the new cell keeps that spelling; otherwise it is built from the Key
            // alone.
            v = name == null ? new Variable(key) : new Variable(name);
            v.inScope = true;
            cells.put(key, v);
        }
        return v;
    }

    /** Sets the cell of key to value and answers the cell. */
    public Variable bindInternal(Key key, Object value) {
        Variable v = cell(key, null);
        v.set(value);
        // Returning the cell gives the caller a handle that sees later writes to this name until
        // the name is removed.
        return v;
    }

    Variable findCell(Object k) {
        return cells.get(toKey(k));
    }

    public Map getBacking() {
        return cells;
    }

    public Object get(Object k) {
        // Reads the cell's value without the isDefined check that containsKey makes; a name with
        // no cell gives null.
        Variable v = cells.get(toKey(k));
        return v == null ? null : v.value;
    }

    public Object put(Object k, Object value) {
        Key key = toKey(k);
        Variable v = cell(key, null);
        // The old value is read before set, so the caller gets whatever the cell held, even when
        // the cell was only just created.
        Object old = v.value;
        v.set(value);
        return old;
    }

    public void put_Final(String k, Object value) {
        // Passing the name keeps its spelling on a new cell, and markFinal comes after set so the
        // value is in place first.
        Variable v = cell(toKey(k), k);
        v.set(value);
        v.markFinal();
    }

    public boolean containsKey(Object k) {
        Variable v = cells.get(toKey(k));
        return v != null && v.isDefined();
    }

    public boolean containsValue(Object value) {
        return values().contains(value);
    }

    public Object remove(Object k) {
        // The cell leaves the map and its value is nulled, so code still holding the Variable,
        // through getBacking or bindInternal, sees it emptied.
        Variable v = cells.remove(toKey(k));
        if (v == null) {
            return null;
        }
        Object old = v.value;
        v.value = null;
        return old;
    }

    public void clear() {
        // Values are nulled before the map is cleared, for the same reason as in remove.
        for (Variable v : cells.values()) {
            v.value = null;
        }
        cells.clear();
    }

    public int size() {
        // Counts only defined cells and walks all of them on every call, as isEmpty does too.
        int n = 0;
        for (Variable v : cells.values()) {
            if (v.isDefined()) n++;
        }
        return n;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void putAll(Map m) {
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    /** Names of the defined cells. */
    public Set keySet() {
        // A fresh copy in the map's iteration order, holding the names in their stored spelling;
        // changes to the set do not reach the scope.
        Set names = new LinkedHashSet();
        for (Variable v : cells.values()) {
            if (v.isDefined()) names.add(v.name);
        }
        return names;
    }

    public Collection values() {
        Collection values = new ArrayList();
        for (Variable v : cells.values()) {
            if (v.isDefined()) values.add(v.value);
        }
        return values;
    }

    /** The defined cells (a Variable is its own entry). */
    public Set entrySet() {
        Set entries = new LinkedHashSet();
        for (Variable v : cells.values()) {
            if (v.isDefined()) entries.add(v);
        }
        return entries;
    }

    public Object getOrDefault(Object k, Object dflt) {
        // A stored null counts as absent, so the default is returned for it.
        Object v = get(k);
        return v != null ? v : dflt;
    }

    public void forEach(BiConsumer action) {
        for (Iterator i = entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            action.accept(e.getKey(), e.getValue());
        }
    }

    public void replaceAll(BiFunction f) {
        // Iterates a copy taken by entrySet, so the puts do not disturb the loop.
        for (Iterator i = entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), f.apply(e.getKey(), e.getValue()));
        }
    }

    public Object putIfAbsent(Object k, Object value) {
        Object old = get(k);
        if (old == null) put(k, value);
        return old;
    }

    public boolean remove(Object k, Object value) {
        if (!containsKey(k) || !Objects.equals(get(k), value)) return false;
        remove(k);
        return true;
    }

    public boolean replace(Object k, Object oldValue, Object newValue) {
        if (!containsKey(k) || !Objects.equals(get(k), oldValue)) return false;
        put(k, newValue);
        return true;
    }

    public Object replace(Object k, Object value) {
        return containsKey(k) ? put(k, value) : null;
    }

    public Object computeIfAbsent(Object k, Function f) {
        Object old = get(k);
        if (old != null) return old;
        Object nv = f.apply(k);
        if (nv != null) put(k, nv);
        return nv;
    }

    public Object computeIfPresent(Object k, BiFunction f) {
        Object old = get(k);
        if (old == null) return null;
        Object nv = f.apply(k, old);
        // A null result from f removes the name, as in the Map contract.
        if (nv == null) remove(k); else put(k, nv);
        return nv;
    }

    public Object compute(Object k, BiFunction f) {
        Object old = get(k);
        Object nv = f.apply(k, old);
        // Example: when old is 5 and f gives null, the name is removed; when old is null and f
        // gives null, nothing changes.
        if (nv != null) put(k, nv); else if (old != null) remove(k);
        return nv;
    }

    public Object merge(Object k, Object value, BiFunction f) {
        Object old = get(k);
        Object nv = old == null ? value : f.apply(old, value);
        if (nv != null) put(k, nv); else if (old != null) remove(k);
        return nv;
    }

    public boolean equals(Object o) {
        // Replaces HashMap's comparison of contents, so two scopes with the same variables are
        // unequal; hashCode follows the same identity rule.
        return o == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}
