package coldfusion.sql;

import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.QueryTableWrapper;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.sql.imq.Row;
import coldfusion.util.DateUtils;
import coldfusion.util.IOUtils;
import coldfusion.wddx.RecordSet;

import com.allaire.cfx.Query;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.sql.RowSet;
import javax.sql.RowSetListener;

/**
 * The QueryTable object is returned from SQL queries and can be used directly
 * or manipulated by the query functions (<code>QueryAddColumn</code>, etc.).
 */

public class QueryTable extends Table implements RowSet, RecordSet {

    private static final long serialVersionUID = 1L;

    /**
     * Holds whatever setUpdateCount last stored and is returned by getUpdateCount; the copy
     * constructor and writeReplace carry it along, so it survives copying and serialization.
     */
    private int update_count;

    /**
     * Value given to setFetchSize and reported back by getFetchSize; the copy constructor and the
     * serialization wrapper carry it along with the rows.
     */
    private int fetch_size;

    /**
     * Set on every getObject(int) call to whether the value just read was null. Because the
     * implemented typed getters all read through getObject, wasNull reflects the most recent read
     * made through any of them.
     */
    private boolean read_null = false;

    /**
     * Cursor counted from 1: 0 means before the first row, 1 the first row, row_count the last,
     * and row_count + 1 after the last. getObject passes it straight to getField as the row
     * number, so it must be on a real row before values are read.
     */
    protected int pos = 0;
    /**
     * Read once at class load. Boolean.getBoolean yields false when the property is absent, so by
     * default TIMESTAMP columns are not fetched as strings in populate(ResultSet, int).
     */
    static final boolean DATETIME_STR = Boolean.getBoolean("coldfusion.jdbc.datetime.str");
    /**
     * Defaults to true when the property is unset. While true, populate checks whether the
     * driver's metadata class lies in the com.mysql.cj package and, for that driver, turns
     * LocalDateTime values of TIMESTAMP columns into java.sql.Timestamp.
     */
    static final boolean MYSQL_DATETIME_TIMESTAMP = Boolean.parseBoolean(System
            .getProperty("coldfusion.jdbc.mysql.datetime.timestamp", "true"));

    /**
     * Creates an empty table; the wrapper constructor and getShallowCopy start from it and fill in
     * the state afterwards.
     */
    public QueryTable() {
    }

    /**
     * Builds the table from a Query object by copying every cell, as populate(Query) describes.
     */
    public QueryTable(Query cfx) throws SQLException, IllegalAccessException {
        populate(cfx);
    }

    /**
     * When the argument's static type is QueryTable, Java overload resolution picks the QueryTable
     * constructor instead, which copies cell values; this one takes the shallow-copy path only
     * when a QueryTable arrives typed as ResultSet.
     */
    public QueryTable(ResultSet rs) throws SQLException {
        populate(rs);
    }

    /**
     * Copies every row: -1 is a non-positive limit, which populate(QueryTable, int) treats as no
     * limit.
     */
    public QueryTable(QueryTable rs) throws SQLException, IllegalAccessException {
        this(rs, -1);
    }

    /**
     * Copies another query object.
     *
     * @param rs - QueryTable
     * @param maxrows - Number of rows to be copied
     * @throws SQLException , IllegalAccessException
     */

    public QueryTable(QueryTable rs, int maxrows) throws SQLException, IllegalAccessException {
        // The rows are copied first, each cell passed through CFPage.Duplicate. The large-object
        // limits, the LOB flags, fetch size, null flag, update count and query statistics follow,
        // so a later populate(ResultSet) on this table applies the same limits. The cursor is not
        // copied, so the copy starts before its first row.
        populate(rs, maxrows);
        this._maxBlobSize = rs._maxBlobSize;
        this._maxClobSize = rs._maxClobSize;
        this.fetch_size = rs.fetch_size;
        this.read_null = rs.read_null;
        this.update_count = rs.update_count;
        this.useClob = rs.useClob;
        this.useBlob = rs.useBlob;
        this.setQueryStat(rs.getQueryStat());
    }

    public QueryTable(int rows, String[] cols) {
        super(rows, cols);
    }

    public QueryTable(int rows, String[] colNames, String[] sqlColTypeNames) {
        super(rows, colNames, sqlColTypeNames);
    }

    public QueryTable(int rows, String[] colNames, String[] sqlColTypeNames, int[] sqlColTypes) {
        super(rows, colNames, sqlColTypeNames, sqlColTypes);
    }

    public QueryTable(int rows, String collist) {
        super(rows, collist);
    }

    /**
     * Table receives zero columns and col_count is then set to 0 explicitly, so the table starts
     * with no columns; they can be added afterwards with addColumn.
     */
    public QueryTable(int rows) {
        super(rows, 0);
        this.col_count = 0;
    }

    /**
     * Rebuilds a table from the wrapper that writeReplace produces, first running the no-arg
     * constructor and then copying the wrapper's state in.
     */
    public QueryTable(QueryTableWrapper qtWrapper) {
        this();
        initQTFromWrapper(qtWrapper);

    }

    /**
     * Restores the four QueryTable fields that writeReplace stores in the wrapper. It then takes
     * the table links, cache flag, column count and names, head and tail, metadata, row count and
     * row vector from the wrapped Table through its getters and setters. The cursor comes back at
     * the stored pos rather than at 0, so reading resumes where it stood when the table was
     * written.
     */
    private void initQTFromWrapper(QueryTableWrapper qtWrapper) {
        this.fetch_size = qtWrapper.getFetch_size();
        this.read_null = qtWrapper.isRead_null();
        this.pos = qtWrapper.getPos();
        this.update_count = qtWrapper.getUpdate_count();
        Table table = (Table) qtWrapper.getTable();
        this.setNextTable(table.nextTable());
        this.setPreviousTable(table.previousTable());
        this.setCached(table.isCached());
        this.setCol_count(table.getCol_count());
        this.setColumnNames(table.getColumnNames(), false); // No need to check for column names here as this is
        // being set from table object which must already
        // have valid column names
        this.setHead(table.getHead());
        this.setTail(table.getTail());
        this.setMeta(table.getMeta());
        this.setRow_count(table.getRow_count());
        this.setRowVector(table.getRowVector());
    }

    public void setUpdateCount(int count) {
        update_count = count;
    }

    public int getUpdateCount() {
        return update_count;
    }

    /**
     * Both record-count methods return row_count, the number of rows held, whatever the cursor
     * position.
     */
    public int getRecordCount() {
        return row_count;
    }

    public int recordCount() {
        return row_count;
    }

    /**
     * Same value as getRow: the 1-based cursor, with 0 before the first row.
     */
    public int getCurrentRow() {
        return pos;
    }

    public String[] getColumnList() {
        return getColumnNames();
    }

    /**
     * The metadata is built from the Query first because its column labels become the column names
     * and fix col_count, which sizes every Row and bounds the inner loop. Query cells are
     * addressed from 1, so row r and column col map to getData(r + 1, col + 1). Each value passes
     * through CFPage.Duplicate and the filled row is appended at the end.
     */
    public void populate(Query cfx) throws SQLException, IllegalAccessException {
        meta = new QueryTableMetaData(cfx);
        setColumnNames(meta.getColumnLabels(), false); // No need to check for column names here.
        int rowCount = cfx.getRowCount();
        for (int r = 0; r < rowCount; r++) {
            Row row = new Row(col_count, true);
            for (int col = 0; col < col_count; col++) {
                Object obj = cfx.getData(r + 1, col + 1);
                obj = CFPage.Duplicate(obj);
                row.setColumn(col, obj);
            }
            addRowLast(row);
        }
    }

    /**
     * Copies rows 0 to rowCount - 1 of another QueryTable. The metadata is copied through the
     * QueryTableMetaData copy constructor only when the source has metadata; otherwise this
     * table's meta is left as it was.
     */
    public void populate(QueryTable rs, int maxrows) throws SQLException, IllegalAccessException {
        if (rs.getMetaData() != null) {
            QueryTableMetaData md = new QueryTableMetaData((QueryTableMetaData) rs.getMetaData());
            setMetaData(md);
        }
        setColumnNames(rs.getColumnNames(), false); // No need to check for invalid column names.
        int rowCount = rs.getRowCount();
        // Only a positive maxrows smaller than the source size limits the copy: with 10 source
        // rows, maxrows 3 copies 3, while 0, -1 or 20 copy all 10.
        if (maxrows > 0 && maxrows < rowCount) {
            rowCount = maxrows;
        }
        for (int r = 0; r < rowCount; r++) {
            Row row = new Row(col_count, true);
            // Source rows are fetched by 0-based index, and each of the col_count values is passed
            // through CFPage.Duplicate into a fresh row.
            Row otherRow = rs.getRow(r);
            for (int col = 0; col < col_count; col++) {
                Object obj = otherRow.getColumn(col);
                obj = CFPage.Duplicate(obj);
                row.setColumn(col, obj);
            }
            addRowLast(row);
        }
    }

    /**
     * Unlike populate(QueryTable, int), this copies no cell values itself. Table's makeShallowCopy
     * does the row work and the metadata object is then shared, so a later change to it, such as
     * addColumn's addColumnType, shows in both tables.
     */
    protected void makeShallowCopy(QueryTable qt, int maxrows)
    {
        super.makeShallowCopy(qt, maxrows);
        this.meta = (QueryTableMetaData) qt.getMetaData();
    }

    /**
     * Reads every row; -1 is the only maxrows value that means no limit in the two-argument
     * overload.
     */
    public void populate(ResultSet rs) throws SQLException {
        populate(rs, -1);
    }

    /**
     * Renders one byte as two lowercase hex digits. The mask with 0xFF undoes sign extension, so
     * byte -1 becomes 255 and prints ff rather than a negative number, and a single digit gets a
     * leading zero, so 10 prints 0a.
     */
    private static String toHexString(byte num) {
        String result = "";

        long uint = (0x000000FF & num);
        String s = Long.toString(uint, 16);

        if (s.length() == 1) {
            result = "0" + s;
        } else {
            result = s;
        }

        return result;
    }

    /**
     * Turns the first 16 bytes of a GUID column into the 8-4-4-4-12 text form. The first three
     * groups are written with their bytes reversed (3,2,1,0 then 5,4 then 7,6), while bytes 8 and
     * 9 and the last six stay in order. Bytes 00 01 02 ... 0F therefore give
     * 03020100-0504-0706-0809-0A0B0C0D0E0F. Bytes past index 15 are ignored, and the caller makes
     * sure at least 16 are present.
     */
    private static String formatAsGUID(byte[] obj) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(toHexString(obj[3]));
        buffer.append(toHexString(obj[2]));
        buffer.append(toHexString(obj[1]));
        buffer.append(toHexString(obj[0]));
        buffer.append('-');
        buffer.append(toHexString(obj[5]));
        buffer.append(toHexString(obj[4]));
        buffer.append('-');
        buffer.append(toHexString(obj[7]));
        buffer.append(toHexString(obj[6]));
        buffer.append('-');
        buffer.append(toHexString(obj[8]));
        buffer.append(toHexString(obj[9]));
        buffer.append('-');
        for (int i = 10; i < 16; i++) {
            buffer.append(toHexString(obj[i]));
        }
        // Upper-casing is applied once to the whole string, so the lowercase digits from
        // toHexString come out as A to F.
        return buffer.toString().toUpperCase();
    }

    /**
     * Copies a JDBC result set into memory in two passes. First each row is read with per-type
     * handling and appended; then columns of large-object or array type are resolved into plain
     * values. Passing a QueryTable takes the shallow-copy path and none of this runs, so no size
     * limits are applied to it.
     */
    public void populate(ResultSet rs, int maxrows) throws SQLException {
        if (rs instanceof QueryTable) {
            makeShallowCopy((QueryTable) rs, maxrows);
            return;
        }
        // Column labels from the driver's metadata become the column names and set col_count,
        // which sizes every Row below.
        this.meta = new QueryTableMetaData(rs.getMetaData());
        setColumnNames(meta.getColumnLabels(), false); // No need to check for column names here.

        Object obj = null;
        int count = 0;
        // Shared by all columns and rows: once a BIT-reported TINYINT column has been seen,
        // TINYINT columns later in the read enter the integer branch without the BIT check.
        boolean isMySqlBit = false;
        // Worked out once before the loop rather than per cell. When MYSQL_DATETIME_TIMESTAMP is
        // false the class-name check is skipped and the flag stays false, which disables the
        // LocalDateTime conversion below.
        boolean isMySQLDriver = MYSQL_DATETIME_TIMESTAMP ? rs.getMetaData().getClass().getName()
                .startsWith("com.mysql.cj") : false;
        // rs.next() is evaluated before the row limit, and only -1 disables the limit: maxrows 0
        // or any other negative value reads no rows, and maxrows 3 stops after rows k = 0, 1 and
        // 2.
        for (int k = 0; rs.next() && (maxrows == -1 || k < maxrows); k++) {
            // checking timeout at an interval of 10.
            if (count % 10 == 9 && RequestMonitor.isRequestTimedOut()) {
                // count is tested before it is incremented, so it is 9 on the tenth row, 19 on the
                // twentieth and so on; the request monitor is asked only on those rows. A
                // timed-out request stops the read part-way, with the rows read so far left in the
                // table.
                throw new RequestTimedOutException("CFQUERY");
            }
            count++;
            Row row = new Row(col_count, true);
            for (int col = 0; col < col_count; col++) {
                obj = null;
                // VARCHAR columns are always read as strings. Every other type goes through the
                // chain below, where the first matching case wins, so the order of the checks
                // matters.
                if (meta.getColumnType(col + 1) == Types.VARCHAR) {
                    obj = rs.getString(col + 1);
                } else {
                    String colTName = meta.getColumnTypeName(col + 1);
                    // A BINARY column whose type name is GUID, in any letter case, is rendered as
                    // text when the driver returns a byte array.
                    if (colTName != null && colTName.equalsIgnoreCase("GUID")
                            && meta.getColumnType(col + 1) == Types.BINARY) {
                        obj = rs.getObject(col + 1);
                        if (obj instanceof byte[]) {
                            byte[] barray = (byte[]) obj;
                            // Arrays shorter than 16 bytes cannot fill the five groups and are
                            // kept as the raw bytes.
                            if (barray.length >= 16) {
                                obj = formatAsGUID(barray);
                            }
                        }
                    } else if (rs.getMetaData().getClass().getName().toString()
                            .equalsIgnoreCase("com.mysql.jdbc.ResultSetMetaData")
                            && "TINYINT".equalsIgnoreCase(colTName)
                            && (meta.getColumnType(col + 1) == Types.BIT || isMySqlBit)) {
                        // MySQL TINYINT columns reported as BIT are read as integers
                        meta.column_type[col] = Types.TINYINT;
                        isMySqlBit = true;
                        obj = new Integer(rs.getInt(col + 1));
                    } else if(DATETIME_STR && meta.column_type[col] == java.sql.Types.TIMESTAMP) {
						// With DATETIME_STR on, the driver itself is asked to convert TIMESTAMP
						// values to String, so the stored text is whatever the driver produces and
						// no Timestamp object is kept.
						obj = rs.getObject(col + 1, String.class);
					} else {
                        obj = rs.getObject(col + 1);
						// Applies only to the cj driver, and only when it hands back a
						// LocalDateTime for a TIMESTAMP column. Timestamp.valueOf interprets that
						// value in the JVM's default time zone.
						if(MYSQL_DATETIME_TIMESTAMP && meta.column_type[col] == java.sql.Types.TIMESTAMP && isMySQLDriver && obj instanceof LocalDateTime) {
							obj = Timestamp.valueOf((LocalDateTime)obj);
                        } 
					}
                }
                row.setColumn(col, obj);
            }
            // Rows are appended with the two-argument addRowLast and the row vector is reset once
            // after the loop; the post-processing below reads rows back through getRow only after
            // that reset.
            addRowLast(row, false);
        }
        resetRowVector();
        // post-process the row vector to resolve large object and array values
        for (int col = 0; col < col_count; col++) {
            // Only these seven types are resolved; values of other types keep what the first pass
            // stored. Resolution happens after all rows are read, so Blob, Clob and similar driver
            // objects from every row are held until this loop reaches them.
            int colType = meta.getColumnType(col + 1);
            switch (colType) {
                case Types.BLOB:
                case Types.CLOB:
                case Types.ARRAY:
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                case Types.NCLOB:
                case Types.SQLXML:
                    // Row indexes here are 0-based for getRow, unlike the 1-based cursor that
                    // getObject passes to getField.
                    for (int rowId = 0; rowId < row_count; rowId++) {
                        Row row = getRow(rowId);
                        // An enabled LOB flag passes -1, which resolveObject treats as no limit;
                        // otherwise the configured maximum applies. For example, with useClob
                        // false and _maxClobSize 100, a LONGVARCHAR value returned as a
                        // 250-character String is cut to its first 100 characters.
                        obj = resolveObject(row.getColumn(col), useBlob ? -1 : _maxBlobSize,
                                useClob ? -1 : _maxClobSize);
                        row.setColumn(col, obj);
                    }
                    break;
            }
        }
    }

    /**
     * Formats each non-null value in every column whose type equals cType, in place, using the
     * mask and locale. TIMESTAMP columns go through DateUtils.formatDate and TIME columns through
     * DateUtils.formatTime, whose argument order differs; for any other cType the value is written
     * back unchanged. The column then holds whatever the formatter returns, while the metadata
     * still reports the original type.
     */
    public void maskDateTimeColumns(int cType, String mask, CFLocale cflocale) {
        // post-process the row vector to format the Date and Time values according
        // to mask and locale
        for (int col = 0; col < col_count; col++) {
            int colType = meta.getColumnType(col + 1);
            if (colType == cType) {
                for (int rowId = 0; rowId < row_count; rowId++) {
                    Row row = getRow(rowId);
                    Object obj = row.getColumn(col);
                    // Null cells are skipped, so they stay null rather than being passed to a
                    // formatter.
                    if (obj != null) {
                        if (colType == Types.TIMESTAMP) {
                            obj = DateUtils.formatDate(obj, cflocale, mask);
                        } else if (colType == Types.TIME){
                            obj = DateUtils.formatTime(obj, mask, cflocale);
                        }
                        row.setColumn(col, obj);
                    }
                }
            }
        }
    }

    /**
     * Maximum number of bytes kept from binary large-object columns when useBlob is false; -1, the
     * default, means no limit in resolveObject.
     */
    int _maxBlobSize = -1;

    /**
     * In the shown code the limits and LOB flags are read only by populate(ResultSet, int) and the
     * copy constructor, so they must be set before the result set is read to have any effect.
     */
    protected void setMaxBlobSize(int size) {
        this._maxBlobSize = size;
    }

    /**
     * Character limit for text large-object columns when useClob is false; -1, the default, means
     * no limit.
     */
    int _maxClobSize = -1;
    /**
     * When true, populate passes -1 to resolveObject for binary columns, so the whole value is
     * read whatever _maxBlobSize says; useClob does the same for text columns. Both start as
     * false.
     */
    boolean useBlob;
    boolean useClob;

    protected void setMaxClobSize(int size) {
        this._maxClobSize = size;
    }

    protected void setBlobEnabled(boolean blob) {
        this.useBlob = blob;
    }

    protected void setClobEnabled(boolean clob) {
        this.useClob = clob;
    }

    /**
     * Turns a driver value into a plain in-memory value under optional limits, where -1 means no
     * limit. Strings and byte arrays longer than the limit are cut: "abcdef" with maxClobSize 4
     * becomes "abcd", and a limit of 0 yields an empty string or array. Blob, Clob-like, Array,
     * InputStream and Reader values are read into byte arrays, char arrays or Java arrays;
     * anything else is returned as given. Any exception, including an SQLException from the
     * driver, is rethrown as a new SQLException carrying only the message.
     */
    public static final Object resolveObject(Object obj, int maxBlobSize, int maxClobSize) throws SQLException {
        try {
            if (obj instanceof String && maxClobSize != -1) {
                if (((String) obj).length() > maxClobSize) {
                    obj = ((String) obj).substring(0, maxClobSize);
                }
            }

            if (obj instanceof byte[] && maxBlobSize != -1) {
                if (((byte[]) obj).length > maxBlobSize) {
                    byte[] newBytes = new byte[maxBlobSize];
                    System.arraycopy(obj, 0, newBytes, 0, maxBlobSize);
                    obj = newBytes;
                }
            }

            // Blob content is read through its binary stream into a byte array; Clob, NClob and
            // SQLXML are read through their character streams into char arrays. That is why the
            // getters treat a char[] as a large text value.
            if (obj instanceof Blob) {
                obj = coldfusion.util.IOUtils.toByteArray(((Blob) obj).getBinaryStream(), maxBlobSize);
            }
            else if (obj instanceof Clob) {
                obj = coldfusion.util.IOUtils.toCharArray(((Clob) obj).getCharacterStream(), maxClobSize);
            } else if (obj instanceof NClob) {
                obj = coldfusion.util.IOUtils.toCharArray(((NClob) obj).getCharacterStream(), maxClobSize);
            } else if (obj instanceof SQLXML) {
                obj = coldfusion.util.IOUtils.toCharArray(((SQLXML) obj).getCharacterStream(), maxClobSize);
            }
            // A separate if chain: a java.sql.Array becomes whatever getArray returns, and a raw
            // InputStream or Reader from the driver is drained into a byte or char array under the
            // same limits.
            if (obj instanceof Array) {
                obj = ((Array) obj).getArray();
            } else if (obj instanceof InputStream) {
                obj = IOUtils.toByteArray((InputStream) obj, maxBlobSize);
            } else if (obj instanceof Reader) {
                obj = IOUtils.toCharArray((Reader) obj, maxClobSize);
            }

            return obj;
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Advances the cursor by one while rows remain. Once pos equals row_count, the next call
     * resets pos to 0 and returns false, leaving the cursor before the first row so a new loop can
     * start without beforeFirst. With two rows, pos goes from 0 to 1 (true), from 1 to 2 (true),
     * then from 2 to 0 (false). An empty table returns false at once.
     */
    @Override
    public boolean next() {
        boolean b;
        if (row_count > 0 && pos < row_count) {
            pos++;
            b = true;
        } else {
            pos = 0;
            b = false;
        }
        return b;
    }

    /**
     * Only rewinds the cursor; the rows stay loaded and can be read again.
     */
    @Override
    public void close() {
        pos = 0;
    }

    @Override
    public boolean wasNull() {
        return read_null;
    }

    /**
     * Adds a column with no type and no data, so existing rows are not resized; see the
     * three-argument overload.
     */
    public int addColumn(String column_name) {
        return addColumn(column_name, null);
    }

    @Override
    public int addColumn(String column_name, java.util.Vector column_data) {
        return addColumn(column_name, null, column_data);
    }

    /**
     * Appends a column, optionally with an SQL type checked by name and with values filled from
     * the first row down. Returns 0 without any change when a column of that name, compared
     * case-insensitively, already exists. Otherwise it returns the new col_count, which is also
     * the 1-based index of the new column.
     */
    public int addColumn(String column_name, String columnType, Vector column_data) {
        boolean validateDataType = false;

        int colId = this.findColumn(column_name);
        // findColumn returns 0 for an unknown name, so only an existing name on a table that has
        // columns stops the add.
        if (colId > 0 && col_count > 0) {
            return 0;
        }

        // After this call the code addresses the new column as col_count (1-based, in setField)
        // and col_count - 1 (0-based, in setColumn).
        addColumnName(column_name);

        if (columnType != null) { // Validate and Add new column type
            // The SQL type code from QueryFunction.isValidColumnType is appended to the metadata,
            // and validateDataType makes each setField call below check its value against that
            // type.
            int sqlType = QueryFunction.isValidColumnType(columnType);
            meta.addColumnType(sqlType);
            validateDataType = true;
        }

        // With no data only the name, and any type, are added; existing rows are not resized here.
        if (column_data != null) {
            // Extend existing rows to hold the new column
            if (row_count > 0) { // If row is blank no need to addColumn
                Row temp = null;
                for (int i = 0; i < row_count; i++) {
                    temp = getRow(i);
                    // Rows shorter than col_count are grown to make room for the new column. A row
                    // that already has that many slots gets its last slot cleared, so no old value
                    // shows through in the new column.
                    if (temp.getSize() < col_count) {
                        getRow(i).setSize(col_count);
                    } else {
                        // Overwrite the column
                        temp.setColumn(col_count - 1, null);
                    }
                }
            }

            // Insert the column provided and adjust the row number if required.
            int new_column_size = column_data.size();
            if (new_column_size > row_count) {
                // User has provided more record than already in row_vector, so simply add new rows to adjust.
                int newAddedRowsNum = new_column_size - row_count;
                // Example: a table of 2 rows given 5 values gets 3 empty rows appended, each sized
                // to col_count, before the values are set.
                for (int i = 0; i < newAddedRowsNum; i++) {
                    addRowLast(new Row(col_count, false));
                }
            }

            // Now set all values in respective vector positions
            for (int i = 0; i < new_column_size; i++) {
                // setField takes a 1-based row, so value i of the vector goes to row i + 1 of the
                // new column.
                setField(i + 1, col_count, column_data.get(i), validateDataType);
            }

        }

        return col_count;
    }

    /**
     * Removes a column by name, matched case-insensitively. The value is dropped from each row
     * whose size exceeds the column's 1-based index, and then the column's name and type are
     * removed. An unknown name throws QueryColumnNameException with the name as its message; the
     * table itself is returned.
     */
    public Object deleteColumn(String colName) {
        int colId = this.findColumn(colName);

        if (colId == 0) {
            String err_message = colName;
            throw new QueryFunction.QueryColumnNameException(err_message);
        }

        if (row_count > 0) {
            Row temp = null;
            for (int i = 0; i < row_count; i++) {
                temp = getRow(i);
                if (temp.getSize() > colId) {
                    temp.deleteColumn(colId - 1, col_count + 1);
                }
            }
        }

        this.deleteColumnnNameAndType(colId - 1);

        return this;
    }

    /**
     * null stays null; any other value is turned into text with toString, with no type check.
     */
    @Override
    public String getString(int columnIndex) {
        Object obj = getObject(columnIndex);
        return obj == null ? null : obj.toString();
    }

    /**
     * Conversion rules: null is false; a Boolean is itself; a Number is true unless it equals 0; a
     * Character is true unless it is '0'. A String is parsed as a double, so "0.0" is false, "2"
     * true and "yes" throws. A char[] is true, and anything else throws TypeConversionException.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return (false);
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }

        if (obj instanceof Number) {
            return (((Number) obj).doubleValue() != 0) ? true : false;
        }
        if (obj instanceof Character) {
            return (((Character) obj).charValue() != '0') ? true : false;
        }
        if (obj instanceof String) {
            try {
                double b = Double.parseDouble(obj.toString());
                return (b != 0) ? true : false;
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> boolean");
            }
        }
        if (obj instanceof char[]) {
            return true; // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> boolean");
    }

    /**
     * Follows getBoolean's rules for Boolean, Character and char[], giving 1 or 0. Numbers are
     * narrowed with byteValue, which wraps: 300 becomes 44 and 3.9 becomes 3. The String "300"
     * throws, because Byte.parseByte rejects values outside -128 to 127.
     */
    @Override
    public byte getByte(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return (0);
        }
        if (obj instanceof Boolean) {
            return (((Boolean) obj).booleanValue()) ? (byte) 1 : (byte) 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).byteValue();
        }
        if (obj instanceof Character) {
            return (((Character) obj).charValue() != '0') ? (byte) 1 : (byte) 0;
        }
        if (obj instanceof String) {
            try {
                return Byte.parseByte(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> byte");
            }
        }
        if (obj instanceof char[]) {
            return (byte) 1; // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> byte");
    }

    /**
     * Same scheme as getByte at 16 bits: the Number 70000 wraps to 4464 through shortValue, but
     * the String "70000" throws.
     */
    @Override
    public short getShort(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return 0;
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? (short) 1 : (short) 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).shortValue();
        }
        if (obj instanceof Character) {
            return (((Character) obj).charValue() != '0') ? (short) 1 : (short) 0;
        }
        if (obj instanceof String) {
            try {
                return Short.parseShort(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> short");
            }
        }
        if (obj instanceof char[]) {
            return (short) 1; // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> short");
    }

    /**
     * Unlike getBoolean and getByte, a Character counts only if it is a decimal digit, and it
     * yields that digit, so '7' gives 7 and 'Y' throws. Numbers are truncated by intValue, so 3.9
     * gives 3. Strings must be plain integers: "3.9" throws because Integer.parseInt accepts no
     * fraction.
     */
    @Override
    public int getInt(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return 0;
        }
        if (obj instanceof Boolean) {
            return (((Boolean) obj).booleanValue()) ? 1 : 0;
        }

        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }

        if (obj instanceof Character) {
            char ch = ((Character) obj).charValue();
            if (ch >= '0' && ch <= '9') {
                return Character.digit(ch, 10);
            }
            throw new TypeConversionException(obj.getClass().getName() + " -> int");
        }
        if (obj instanceof String) {
            try {
                return Integer.parseInt(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> int");
            }
        }

        if (obj instanceof char[]) {
            return 1; // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> int");
    }

    /**
     * Mirrors getInt at 64 bits: a Number through longValue, a digit Character to its value, a
     * String through Long.parseLong, and a char[] as 1.
     */
    @Override
    public long getLong(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return 0L;
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? 1L : 0L;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof Character) {
            char ch = ((Character) obj).charValue();
            if (ch >= '0' && ch <= '9') {
                return Character.digit(ch, 10);
            }
            throw new TypeConversionException(obj.getClass().getName() + " -> long");
        }
        if (obj instanceof String) {
            try {
                return Long.parseLong(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> long");
            }
        }
        if (obj instanceof char[]) {
            return 1L; // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> long");
    }

    /**
     * Mirrors getInt for Boolean, Character and char[]. Numbers go through floatValue, so a large
     * Long or a precise Double can lose digits, and Strings go through Float.parseFloat, which
     * also accepts forms such as "1e3".
     */
    @Override
    public float getFloat(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return 0.0f;
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? 1.0f : 0.0f;
        }
        if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        }
        if (obj instanceof Character) {
            char ch = ((Character) obj).charValue();
            if (ch >= '0' && ch <= '9') {
                return Character.digit(ch, 10);
            }
            throw new TypeConversionException(obj.getClass().getName() + " -> float");
        }
        if (obj instanceof String) {
            try {
                return Float.parseFloat(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> float");
            }
        }
        if (obj instanceof char[]) {
            return 1.0f; // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> float");
    }

    /**
     * Same rules as getFloat at double precision, using doubleValue and Double.parseDouble.
     */
    @Override
    public double getDouble(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return 0.0;
        }
        if (obj instanceof Boolean) {
            return (((Boolean) obj).booleanValue()) ? 1.0 : 0.0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        if (obj instanceof Character) {
            char ch = ((Character) obj).charValue();
            if (ch >= '0' && ch <= '9') {
                return Character.digit(ch, 10);
            }
            throw new TypeConversionException(obj.getClass().getName() + " -> double");
        }
        if (obj instanceof String) {
            try {
                return Double.parseDouble(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> double");
            }
        }
        if (obj instanceof char[]) {
            return 1.0; // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> double");
    }

    /**
     * Rescales the value from getBigDecimal(int) without a rounding mode, so BigDecimal.setScale
     * throws ArithmeticException when digits would be lost: 1.25 at scale 1 throws, while 1.2 at
     * scale 3 gives 1.200. A null value stays null.
     */
    @SuppressWarnings("deprecation")
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws TypeConversionException {
        BigDecimal value = getBigDecimal(columnIndex);
        return value == null ? null : value.setScale(scale);
    }

    /**
     * Only a stored byte[] is returned; text values, including char[] large text, throw.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> byte[]");
    }

    /**
     * java.sql.Date values are returned as they are, and Timestamps keep their milliseconds in a
     * new Date. Anything else is parsed from its toString with the default locale's date format,
     * and any parse failure becomes TypeConversionException.
     */
    @Override
    public java.sql.Date getDate(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return null;
        }
        if (obj instanceof java.sql.Date) {
            return (java.sql.Date) obj;
        }
        if (obj instanceof Timestamp) {
            return new java.sql.Date(((Timestamp) obj).getTime());
        }
        try {
            DateFormat df = DateFormat.getDateInstance();
            return new java.sql.Date(df.parse(obj.toString()).getTime());
        } catch (Exception ex) {
            throw new TypeConversionException(obj.getClass().getName() + " -> Date");
        }
    }

    /**
     * Time and Timestamp are handled as in getDate. Other values are first tried through
     * CFDateTimeParser, and the default locale's time format is tried only when that returns null.
     * An exception from either parser ends in TypeConversionException without the other being
     * tried.
     */
    @Override
    public Time getTime(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return null;
        }
        if (obj instanceof Time) {
            return (Time) obj;
        }
        if (obj instanceof Timestamp) {
            return new Time(((Timestamp) obj).getTime());
        }
        try {
            // a time of day alone (10:30:00) is that time on 1970-01-01, as cf_sql_time takes it
            java.util.Date t = CFDateTimeParser.parseDateTime("1970-01-01 " + obj.toString().trim());
            if (t != null) {
                return new Time(t.getTime());
            }
            DateFormat df = DateFormat.getTimeInstance();
            return new Time(df.parse(obj.toString()).getTime());
        } catch (Exception ex) {
            throw new TypeConversionException(obj.getClass().getName() + " -> Time");
        }
    }

    /**
     * Time and java.sql.Date values become Timestamps with the same milliseconds. Text is parsed
     * with the default locale's date format, the same one getDate uses, not a date-time format.
     */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return null;
        }
        if (obj instanceof Timestamp) {
            return (Timestamp) obj;
        }
        if (obj instanceof Time) {
            return new Timestamp(((Time) obj).getTime());
        }
        if (obj instanceof java.sql.Date) {
            return new Timestamp(((java.sql.Date) obj).getTime());
        }
        try {
            DateFormat df = DateFormat.getDateInstance();
            return new Timestamp(df.parse(obj.toString()).getTime());
        } catch (Exception ex) {
            throw new TypeConversionException(obj.getClass().getName() + " -> Timestamp");
        }
    }

    /**
     * A char[] or String is encoded as ASCII bytes, so characters outside ASCII become the
     * encoder's replacement byte; a byte[] is streamed as it is. Other types throw.
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        if (obj instanceof char[]) {
            try {
                return new java.io.ByteArrayInputStream(String.valueOf((char[]) obj).getBytes("ASCII"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> InputStream");
            }
        }
        if (obj instanceof byte[]) {
            return new java.io.ByteArrayInputStream((byte[]) obj);
        }
        if (obj instanceof String) {
            try {
                return new java.io.ByteArrayInputStream(((String) obj).getBytes("ASCII"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> InputStream");
            }
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> InputStream");
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) {
        throw new UnsupportedOperationException("RowSet.getUnicodeStream()");
    }

    /**
     * Only binary values can be streamed here; text values throw, unlike getAsciiStream.
     */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            return new java.io.ByteArrayInputStream((byte[]) obj);
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> InputStream");
    }

    /**
     * This and the following name-based getters down to getBinaryStream(String) resolve the column
     * with findColumn. An unknown name resolves to 0, which is handed on unchanged to the
     * index-based getter.
     */
    @Override
    public String getString(String columnName) {
        return getString(findColumn(columnName));
    }

    @Override
    public boolean getBoolean(String columnName) throws TypeConversionException {
        return getBoolean(findColumn(columnName));
    }

    @Override
    public byte getByte(String columnName) throws TypeConversionException {
        return getByte(findColumn(columnName));
    }

    @Override
    public short getShort(String columnName) throws TypeConversionException {
        return getShort(findColumn(columnName));
    }

    @Override
    public int getInt(String columnName) throws TypeConversionException {
        return getInt(findColumn(columnName));
    }

    @Override
    public long getLong(String columnName) throws TypeConversionException {
        return getLong(findColumn(columnName));
    }

    @Override
    public float getFloat(String columnName) throws TypeConversionException {
        return getFloat(findColumn(columnName));
    }

    @Override
    public double getDouble(String columnName) throws TypeConversionException {
        return getDouble(findColumn(columnName));
    }

    @SuppressWarnings("deprecation")
    @Override
    public BigDecimal getBigDecimal(String columnName, int scale) throws TypeConversionException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    @Override
    public byte[] getBytes(String columnName) throws TypeConversionException {
        return getBytes(findColumn(columnName));
    }

    @Override
    public Date getDate(String columnName) throws TypeConversionException {
        return getDate(findColumn(columnName));
    }

    @Override
    public Time getTime(String columnName) throws TypeConversionException {
        return getTime(findColumn(columnName));
    }

    @Override
    public Timestamp getTimestamp(String columnName) throws TypeConversionException {
        return getTimestamp(findColumn(columnName));
    }

    @Override
    public InputStream getAsciiStream(String columnName) throws TypeConversionException {
        return getAsciiStream(findColumn(columnName));
    }

    @Override
    public InputStream getUnicodeStream(String columnName) throws TypeConversionException {
        return getUnicodeStream(findColumn(columnName));
    }

    @Override
    public InputStream getBinaryStream(String columnName) throws TypeConversionException {
        return getBinaryStream(findColumn(columnName));
    }

    /**
     * Warnings are not kept: getWarnings throws, while clearWarnings below does nothing.
     */
    @Override
    public SQLWarning getWarnings() {
        throw new UnsupportedOperationException("RowSet.getWarnings()");
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public String getCursorName() {
        throw new UnsupportedOperationException("RowSet.getCursorName()");
    }

    /**
     * Returns the QueryTableMetaData object itself, so changing it changes this table's column
     * types, and shallow copies share the same object.
     */
    @Override
    public ResultSetMetaData getMetaData() {
        return meta;
    }

    public void setMetaData(QueryTableMetaData qMetaData) {
        meta = qMetaData;
    }

    /**
     * The implemented typed getters all read through here. getField receives the cursor pos as the
     * row and the 1-based column index. The null flag is overwritten on every read, so wasNull
     * describes only the last value fetched.
     */
    @Override
    public Object getObject(int columnIndex) {
        Object obj = getField(pos, columnIndex); // supports columnIndex starting from 1

        if (obj == null) {
            read_null = true;
        } else {
            read_null = false;
        }

        return obj;
    }

    @Override
    public Object getObject(String columnName) {
        return getObject(findColumn(columnName));
    }

    /**
     * Linear, case-insensitive search over the column names that returns the first match as a
     * 1-based index, so "ID" finds a column named "id". 0 means not found, which addColumn and
     * deleteColumn test for.
     */
    @Override
    public int findColumn(String columnName) {
        for (int i = 0; i < col_count; i++) {
            if (col_names[i].equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Text values are encoded as ASCII bytes and then decoded by an InputStreamReader with the
     * platform's default charset; a byte[] is decoded with that default charset directly. Other
     * types throw.
     */
    @Override
    public Reader getCharacterStream(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        if (obj instanceof char[]) {
            try {
                return new java.io.InputStreamReader
                        (new java.io.ByteArrayInputStream
                                (String.valueOf((char[]) obj).getBytes("ASCII")));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> InputStream");
            }
        }
        if (obj instanceof byte[]) {
            return new java.io.InputStreamReader(new java.io.ByteArrayInputStream((byte[]) obj));
        }
        if (obj instanceof String) {
            try {
                return new java.io.InputStreamReader(new java.io.ByteArrayInputStream(((String) obj).getBytes("ASCII")));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> InputStream");
            }
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> Reader");
    }

    @Override
    public Reader getCharacterStream(String columnName) throws TypeConversionException {
        return getCharacterStream(findColumn(columnName));
    }

    /**
     * Numbers are converted through their toString, so a Double 0.1 becomes exactly 0.1 rather
     * than its binary expansion, and NaN or Infinity fail with TypeConversionException. Booleans
     * give 1 or 0, a digit Character its value, and a String must be a valid BigDecimal literal. A
     * char[] gives 1.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws TypeConversionException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return null;
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? new BigDecimal(1) : new BigDecimal(0);
        }
        if (obj instanceof Number) {
            try {
                return new BigDecimal(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> BigDecimal");
            }
        }
        if (obj instanceof Character) {
            char ch = ((Character) obj).charValue();
            if (ch >= '0' && ch <= '9') {
                return new BigDecimal(obj.toString());
            } else {
                throw new TypeConversionException(obj.getClass().getName() + " -> BigDecimal");
            }
        }
        if (obj instanceof String) {
            try {
                return new BigDecimal(obj.toString());
            } catch (NumberFormatException ex) {
                throw new TypeConversionException(obj.getClass().getName() + " -> BigDecimal");
            }
        }
        if (obj instanceof char[]) {
            return new BigDecimal(1); // a clob is always true
        }
        throw new TypeConversionException(obj.getClass().getName() + " -> BigDecimal");
    }

    @Override
    public BigDecimal getBigDecimal(String columnName) throws TypeConversionException {
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * The position predicates read pos directly: before-first is 0, first is 1, last is row_count,
     * and after-last is anything above row_count.
     */
    @Override
    public boolean isBeforeFirst() {
        return pos == 0;
    }

    @Override
    public boolean isAfterLast() {
        return pos > row_count;
    }

    @Override
    public boolean isFirst() {
        return pos == 1;
    }

    @Override
    public boolean isLast() {
        return pos == row_count;
    }

    @Override
    public void beforeFirst() {
        pos = 0;
    }

    /**
     * One past the last row, the value isAfterLast tests for; previous steps back from here onto
     * the last row.
     */
    @Override
    public void afterLast() {
        pos = row_count + 1;
    }

    @Override
    public boolean first() {
        pos = 1;
        return true;
    }

    @Override
    public boolean last() {
        pos = row_count;
        return true;
    }

    @Override
    public int getRow() {
        return pos;
    }

    /**
     * Negative rows count from the end: with 5 rows, -1 moves to row 5, -2 to row 4, and -6 or
     * lower leaves the cursor before the first row and returns false. A row above row_count moves
     * after the last row and returns false, while 0 moves before the first row and returns true.
     */
    @Override
    public boolean absolute(int row) {
        if (row <= -1) {
            pos = row_count + 1 + row;
            if (pos <= 0) {
                pos = 0;
                return false;
            }
            return true;
        }

        pos = row;
        if (pos > row_count) {
            pos = row_count + 1;
            return false;
        }
        return true;
    }

    /**
     * Moves by an offset and clamps: a result below 0 stops before the first row, and one above
     * row_count stops on the last row; both return false. With 5 rows and pos 3, relative(4) ends
     * on row 5 with false, and relative(-2) on row 1 with true.
     */
    @Override
    public boolean relative(int rows) {
        pos += rows;
        if (pos < 0) {
            pos = 0;
            return false;
        }
        if (pos > row_count) {
            pos = row_count;
            return false;
        }
        return true;
    }

    /**
     * Steps back only from row 2 or later. From row 1, from before-first or in an empty table it
     * moves before the first row and returns false. From after-last (row_count + 1) it lands on
     * the last row.
     */
    @Override
    public boolean previous() {
        if (row_count > 0 && pos > 1) {
            pos--;
            return true;
        }
        pos = 0;
        return false;
    }

    @Override
    public void setFetchDirection(int direction) {
        throw new UnsupportedOperationException("RowSet.setFetchDirection()");
    }

    @Override
    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) {
        fetch_size = rows;
    }

    @Override
    public int getFetchSize() {
        return fetch_size;
    }

    /**
     * Reported as forward-only and, in getConcurrency, as read-only, which matches the update
     * methods below that throw.
     */
    @Override
    public int getType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * No row is ever reported as updated, inserted or deleted, since the update methods throw.
     */
    @Override
    public boolean rowUpdated() {
        return false;
    }

    @Override
    public boolean rowInserted() {
        return false;
    }

    @Override
    public boolean rowDeleted() {
        return false;
    }

    /**
     * From here through deleteRow, each column update and each row insert, update and delete
     * throws UnsupportedOperationException naming the method. Values change instead through
     * populate, addColumn, deleteColumn and maskDateTimeColumns.
     */
    @Override
    public void updateNull(int columnIndex) {
        throw new UnsupportedOperationException("RowSet.updateNull()");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) {
        throw new UnsupportedOperationException("RowSet.updateBoolean()");
    }

    @Override
    public void updateByte(int columnIndex, byte x) {
        throw new UnsupportedOperationException("RowSet.updateByte()");
    }

    @Override
    public void updateShort(int columnIndex, short x) {
        throw new UnsupportedOperationException("RowSet.updateShort()");
    }

    @Override
    public void updateInt(int columnIndex, int x) {
        throw new UnsupportedOperationException("RowSet.updateInt()");
    }

    @Override
    public void updateLong(int columnIndex, long x) {
        throw new UnsupportedOperationException("RowSet.updateLong()");
    }

    @Override
    public void updateFloat(int columnIndex, float x) {
        throw new UnsupportedOperationException("RowSet.updateFloat()");
    }

    @Override
    public void updateDouble(int columnIndex, double x) {
        throw new UnsupportedOperationException("RowSet.updateDouble()");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) {
        throw new UnsupportedOperationException("RowSet.updateBigDecimal()");
    }

    @Override
    public void updateString(int columnIndex, String x) {
        throw new UnsupportedOperationException("RowSet.updateString()");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) {
        throw new UnsupportedOperationException("RowSet.updateBytes()");
    }

    @Override
    public void updateDate(int columnIndex, Date x) {
        throw new UnsupportedOperationException("RowSet.updateDate()");
    }

    @Override
    public void updateTime(int columnIndex, Time x) {
        throw new UnsupportedOperationException("RowSet.updateTime()");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) {
        throw new UnsupportedOperationException("RowSet.updateTimestamp()");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) {
        throw new UnsupportedOperationException("RowSet.updateAsciiStream()");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) {
        throw new UnsupportedOperationException("RowSet.updateBinaryStream()");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) {
        throw new UnsupportedOperationException("RowSet.updateCharacterStream()");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scale) {
        throw new UnsupportedOperationException("RowSet.updateObject()");
    }

    @Override
    public void updateObject(int columnIndex, Object x) {
        throw new UnsupportedOperationException("RowSet.updateObject()");
    }

    @Override
    public void updateNull(String columnName) {
        throw new UnsupportedOperationException("RowSet.updateNull()");
    }

    @Override
    public void updateBoolean(String columnName, boolean x) {
        throw new UnsupportedOperationException("RowSet.updateBoolean()");
    }

    @Override
    public void updateByte(String columnName, byte x) {
        throw new UnsupportedOperationException("RowSet.updateByte()");
    }

    @Override
    public void updateShort(String columnName, short x) {
        throw new UnsupportedOperationException("RowSet.updateShort()");
    }

    @Override
    public void updateInt(String columnName, int x) {
        throw new UnsupportedOperationException("RowSet.updateInt()");
    }

    @Override
    public void updateLong(String columnName, long x) {
        throw new UnsupportedOperationException("RowSet.updateLong()");
    }

    @Override
    public void updateFloat(String columnName, float x) {
        throw new UnsupportedOperationException("RowSet.updateFloat()");
    }

    @Override
    public void updateDouble(String columnName, double x) {
        throw new UnsupportedOperationException("RowSet.updateDouble()");
    }

    @Override
    public void updateBigDecimal(String columnName, BigDecimal x) {
        throw new UnsupportedOperationException("RowSet.updateBigDecimal()");
    }

    @Override
    public void updateString(String columnName, String x) {
        throw new UnsupportedOperationException("RowSet.updateString()");
    }

    @Override
    public void updateBytes(String columnName, byte[] x) {
        throw new UnsupportedOperationException("RowSet.updateBytes()");
    }

    @Override
    public void updateDate(String columnName, Date x) {
        throw new UnsupportedOperationException("RowSet.updateDate()");
    }

    @Override
    public void updateTime(String columnName, Time x) {
        throw new UnsupportedOperationException("RowSet.updateTime()");
    }

    @Override
    public void updateTimestamp(String columnName, Timestamp x) {
        throw new UnsupportedOperationException("RowSet.updateTimestamp()");
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream x, int length) {
        throw new UnsupportedOperationException("RowSet.updateAsciiStream()");
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x, int length) {
        throw new UnsupportedOperationException("RowSet.updateBinaryStream()");
    }

    @Override
    public void updateCharacterStream(String columnName, java.io.Reader reader, int length) {
        throw new UnsupportedOperationException("RowSet.updateCharacterStream()");
    }

    @Override
    public void updateObject(String columnName, Object x, int scale) {
        throw new UnsupportedOperationException("RowSet.updateObject()");
    }

    @Override
    public void updateObject(String columnName, Object x) {
        throw new UnsupportedOperationException("RowSet.updateObject()");
    }

    @Override
    public void insertRow() {
        throw new UnsupportedOperationException("RowSet.insertRow()");
    }

    @Override
    public void updateRow() {
        throw new UnsupportedOperationException("RowSet.updateRow()");
    }

    @Override
    public void deleteRow() {
        throw new UnsupportedOperationException("RowSet.deleteRow()");
    }

    /**
     * refreshRow and cancelRowUpdates are accepted and do nothing, so calling them raises no
     * error.
     */
    @Override
    public void refreshRow() {
        // No op
    }

    @Override
    public void cancelRowUpdates() {
        // No op
    }

    @Override
    public void moveToInsertRow() {
        throw new UnsupportedOperationException("RowSet.moveToInsertRow()");
    }

    @Override
    public void moveToCurrentRow() {
        throw new UnsupportedOperationException("RowSet.moveToCurrentRow()");
    }

    @Override
    public Statement getStatement() {
        return null;
    }

    /**
     * The typed large-object getters throw. Large values are read instead as byte[] or char[]
     * through getObject, getBytes, getBinaryStream or getCharacterStream, since populate has
     * already resolved them.
     */
    @Override
    public Ref getRef(int columnIndex) {
        throw new UnsupportedOperationException("RowSet.getRef()");
    }

    @Override
    public Blob getBlob(int columnIndex) {
        throw new UnsupportedOperationException("RowSet.getBlob()");
    }

    @Override
    public Clob getClob(int columnIndex) {
        throw new UnsupportedOperationException("RowSet.getClob()");
    }

    @Override
    public Array getArray(int columnIndex) {
        throw new UnsupportedOperationException("RowSet.getArray()");
    }

    @Override
    public Ref getRef(String colName) {
        throw new UnsupportedOperationException("RowSet.getRef()");
    }

    @Override
    public Blob getBlob(String colName) {
        throw new UnsupportedOperationException("RowSet.getBlob()");
    }

    @Override
    public Clob getClob(String colName) {
        throw new UnsupportedOperationException("RowSet.getClob()");
    }

    @Override
    public Array getArray(String colName) {
        throw new UnsupportedOperationException("RowSet.getArray()");
    }

    /**
     * The Calendar overloads throw; only the default-zone conversions of getDate, getTime and
     * getTimestamp are available.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) {
        throw new UnsupportedOperationException("RowSet.getDate(int, Calendar)");
    }

    @Override
    public Date getDate(String columnName, Calendar cal) {
        throw new UnsupportedOperationException("RowSet.getDate(String, Calendar)");
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) {
        throw new UnsupportedOperationException("RowSet.getTime(int, Calendar)");
    }

    @Override
    public Time getTime(String columnName, Calendar cal) {
        throw new UnsupportedOperationException("RowSet.getTime(String, Calendar)");
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) {
        throw new UnsupportedOperationException("RowSet.getTimestamp(int, Calendar)");
    }

    @Override
    public Timestamp getTimestamp(String columnName, Calendar cal) {
        throw new UnsupportedOperationException("RowSet.getTimestamp(String, Calendar)");
    }

    // ************************************************************************************
    //
    // javax.sql.RowSet Implementation
    //
    // ************************************************************************************

    @Override
    public void addRowSetListener(RowSetListener rowsetlistener) {
        throw new UnsupportedOperationException("RowSet.addRowSetListener()");
    }

    /**
     * Empties the table entirely: the cursor, column count and row count are zeroed before Table's
     * clear runs.
     */
    @Override
    public void clearParameters() {
        pos = 0;
        col_count = 0;
        row_count = 0;
        clear();
    }

    /**
     * No command, data source or connection settings are held, so execute and the related getters
     * throw.
     */
    @Override
    public void execute() {
        throw new UnsupportedOperationException("RowSet.execute()");
    }

    @Override
    public String getCommand() {
        throw new UnsupportedOperationException("RowSet.getCommand()");
    }

    @Override
    public String getDataSourceName() {
        throw new UnsupportedOperationException("RowSet.getDataSourceName()");
    }

    @Override
    public boolean getEscapeProcessing() {
        throw new UnsupportedOperationException("RowSet.getEscapeProcessing()");
    }

    @Override
    public int getMaxFieldSize() {
        throw new UnsupportedOperationException("RowSet.getMaxFieldSize()");
    }

    /**
     * Reports the number of rows held, not a configured limit; setMaxRows throws.
     */
    @Override
    public int getMaxRows() {
        return row_count;
    }

    @Override
    public String getPassword() {
        throw new UnsupportedOperationException("RowSet.getPassword()");
    }

    @Override
    public int getQueryTimeout() {
        throw new UnsupportedOperationException("RowSet.getQueryTimeout()");
    }

    @Override
    public int getTransactionIsolation() {
        throw new UnsupportedOperationException("RowSet.getTransactionIsolation()");
    }

    @Override
    public Map getTypeMap() {
        throw new UnsupportedOperationException("RowSet. getTypeMap()");
    }

    @Override
    public String getUrl() {
        throw new UnsupportedOperationException("RowSet.getUrl()");
    }

    @Override
    public String getUsername() {
        throw new UnsupportedOperationException("RowSet.getUsername()");
    }

    /**
     * Always read-only; setReadOnly throws.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void removeRowSetListener(RowSetListener rowsetlistener) {
        throw new UnsupportedOperationException("RowSet.removeRowSetListener()");
    }

    /**
     * Each parameter setter from here through setNull(String, int) throws
     * UnsupportedOperationException naming the method and its signature.
     */
    @Override
    public void setArray(int parameterIndex, Array array) {
        throw new UnsupportedOperationException("RowSet.setArray()");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream, int length) {
        throw new UnsupportedOperationException("RowSet.setAsciiStream()");
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) {
        throw new UnsupportedOperationException("RowSet.setBigDecimal()");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream, int length) {
        throw new UnsupportedOperationException("RowSet.setBinaryStream()");
    }

    @Override
    public void setBlob(int parameterIndex, Blob blob) {
        throw new UnsupportedOperationException("RowSet.setBlob()");
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) {
        throw new UnsupportedOperationException("RowSet.setBoolean()");
    }

    @Override
    public void setByte(int parameterIndex, byte x) {
        throw new UnsupportedOperationException("RowSet.setByte()");
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) {
        throw new UnsupportedOperationException("RowSet.setBytes()");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) {
        throw new UnsupportedOperationException("RowSet.setCharacterStream()");
    }

    @Override
    public void setClob(int parameterIndex, Clob clob) {
        throw new UnsupportedOperationException("RowSet.setClob()");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader) {
        throw new UnsupportedOperationException("RowSet.setNCharacterStream(java.lang.String,java.io.Reader)");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader reader, long length) {
        throw new UnsupportedOperationException("RowSet.setNCharacterStream(java.lang.String,java.io.Reader,long) ");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader reader, long length) {
        throw new UnsupportedOperationException("RowSet.setNCharacterStream(int,java.io.Reader,long) ");
    }

    @Override
    public void setNString(String parameterName, String value) {
        throw new UnsupportedOperationException("RowSet.setNString(java.lang.String,java.lang.String) ");
    }

    @Override
    public void setNString(int parameterIndex, String value) {
        throw new UnsupportedOperationException("RowSet.setNString(int,java.lang.String)");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar calendar) {
        throw new UnsupportedOperationException(
                "RowSet.setTimestamp(java.lang.String,java.sql.Timestamp,java.util.Calendar)");
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar calendar) {
        throw new UnsupportedOperationException("RowSet.setTime(java.lang.String,java.sql.Time,java.util.Calendar) ");
    }

    @Override
    public void setTime(String parameterName, Time x) {
        throw new UnsupportedOperationException("RowSet.setTime(java.lang.String,java.sql.Time)");
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar calendar) {
        throw new UnsupportedOperationException("RowSet.setDate(java.lang.String,java.sql.Date,java.util.Calendar)");
    }

    @Override
    public void setDate(String parameterName, Date x) {
        throw new UnsupportedOperationException("RowSet.setDate(java.lang.String,java.sql.Date)");
    }

    @Override
    public void setClob(String parameterName, java.io.Reader reader) {
        throw new UnsupportedOperationException("RowSet.setClob(java.lang.String,java.io.Reader)");
    }

    @Override
    public void setClob(String parameterName, java.sql.Clob clob) {
        throw new UnsupportedOperationException("RowSet.setClob(java.lang.String,java.sql.Clob)");
    }

    @Override
    public void setClob(String parameterName, java.io.Reader reader, long length) {
        throw new UnsupportedOperationException("RowSet.setClob(java.lang.String,java.io.Reader,long)");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) {
        throw new UnsupportedOperationException("RowSet.setClob(int,java.io.Reader)");
    }

    @Override
    public void setLong(String parameterName, long x) {
        throw new UnsupportedOperationException("RowSet.setLong(java.lang.String,long)");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) {
        throw new UnsupportedOperationException("RowSet.setClob(int,java.io.Reader,long)");
    }

    @Override
    public void setBlob(String parameterName, java.io.InputStream inputStream) {
        throw new UnsupportedOperationException("RowSet.setBlob(java.lang.String,java.io.InputStream)");
    }

    @Override
    public void setBlob(String parameterName, java.sql.Blob blob) {
        throw new UnsupportedOperationException("RowSet.setBlob(java.lang.String,java.sql.Blob)");
    }

    @Override
    public void setBlob(String parameterName, java.io.InputStream inputStream, long length) {
        throw new UnsupportedOperationException("RowSet.setBlob(java.lang.String,java.io.InputStream,long)");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) {
        throw new UnsupportedOperationException("RowSet.setBlob(int,java.io.InputStream)");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) {
        throw new UnsupportedOperationException("RowSet.setBlob(int,java.io.InputStream,long)");
    }

    @Override
    public void setObject(String parameterName, Object x) {
        throw new UnsupportedOperationException("RowSet.setObject(java.lang.String,java.lang.Object)");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) {
        throw new UnsupportedOperationException("RowSet.setObject(java.lang.String,java.lang.Object,int)");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) {
        throw new UnsupportedOperationException("RowSet.setObject(java.lang.String,java.lang.Object,int,int)");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader reader) {
        throw new UnsupportedOperationException("RowSet.setNCharacterStream(int,java.io.Reader) ");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) {
        throw new UnsupportedOperationException("RowSet.setCharacterStream(java.lang.String,java.io.Reader) ");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) {
        throw new UnsupportedOperationException("RowSet.setCharacterStream(int,java.io.Reader)");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream inputStream) {
        throw new UnsupportedOperationException("RowSet.setBinaryStream(java.lang.String,java.io.InputStream) ");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream) {
        throw new UnsupportedOperationException("RowSet.setBinaryStream(int,java.io.InputStream)");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream inputStream) {
        throw new UnsupportedOperationException("RowSet.setAsciiStream(java.lang.String,java.io.InputStream) ");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream) {
        throw new UnsupportedOperationException("RowSet.setAsciiStream(int,java.io.InputStream) ");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream inputStream, int length) {
        throw new UnsupportedOperationException("RowSet.setAsciiStream(java.lang.String,java.io.InputStream,int)");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) {
        throw new UnsupportedOperationException("RowSet.setCharacterStream(java.lang.String,java.io.Reader,int)");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream inputStream, int length) {
        throw new UnsupportedOperationException("RowSet.setBinaryStream(java.lang.String,java.io.InputStream,int) ");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) {
        throw new UnsupportedOperationException("RowSet.setTimestamp(java.lang.String,java.sql.Timestamp) ");
    }

    @Override
    public void setBytes(String parameterName, byte[] x) {
        throw new UnsupportedOperationException("RowSet.setBytes(java.lang.String,byte[]) ");
    }

    @Override
    public void setString(String parameterName, String x) {
        throw new UnsupportedOperationException("RowSet.setString(java.lang.String,java.lang.String) ");
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) {
        throw new UnsupportedOperationException("RowSet.setBigDecimal(java.lang.String,java.math.BigDecimal) ");
    }

    @Override
    public void setDouble(String parameterName, double x) {
        throw new UnsupportedOperationException("RowSet.setDouble(java.lang.String,double)");
    }

    @Override
    public void setFloat(String parameterName, float x) {
        throw new UnsupportedOperationException("RowSet.setFloat(java.lang.String,float)");
    }

    @Override
    public void setInt(String parameterName, int x) {
        throw new UnsupportedOperationException("RowSet.setInt(java.lang.String,int)");
    }

    @Override
    public void setShort(String parameterName, short x) {
        throw new UnsupportedOperationException("RowSet.setShort(java.lang.String,short)");
    }

    @Override
    public void setByte(String parameterName, byte x) {
        throw new UnsupportedOperationException("RowSet.setByte(java.lang.String,byte)");
    }

    @Override
    public void setBoolean(String parameterName, boolean x) {
        throw new UnsupportedOperationException("RowSet.setBoolean(java.lang.String,boolean)");
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) {
        throw new UnsupportedOperationException("RowSet.setNull(java.lang.String,int,java.lang.String)");
    }

    @Override
    public void setNull(String parameterName, int sqlType) {
        throw new UnsupportedOperationException("RowSet.setNull(java.lang.String,int)");
    }

    /**
     * The update and stream methods from here through updateNCharacterStream(int, Reader, long)
     * also throw, with messages naming ResultSet.
     */
    @Override
    public void updateClob(String columnLabel, Reader reader) {
        throw new UnsupportedOperationException("ResultSet.updateClob(java.lang.String,java.io.Reader)");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) {
        throw new UnsupportedOperationException("ResultSet.updateClob(int,java.io.Reader) ");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) {
        throw new UnsupportedOperationException("ResultSet.updateBlob(java.lang.String,java.io.InputStream)");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) {
        throw new UnsupportedOperationException("ResultSet.updateBlob(int,java.io.InputStream)");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) {
        throw new UnsupportedOperationException("ResultSet.updateCharacterStream(java.lang.String,java.io.Reader)");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream inputStream) {
        throw new UnsupportedOperationException("ResultSet.updateBinaryStream(java.lang.String,java.io.InputStream)");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream inputStream) {
        throw new UnsupportedOperationException("ResultSet.updateAsciiStream(java.lang.String,java.io.InputStream)");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) {
        throw new UnsupportedOperationException("ResultSet.updateCharacterStream(int,java.io.Reader)");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream inputStream) {
        throw new UnsupportedOperationException("ResultSet.updateBinaryStream(int,java.io.InputStream)");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream inputStream) {
        throw new UnsupportedOperationException("ResultSet.updateAsciiStream(int,java.io.InputStream)");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) {
        throw new UnsupportedOperationException("ResultSet.updateNCharacterStream(java.lang.String,java.io.Reader)");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) {
        throw new UnsupportedOperationException("ResultSet.updateNCharacterStream(int,java.io.Reader)");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) {
        throw new UnsupportedOperationException("ResultSet.updateClob(java.lang.String,java.io.Reader,long)");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) {
        throw new UnsupportedOperationException("ResultSet.updateClob(int,java.io.Reader,long)");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) {
        throw new UnsupportedOperationException("ResultSet.updateBlob(java.lang.String,java.io.InputStream,long)");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) {
        throw new UnsupportedOperationException("ResultSet.updateBlob(int,java.io.InputStream,long)");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) {
        throw new UnsupportedOperationException("ResultSet.updateCharacterStream(java.lang.String,java.io.Reader,long)");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) {
        throw new UnsupportedOperationException("ResultSet.updateBinaryStream(java.lang.String,java.io.InputStream,long)");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) {
        throw new UnsupportedOperationException("ResultSet.updateAsciiStream(java.lang.String,java.io.InputStream,long)");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) {
        throw new UnsupportedOperationException("ResultSet.updateCharacterStream(int,java.io.Reader,long) ");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream inputStream, long length) {
        throw new UnsupportedOperationException("ResultSet.updateBinaryStream(int,java.io.InputStream,long)");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) {
        throw new UnsupportedOperationException("ResultSet.updateAsciiStream(int,java.io.InputStream,long)");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) {
        throw new UnsupportedOperationException("ResultSet.updateNCharacterStream(java.lang.String,java.io.Reader,long)");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) {
        throw new UnsupportedOperationException("ResultSet.updateNCharacterStream(int,java.io.Reader,long)");
    }

    /**
     * National-character reads throw too, so text columns are read through getString or getObject
     * instead.
     */
    @Override
    public Reader getNCharacterStream(String columnLabel) {
        throw new UnsupportedOperationException("ResultSet.getNCharacterStream(java.lang.String)");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) {
        throw new UnsupportedOperationException("ResultSet.getNCharacterStream(int)");
    }

    @Override
    public String getNString(String columnLabel) {
        throw new UnsupportedOperationException("ResultSet.getNString(java.lang.String)");
    }

    @Override
    public String getNString(int columnIndex) {
        throw new UnsupportedOperationException("ResultSet.getNString(int)");
    }

    @Override
    public void updateNString(String columnLabel, String value) {
        throw new UnsupportedOperationException("ResultSet.updateNString(java.lang.String,java.lang.String)");
    }

    @Override
    public void updateNString(int columnIndex, String value) {
        throw new UnsupportedOperationException("ResultSet.updateNString(int,java.lang.String)");
    }

    /**
     * isClosed and getHoldability throw; close only rewinds pos, so there is no closed state to
     * report.
     */
    @Override
    public boolean isClosed() {
        throw new UnsupportedOperationException("ResultSet.isClosed()");
    }

    @Override
    public int getHoldability() {
        throw new UnsupportedOperationException("ResultSet.getHoldability()");
    }

    /**
     * The remaining RowSet configuration setters, down to setUsername, throw like their getters.
     */
    @Override
    public void setCommand(String command) {
        throw new UnsupportedOperationException("RowSet.setCommand()");
    }

    @Override
    public void setConcurrency(int concurrency) {
        throw new UnsupportedOperationException("RowSet.setConcurrency()");
    }

    @Override
    public void setDataSourceName(String dataSourceName) {
        throw new UnsupportedOperationException("RowSet.setDataSourceName()");
    }

    @Override
    public void setDate(int parameterIndex, Date date) {
        throw new UnsupportedOperationException("RowSet.setDate()");
    }

    @Override
    public void setDate(int parameterIndex, Date date, Calendar calendar) {
        throw new UnsupportedOperationException("RowSet.setDate()");
    }

    @Override
    public void setDouble(int parameterIndex, double x) {
        throw new UnsupportedOperationException("RowSet.setDouble()");
    }

    @Override
    public void setEscapeProcessing(boolean enable) {
        throw new UnsupportedOperationException("RowSet.setEscapeProcessing()");
    }

    @Override
    public void setFloat(int parameterIndex, float x) {
        throw new UnsupportedOperationException("RowSet.setFloat()");
    }

    @Override
    public void setInt(int parameterIndex, int x) {
        throw new UnsupportedOperationException("RowSet.setInt()");
    }

    @Override
    public void setLong(int parameterIndex, long x) {
        throw new UnsupportedOperationException("RowSet.setLong()");
    }

    @Override
    public void setMaxFieldSize(int max) {
        throw new UnsupportedOperationException("RowSet.setMaxFieldSize()");
    }

    @Override
    public void setMaxRows(int max) {
        throw new UnsupportedOperationException("RowSet.setMaxRows()");
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) {
        throw new UnsupportedOperationException("RowSet.setNull()");
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) {
        throw new UnsupportedOperationException("RowSet.setNull()");
    }

    @Override
    public void setObject(int parameterIndex, Object obj) {
        throw new UnsupportedOperationException("RowSet.setObject()");
    }

    @Override
    public void setObject(int parameterIndex, Object obj, int targetSqlType) {
        throw new UnsupportedOperationException("RowSet.setObject()");
    }

    @Override
    public void setObject(int parameterIndex, Object obj, int targetSqlType, int scale) {
        throw new UnsupportedOperationException("RowSet.setObject()");
    }

    @Override
    public void setPassword(String password) {
        throw new UnsupportedOperationException("RowSet.setPassword()");
    }

    @Override
    public void setQueryTimeout(int seconds) {
        throw new UnsupportedOperationException("RowSet.setQueryTimeout()");
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        throw new UnsupportedOperationException("RowSet.setReadOnly()");
    }

    @Override
    public void setRef(int parameterIndex, Ref ref) {
        throw new UnsupportedOperationException("RowSet.setRef()");
    }

    @Override
    public void setShort(int parameterIndex, short x) {
        throw new UnsupportedOperationException("RowSet.setShort()");
    }

    @Override
    public void setString(int parameterIndex, String x) {
        throw new UnsupportedOperationException("RowSet.setString()");
    }

    @Override
    public void setTime(int parameterIndex, Time time) {
        throw new UnsupportedOperationException("RowSet.setTime()");
    }

    @Override
    public void setTime(int parameterIndex, Time time, Calendar calendar) {
        throw new UnsupportedOperationException("RowSet.setTime()");
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp timestamp) {
        throw new UnsupportedOperationException("RowSet.setTimestamp()");
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp timestamp, Calendar calendar) {
        throw new UnsupportedOperationException("RowSet.setTimestamp()");
    }

    @Override
    public void setTransactionIsolation(int level) {
        throw new UnsupportedOperationException("RowSet.setTransactionIsolation()");
    }

    @Override
    public void setType(int type) {
        throw new UnsupportedOperationException("RowSet.setType()");
    }

    @Override
    public void setTypeMap(Map map) {
        throw new UnsupportedOperationException("RowSet.setTypeMap()");
    }

    @Override
    public void setUrl(String url) {
        throw new UnsupportedOperationException("RowSet.setUrl()");
    }

    @Override
    public void setURL(int parameterIndex, URL x) {
        throw new UnsupportedOperationException("RowSet.setUrl()");
    }

    @Override
    public void setUsername(String username) {
        throw new UnsupportedOperationException("RowSet.setUsername()");
    }

    /**
     * Inner class, so each instance belongs to a QueryTable. The message names the source class
     * and the target, for example java.lang.String -> int, and callers can catch it as an
     * SQLException.
     */
    class TypeConversionException extends java.sql.SQLException {
        TypeConversionException(String message) {
            super(message);
        }
    }

    /**
     * Returns the QueryTable class name even for subclasses, because it names the class literally.
     */
    public String getRecordsetType() {
        return QueryTable.class.getName();
    }

    /**
     * Creates an instance of the runtime class through its no-arg constructor, so a subclass keeps
     * its type. It falls back to a plain QueryTable when reflection fails, then fills the instance
     * through makeShallowCopy with no row limit, which shares this table's metadata object.
     */
    public QueryTable getShallowCopy() {
        QueryTable newQueryTable = null;
        try {
            // Any of the caught reflection failures leaves newQueryTable null, and the fallback
            // below applies.
            Object obj = this.getClass().getDeclaredConstructor().newInstance();
            newQueryTable = (QueryTable) obj;
        } catch (IllegalAccessException | InstantiationException | IllegalArgumentException
                 | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            // No need to handle the exception, as in this case new QueryTable() instance
            // will be created
        }
        if (newQueryTable == null) {
            newQueryTable = new QueryTable();
        }
        newQueryTable.makeShallowCopy(this, -1);
        return newQueryTable;
    }

    /**
     * Two tables are equal when their row vectors are equal by the vector's own equals; column
     * names, metadata and cursor are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QueryTable) {
            return ((coldfusion.sql.QueryTable) obj).rowVector.equals(this.rowVector);
        } else {
            return false;
        }
    }

    /**
     * Stricter than equals: true only when both tables hold the very same row vector object, not
     * merely equal contents.
     */
    public boolean equalsForAutoScalarise(Object obj) {
        if (obj instanceof QueryTable) {
            return ((coldfusion.sql.QueryTable) obj).rowVector == this.rowVector;
        } else {
            return false;
        }
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.getURL(int)");
    }

    @Override
    public java.net.URL getURL(String columnName) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.getURL(String)");
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateArray(int, Array)");
    }

    @Override
    public void updateArray(String columnName, Array x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateArray(String, Array)");
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateBlob(int, Blob)");
    }

    @Override
    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateBlob(String, Blob)");
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateClob(int, Clob)");
    }

    @Override
    public void updateClob(String columnName, Clob x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateClob(String, Clob)");
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateRef(int, Ref)");
    }

    @Override
    public void updateRef(String columnName, Ref x) throws SQLException {
        throw new UnsupportedOperationException("ResultSet.updateRef(String, Ref)");
    }

    /**
     * Replaces this table during Java serialization. The four QueryTable fields go into a
     * QueryTableWrapper together with what Table.writeReplace produces, and the QueryTableWrapper
     * constructor restores them, including the cursor position.
     */
    @Override
    public Object writeReplace() {
        QueryTableWrapper qtWrapper = new QueryTableWrapper();
        qtWrapper.setFetch_size(this.fetch_size);
        qtWrapper.setPos(this.pos);
        qtWrapper.setRead_null(this.read_null);
        qtWrapper.setUpdate_count(this.update_count);
        qtWrapper.setTable(super.writeReplace());
        return qtWrapper;

    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {

    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {

    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {

    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {

    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {

    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {

    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) {

    }

    @Override
    public void setNClob(int parameterIndex, NClob nClob) {

    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) {

    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) {

    }

    public void setNClob(String parameterName, long length) {
    }

    @Override
    public void setNClob(String parameterName, NClob nClob) {

    }

    @Override
    public void setNClob(String parameterName, Reader reader) {

    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException("QueryTable.getRowId(int columnIndex)");
    }

    @Override
    public RowId getRowId(String columnIndex) throws SQLException {
        throw new UnsupportedOperationException("QueryTable.getRowId(String columnIndex)");
    }

    @Override
    public void setRowId(String parameterName, RowId value) {

    }

    @Override
    public void setRowId(int parameterIndex, RowId value) {

    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {

    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {

    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {

    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) {

    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {

    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {

    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> m) throws SQLException {
        throw new UnsupportedOperationException("QueryTable.getRowId(int columnIndex, Map m)");
    }

    @Override
    public Object getObject(String columnLabel, Map m) throws SQLException {
        throw new UnsupportedOperationException("QueryTable.getRowId(String columnLabel, Map m)");
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("QueryTable.getRowId(int columnIndex, Class type)");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("QueryTable.getRowId(String columnLabel, Class type)");
    }
}
