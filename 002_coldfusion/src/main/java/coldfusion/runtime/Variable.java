package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.Map;

/**
 * A named value cell. Scopes keep their values in Variables, and compiled code
 * holds on to the Variables of the names it uses (inScope: the cell is the one
 * of the scope, so its value is read directly). A cell without a value is undefined.
 * A Variable is also the entry of its scope (key, value).
 */
public class Variable implements Map.Entry {

    public String name;
    public Object value;
    public boolean inScope;

    private Key key;
    private boolean isStatic;
    private boolean isFinal;
    private int accessModifier;

    public Variable(String name) {
        this.name = name;
    }

    public Variable(String name, boolean isFinal) {
        this.name = name;
        this.isFinal = isFinal;
    }

    Variable(Key key) {
        this.name = key.toString();
        this.key = key;
    }

    public boolean isDefined() {
        return value != null;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void markStatic() {
        isStatic = true;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void markFinal() {
        isFinal = true;
    }

    /** A final cell takes its first value and refuses every later one. */
    public void set(Object value) {
        if (isFinal && isDefined()) {
            throw new FinalVariableAssignmentException(name);
        }
        this.value = value;
    }

    public void set(double value) {
        set(Double.valueOf(value));
    }

    public void set(int value) {
        set(Integer.valueOf(value));
    }

    public void set(long value) {
        set(Long.valueOf(value));
    }

    public void set(boolean value) {
        set(Boolean.valueOf(value));
    }

    public void setArray(FastArray array) {
        set(array);
    }

    public Object getValue() {
        return value;
    }

    public Object setValue(Object value) {
        Object old = this.value;
        this.value = value;
        return old;
    }

    public Key getKey() {
        if (key == null) {
            key = Key.getInstance(name);
        }
        return key;
    }

    public int getAccessModifier() {
        return accessModifier;
    }

    public void setAccessModifier(int accessModifier) {
        this.accessModifier = accessModifier;
    }

    public String toString() {
        return name + "=" + value;
    }
}
