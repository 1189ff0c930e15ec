/*
 * Keeps the FROM queries by position in two parallel Vectors that addTable fills together, so
 * index i of names matches index i of tables.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;
import coldfusion.util.RB;

import java.util.Map;
import java.util.Vector;

/**
 * The FROM tables of a SELECT: queries looked up by name in the page's variables.
 */
final class TableList {

    private final Vector names = new Vector();
    private final Vector tables = new Vector();

    void addTable(String name, Map variables) throws imqException {
        Object table = variables == null ? null : variables.get(name);
        // A missing name, a null variables map, or a variable that is not a query all give
        // TableNotFound.
        if (!(table instanceof QueryTable)) {
            throw new imqException(RB.getString(this, "TableNotFound", name));
        }
        names.add(name);
        tables.add(table);
    }

    String getName(int i) {
        return (String) names.get(i);
    }

    QueryTable getTable(int i) {
        return (QueryTable) tables.get(i);
    }
}
