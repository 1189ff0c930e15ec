package coldfusion.sql.imq;

/**
 * Name, SQL type and case flag of a select column, set when the column is validated.
 */
final class ColumnMetaData {

    int colType;
    String colName;
    boolean colCase;

    ColumnMetaData(rttExpr expression) {
        colType = java.sql.Types.OTHER;
    }
}
