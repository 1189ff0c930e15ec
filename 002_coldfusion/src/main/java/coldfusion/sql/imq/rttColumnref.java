/*
 * A column reference that validate binds to a FROM column, storing its zero-based index and its
 * types, and that evaluate then reads from the current row; validate must run before the type
 * getters or evaluate give useful values.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.util.RB;

import java.sql.Types;

/**
 * A column of the FROM table, named in the SELECT.
 */
class rttColumnref extends rttExpr {

    private String name;
    private int colIndex;
    private int sqlType;
    private int javaType;

    rttColumnref(String name) {
        this.name = name;
    }

    String getColumnName() {
        return name;
    }

    String getName() {
        return name;
    }

    void validate(TableList tableList) throws imqException {
        QueryTable table = tableList.getTable(0);
        // findColumn numbers columns from 1 and answers 0 when the name is absent.
        int col = table.findColumn(name);
        if (col == 0) {
            throw new imqException(RB.getString(this, "ColumnNotFound", name, tableList.getName(0)));
        }
        colIndex = col - 1;
        // From here on the name takes the table's own spelling of the column.
        name = table.getColumnNames()[colIndex];
        QueryTableMetaData meta = table.getMeta();
        // A column without a known type becomes Types.OTHER and so JAVA_UNKNOWN, which sends
        // arithmetic on it down the double path.
        sqlType = meta.isTypeKnown(col) ? meta.getColumnType(col) : Types.OTHER;
        javaType = javaTypeOf(sqlType);
    }

    /**
     * Integer SQL types map to JAVA_LONG, fractional and decimal types to JAVA_DOUBLE, character
     * types to JAVA_STRING, and BIT and BOOLEAN to JAVA_BOOLEAN.
     */
    private static int javaTypeOf(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return JAVA_LONG;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return JAVA_DOUBLE;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
            return JAVA_STRING;
        case Types.BIT:
        case Types.BOOLEAN:
            return JAVA_BOOLEAN;
        default:
            return JAVA_UNKNOWN;
        }
    }

    int getJavaType() {
        return javaType;
    }

    int getSqlType() {
        return sqlType;
    }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
        GroupByColumnList groupByList = selectSpec.getGroupByList();
        // With no GROUP BY at all, every bare column in a grouped SELECT is refused, as in SELECT
        // name, COUNT(*) FROM q.
        if (groupByList == null || !groupByList.hasColumn(name)) {
            throw new imqException(RB.getString(this, "NotInGroupBy", name));
        }
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        // Always reads table 0, the only FROM table, at the colIndex set by validate.
        result = tblListIter.getCurrentRow(0).getColumn(colIndex);
    }
}
