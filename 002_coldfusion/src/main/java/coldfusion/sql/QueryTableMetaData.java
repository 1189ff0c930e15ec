/*
 * Implements ResultSetMetaData for an in-memory query with four parallel arrays indexed by 0-based
 * column: label, SQL type, type name and whether the type was set. Constructors take labels alone
 * (types unknown, shown as Types.OTHER), labels with types, a CFX query's columns, another
 * instance or a driver's metadata. addColumnLabel, addColumnType and deleteColumn replace all four
 * arrays at once so they keep one length. Methods taking a column number use 1-based JDBC
 * numbering, and the attributes beyond label and type answer fixed defaults.
 */
package coldfusion.sql;

import com.allaire.cfx.Query;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column labels and SQL types of a query. A column added without a type has an unknown type
 * (isTypeKnown false, getColumnType Types.OTHER).
 */
public class QueryTableMetaData implements ResultSetMetaData, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private so classes in this package use the arrays directly; every method here keeps
     * all four the same length.
     */
    String[] column_labels;
    /** SQL type per column, 0-based; QueryTable corrects driver-reported types in place. */
    int[] column_type;
    /**
     * Null where no name was given: labels-only columns, or types past the end of typeNames.
     */
    String[] column_type_name;
    /**
     * False marks the stored Types.OTHER as a placeholder, not a reported type.
     */
    boolean[] type_known;

    public QueryTableMetaData(String[] labels) {
        // A null labels array gives zero columns.
        int n = labels == null ? 0 : labels.length;
        column_labels = new String[n];
        if (n > 0) {
            // Copied, so later writes to the caller's array do not reach the labels.
            System.arraycopy(labels, 0, column_labels, 0, n);
        }
        column_type = new int[n];
        column_type_name = new String[n];
        type_known = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Types.OTHER is the placeholder for unknown; type_known stays false.
            column_type[i] = Types.OTHER;
        }
    }

    public QueryTableMetaData(String[] labels, String[] typeNames, int[] types) {
        this(labels);
        for (int i = 0; i < column_labels.length; i++) {
            // Columns beyond the types array stay unknown: three labels with a two-element types
            // array leave column 3 Types.OTHER and unknown. A missing type name stays null while
            // the type still counts as known.
            if (types != null && i < types.length) {
                column_type[i] = types[i];
                column_type_name[i] = typeNames != null && i < typeNames.length ? typeNames[i] : null;
                type_known[i] = true;
            }
        }
    }

    public QueryTableMetaData(Query cfx) {
        this(cfx.getColumns());
    }

    public QueryTableMetaData(QueryTableMetaData other) {
        // Each array is cloned, so column changes on one instance do not reach the other.
        column_labels = other.column_labels.clone();
        column_type = other.column_type.clone();
        column_type_name = other.column_type_name.clone();
        type_known = other.type_known.clone();
    }

    public QueryTableMetaData(ResultSetMetaData rsmd) throws SQLException {
        // Sizes the arrays by the driver's count, then overwrites every placeholder; JDBC columns
        // are 1-based, hence i + 1.
        this(new String[rsmd.getColumnCount()]);
        for (int i = 0; i < column_labels.length; i++) {
            column_labels[i] = rsmd.getColumnLabel(i + 1);
            column_type[i] = rsmd.getColumnType(i + 1);
            column_type_name[i] = rsmd.getColumnTypeName(i + 1);
            type_known[i] = true;
        }
    }

    public String[] getColumnLabels() {
        // The array itself, not a copy: writing into it changes the labels.
        return column_labels;
    }

    /** Appends a column of unknown type. */
    void addColumnLabel(String label) {
        // Every array is copied into one a slot longer; the new column's type name stays null and
        // type_known false until addColumnType.
        int n = column_labels.length;
        String[] labels = new String[n + 1];
        System.arraycopy(column_labels, 0, labels, 0, n);
        labels[n] = label;
        int[] types = new int[n + 1];
        System.arraycopy(column_type, 0, types, 0, n);
        types[n] = Types.OTHER;
        String[] names = new String[n + 1];
        System.arraycopy(column_type_name, 0, names, 0, n);
        boolean[] known = new boolean[n + 1];
        System.arraycopy(type_known, 0, known, 0, n);
        column_labels = labels;
        column_type = types;
        column_type_name = names;
        type_known = known;
    }

    /** Gives the last column (the one just added) its SQL type. */
    public void addColumnType(int sqlType) {
        // Must follow addColumnLabel, since it writes whatever column is last; with zero columns
        // last is -1 and the write throws ArrayIndexOutOfBoundsException.
        int last = column_type.length - 1;
        column_type[last] = sqlType;
        type_known[last] = true;
    }

    /**
     * index is 0-based, unlike the getters. Example: four columns and index 1 keep old columns 0,
     * 2, 3 as 0, 1, 2.
     */
    void deleteColumn(int index) {
        int n = column_labels.length;
        String[] labels = new String[n - 1];
        int[] types = new int[n - 1];
        String[] names = new String[n - 1];
        boolean[] known = new boolean[n - 1];
        for (int i = 0, j = 0; i < n; i++) {
            if (i != index) {
                labels[j] = column_labels[i];
                types[j] = column_type[i];
                names[j] = column_type_name[i];
                known[j] = type_known[i];
                j++;
            }
        }
        column_labels = labels;
        column_type = types;
        column_type_name = names;
        type_known = known;
    }

    public boolean isTypeKnown(int column) {
        // Out-of-range numbers answer false rather than throwing, unlike the getters below.
        return column >= 1 && column <= type_known.length && type_known[column - 1];
    }

    /**
     * The column's SQL type; null when it is unknown. The flag does not change the result.
     */
    public Integer getColumnType(int column, boolean flag) {
        // Null instead of Types.OTHER lets a caller tell unknown from a reported OTHER.
        return isTypeKnown(column) ? Integer.valueOf(column_type[column - 1]) : null;
    }

    public int getColumnCount() {
        return column_labels.length;
    }

    public int getColumnType(int column) {
        // Gives Types.OTHER for an unknown type; an out-of-range column throws
        // ArrayIndexOutOfBoundsException.
        return column_type[column - 1];
    }

    public String getColumnTypeName(int column) {
        return column_type_name[column - 1];
    }

    public String getColumnLabel(int column) {
        return column_labels[column - 1];
    }

    public String getColumnName(int column) {
        // Answers the label: no separate column names are kept.
        return column_labels[column - 1];
    }

    public boolean isAutoIncrement(int column) {
        return false;
    }

    public boolean isCaseSensitive(int column) {
        return false;
    }

    public boolean isSearchable(int column) {
        return false;
    }

    public boolean isCurrency(int column) {
        return false;
    }

    public int isNullable(int column) {
        // Nullability is not tracked, so every column reports columnNullableUnknown.
        return columnNullableUnknown;
    }

    public boolean isSigned(int column) {
        return false;
    }

    public int getColumnDisplaySize(int column) {
        return 0;
    }

    public String getSchemaName(int column) {
        return "";
    }

    public int getPrecision(int column) {
        return 0;
    }

    public int getScale(int column) {
        return 0;
    }

    public String getTableName(int column) {
        return "";
    }

    public String getCatalogName(int column) {
        return "";
    }

    public boolean isReadOnly(int column) {
        // Read-only in every column, matching isWritable and isDefinitelyWritable.
        return true;
    }

    public boolean isWritable(int column) {
        return false;
    }

    public boolean isDefinitelyWritable(int column) {
        return false;
    }

    public String getColumnClassName(int column) {
        // No Java class is tracked per column, so Object is answered for all of them.
        return Object.class.getName();
    }

    public Object unwrap(Class iface) throws SQLException {
        // Only this object itself can be unwrapped; an interface it does not implement ends in an
        // SQLException naming it.
        if (iface.isInstance(this)) {
            return this;
        }
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class iface) {
        return iface.isInstance(this);
    }
}
