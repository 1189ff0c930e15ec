/*
 * Collects the parsed clauses, then runs in two steps that must come in order. validate binds
 * every expression to the FROM query found in the variables map and works out the result columns
 * and the hidden ORDER BY columns. execute then filters rows with WHERE, forms groups when the
 * query is grouped, applies HAVING, computes the result rows, sorts them and copies them into a
 * new QueryTable. One TableListIterator carries the current row, the current group and the
 * evaluation mode to every expression.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;
import coldfusion.util.RB;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One SELECT over a query: select list, FROM, WHERE, GROUP BY, HAVING and ORDER BY as parsed;
 * validated against the page's queries, then run into a new query.
 */
final class rttSelectExprSpec {

    private final SelectColumnList selectList = new SelectColumnList();
    private final Vector fromNames = new Vector();
    private rttExpr where;
    private GroupByColumnList groupByList;
    private ExprColumn having;
    private SelectColumnList orderByList;
    /**
     * One Boolean per ORDER BY item, at the same index as the item, true for DESC.
     */
    private final Vector orderDesc = new Vector();

    private TableList tableList;
    private SelectColumnList resultList;
    /**
     * ORDER BY items not found among the result columns; their values are stored after the result
     * columns in each row.
     */
    private SelectColumnList hiddenList;
    /**
     * True when the select list holds an aggregate or the query has GROUP BY or HAVING; this
     * switches execute to grouped evaluation.
     */
    private boolean grouped;

    void addSelectColumn(ExprColumn column) {
        selectList.addColumn(column);
    }

    void addTable(String name) {
        fromNames.add(name);
    }

    void setWhere(rttExpr condition) {
        where = condition;
    }

    void addGroupBy(ExprColumn column) {
        if (groupByList == null) {
            groupByList = new GroupByColumnList();
        }
        groupByList.addColumn(column);
    }

    void setHaving(ExprColumn condition) {
        having = condition;
    }

    void addOrderBy(ExprColumn column, boolean descending) {
        if (orderByList == null) {
            orderByList = new SelectColumnList();
        }
        orderByList.addColumn(column);
        orderDesc.add(Boolean.valueOf(descending));
    }

    GroupByColumnList getGroupByList() {
        return groupByList;
    }

    /**
     * Looks the FROM names up in variables and checks every clause against the table. An ORDER BY
     * item that names a result column sorts on it; any other is computed into a hidden column after
     * the result columns.
     */
    void validate(Map variables) throws imqException {
        tableList = new TableList();
        for (int i = 0; i < fromNames.size(); i++) {
            tableList.addTable((String) fromNames.get(i), variables);
        }
        resultList = new SelectColumnList();
        for (int i = 0; i < selectList.size(); i++) {
            SelectColumn column = selectList.getColumn(i);
            // Result column ids follow select-list order from 0.
            column.setResultColumnId(i);
            column.validate(resultList, tableList);
            // An aggregate alone makes the query grouped, so SELECT COUNT(*) FROM q yields one
            // row.
            grouped |= column.hasAggrExpr();
        }
        if (where != null) {
            if (where.hasAggrExpr()) {
                // WHERE runs on single rows before any grouping, so it may not hold an aggregate.
                throw new imqException(RB.getString(this, "AggregateInWhere"));
            }
            where.validate(tableList);
        }
        grouped |= groupByList != null || having != null;
        if (grouped) {
            for (int i = 0; i < resultList.size(); i++) {
                // In a grouped query, a result column may use a table column outside an aggregate
                // only if that column is in GROUP BY.
                resultList.getColumn(i).validateGroupBy(this);
            }
            if (groupByList != null) {
                // GROUP BY items are validated into a throwaway list; only their binding to the
                // table is kept.
                SelectColumnList groupColumns = new SelectColumnList();
                for (int i = 0; i < groupByList.size(); i++) {
                    groupByList.getColumn(i).validate(groupColumns, tableList);
                }
            }
            if (having != null) {
                having.validate(new SelectColumnList(), tableList);
                having.validateGroupBy(this);
            }
        }
        hiddenList = new SelectColumnList();
        for (int i = 0; orderByList != null && i < orderByList.size(); i++) {
            SelectColumn column = orderByList.getColumn(i);
            // Only a bare column name can reuse a result column, matched on the result name
            // without case, so ORDER BY total reuses a column aliased total.
            SelectColumn target = findResultColumn(((ExprColumn) column).getExpr());
            if (target != null) {
                column.setResultColumnId(target.getResultColumnId());
            } else {
                // Hidden ids continue after the result columns: with three result columns, the
                // first hidden item gets 3 and the next gets 4.
                column.setResultColumnId(resultList.size() + hiddenList.size());
                column.validate(hiddenList, tableList);
                if (grouped) {
                    // A hidden sort item in a grouped query obeys the same GROUP BY rule as the
                    // select list.
                    column.validateGroupBy(this);
                }
            }
        }
    }

    private SelectColumn findResultColumn(rttExpr expr) {
        // Expressions other than bare columns never match, so ORDER BY a+1 is computed as a hidden
        // column even when the select list also has a+1.
        if (expr instanceof rttColumnref) {
            String name = ((rttColumnref) expr).getColumnName();
            for (int i = 0; i < resultList.size(); i++) {
                if (resultList.getColumn(i).getName().equalsIgnoreCase(name)) {
                    return resultList.getColumn(i);
                }
            }
        }
        return null;
    }

    QueryTable execute(int maxrows) throws imqException {
        QueryTable table = tableList.getTable(0);
        TableListIterator iter = new TableListIterator();
        Vector rows = new Vector();
        for (int i = 0; i < table.getRowCount(); i++) {
            Row row = table.getRow(i);
            iter.setCurrentRow(row);
            if (where != null) {
                where.evaluate(iter);
                // Only TRUE keeps a row; FALSE and null drop it.
                if (!Boolean.TRUE.equals(where.getResult())) {
                    continue;
                }
            }
            rows.add(row);
        }
        Vector result = new Vector();
        if (!grouped) {
            for (int i = 0; i < rows.size(); i++) {
                iter.setCurrentRow((Row) rows.get(i));
                result.add(resultRow(iter));
            }
        } else {
            // LinkedHashMap keeps groups in the order their first row appears; the keys are
            // Vectors of GROUP BY values, compared element by element with equals.
            LinkedHashMap groups = new LinkedHashMap();
            if (groupByList == null) {
                // Without GROUP BY, one group holds all kept rows, even when there are none, so
                // COUNT(*) over an empty match still gives a row with 0.
                groups.put(new Vector(), rows);
            }
            for (int i = 0; groupByList != null && i < rows.size(); i++) {
                iter.setCurrentRow((Row) rows.get(i));
                Vector key = new Vector();
                for (int g = 0; g < groupByList.size(); g++) {
                    key.add(groupByList.getColumn(g).evaluate(iter));
                }
                Vector group = (Vector) groups.get(key);
                if (group == null) {
                    group = new Vector();
                    groups.put(key, group);
                }
                group.add(rows.get(i));
            }
            for (Iterator it = groups.values().iterator(); it.hasNext();) {
                List group = (List) it.next();
                iter.setGroupRows(group);
                // The group's first row becomes current, so a grouped column reads its value
                // there; an empty group leaves no current row.
                iter.setCurrentRow(group.isEmpty() ? null : (Row) group.get(0));
                if (having != null && !Boolean.TRUE.equals(having.evaluate(iter))) {
                    continue;
                }
                result.add(resultRow(iter));
            }
        }
        if (orderByList != null) {
            // Sorting comes before the maxrows cut, so the limit takes the first rows in ORDER BY
            // order.
            sort(result, iter);
        }
        String[] names = new String[resultList.size()];
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = resultList.getColumn(i).getName();
            types[i] = resultList.getColumn(i).getType();
        }
        QueryTable query = new QueryTable(0, names, null, types);
        // A maxrows of 0 or less means no limit; a maxrows of 10 over 25 result rows keeps the
        // first 10.
        for (int i = 0; i < result.size() && (maxrows <= 0 || i < maxrows); i++) {
            Row row = (Row) result.get(i);
            // Each row is set to the visible column count; hidden ORDER BY values are stored at
            // the indexes past that count.
            row.setSize(names.length);
            query.addRowLast(row);
        }
        return query;
    }

    private Row resultRow(TableListIterator iter) throws imqException {
        Row row = new Row(resultList.size() + hiddenList.size(), false);
        for (int i = 0; i < resultList.size(); i++) {
            row.setColumn(i, resultList.getColumn(i).evaluate(iter));
        }
        for (int i = 0; i < hiddenList.size(); i++) {
            SelectColumn column = hiddenList.getColumn(i);
            // Hidden values go to their own ids, past the result columns.
            row.setColumn(column.getResultColumnId(), column.evaluate(iter));
        }
        return row;
    }

    /** Sorts the result rows on the ORDER BY items, read from each row in evaluation mode 1. */
    private void sort(Vector result, TableListIterator iter) throws imqException {
        iter.setEvaluationMode(1);
        final int n = orderByList.size();
        Vector keyed = new Vector();
        for (int i = 0; i < result.size(); i++) {
            // Keys are computed once per row, and the last slot holds the row itself so that the
            // row travels with its keys through the sort.
            Object[] keys = new Object[n + 1];
            iter.setCurrentRow((Row) result.get(i));
            for (int k = 0; k < n; k++) {
                keys[k] = orderByList.getColumn(k).evaluate(iter);
            }
            keys[n] = result.get(i);
            keyed.add(keys);
        }
        // Collections.sort is stable, so rows with equal keys keep their group or input order.
        Collections.sort(keyed, new Comparator() {
            public int compare(Object a, Object b) {
                for (int k = 0; k < n; k++) {
                    int c = rttExpr.compare(((Object[]) a)[k], ((Object[]) b)[k]);
                    if (c != 0) {
                        // DESC negates the comparison, so nulls come first when ascending and last
                        // when descending.
                        return ((Boolean) orderDesc.get(k)).booleanValue() ? -c : c;
                    }
                }
                return 0;
            }
        });
        result.clear();
        for (int i = 0; i < keyed.size(); i++) {
            result.add(((Object[]) keyed.get(i))[n]);
        }
    }
}
