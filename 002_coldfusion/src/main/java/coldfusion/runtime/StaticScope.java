/*
 * Gives a component class its static variables, with lookups running up a chain of parent static
 * scopes. getStaticContainer walks the chain and is shared by search and getUDF, so both see the
 * nearest defined cell. Writes through putInternal and createVariable go only to this scope. The
 * parent is set from outside with setParent, so lookups see no parent until then.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

/**
 * The static scope of a component class; a component's lookups fall back to its parent's.
 */
public class StaticScope extends LocalScope {

    private String pagePath;
    private StaticScope parent;

    public static class Container {
        public Variable variable;
        public StaticScope scope;
    }

    /**
     * The result is set, with scope code 0, only when a defined cell is found here or in an
     * ancestor; otherwise ssr stays not found.
     */
    public void search(ScopeSearchResult ssr) {
        Container c = getStaticContainer(ssr.name);
        if (c.variable != null && c.variable.isDefined()) {
            ssr.setResult(c.variable.value, 0, c.variable);
        }
    }

    /**
     * The first defined cell wins, so a child's variable hides a parent's of the same name. When
     * none is found, variable stays null and scope is this, giving the caller the scope to create
     * the variable in.
     */
    public Container getStaticContainer(String name) {
        Container c = new Container();
        for (StaticScope s = this; s != null; s = s.parent) {
            Variable v = s.findCell(name);
            if (v != null && v.isDefined()) {
                c.variable = v;
                c.scope = s;
                return c;
            }
        }
        c.scope = this;
        return c;
    }

    /**
     * Reads only this scope's own cell, with no fallback to the parent chain.
     */
    public Object getStrictVar(Object name) {
        return findCell(name);
    }

    public void putInternal(Key key, Object value) {
        cell(key, null).set(value);
    }

    public Object getUDF(String name) {
        Variable v = getStaticContainer(name).variable;
        // Only a function value is returned; a plain variable of that name gives null.
        return v != null && v.value instanceof UDFMethod ? v.value : null;
    }

    public Variable createVariable(String name) {
        return bindInternal(name);
    }

    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    public void setParent(StaticScope parent) {
        this.parent = parent;
    }

    /**
     * The parent chain is shared with the copy, not cloned.
     */
    public StaticScope deepClone() {
        StaticScope copy = new StaticScope();
        copy.pagePath = pagePath;
        copy.parent = parent;
        copy.putAll(this);
        return copy;
    }

    public static class InvalidPackageVariableAccessException extends ApplicationException {
        public String variable;
        public String path;

        public InvalidPackageVariableAccessException(String variable, String path) {
            this.variable = variable;
            this.path = path;
        }
    }

    public static class InvalidPrivateVariableAccessException extends ApplicationException {
        public String variable;
        public String path;

        public InvalidPrivateVariableAccessException(String variable, String path) {
            this.variable = variable;
            this.path = path;
        }
    }

    public static class InvalidRemoteAccessException extends ApplicationException {
        public String variable;
        public String component;

        public InvalidRemoteAccessException(String variable, String component) {
            this.variable = variable;
            this.component = component;
        }
    }
}
