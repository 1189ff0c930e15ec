package coldfusion.tagext.net;

import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A delimited text response (cfhttp name=...) as a query: one row a line, fields split at the
 * delimiter; a field enclosed in the text qualifier may hold delimiters and line breaks, and a
 * doubled qualifier inside it stands for one. Empty lines are skipped. Column names come from the
 * columns attribute, else from the first row when it holds headers, else COLUMN_1, COLUMN_2, ...
 * A columns list whose length differs from the first row's field count is refused.
 */
public class HttpTable extends QueryTable {
    private static final long serialVersionUID = 1L;

    public HttpTable() {
    }

    public void populate(String body, char delim, char qualifier, boolean firstRowHeaders) throws SQLException {
        populate(body, delim, qualifier, null, firstRowHeaders);
    }

    public void populate(String body, char delim, char qualifier, String[] columns, boolean firstRowHeaders) throws SQLException {
        List<List<String>> rows = parse(body, delim, qualifier);
        int first = 0;
        String[] names = columns;
        if (names != null && names.length > 0) {
            if (!rows.isEmpty() && rows.get(0).size() != names.length) {
                throw new SQLException("The columns attribute names " + names.length + " columns; the response has " + rows.get(0).size() + ".");
            }
            if (firstRowHeaders) {
                first = 1;
            }
        } else if (firstRowHeaders && !rows.isEmpty()) {
            List<String> header = rows.get(0);
            names = new String[header.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = header.get(i).trim();
            }
            first = 1;
        } else {
            names = new String[rows.isEmpty() ? 0 : rows.get(0).size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = "COLUMN_" + (i + 1);
            }
        }
        setColumnNames(names, true);
        for (int r = first; r < rows.size(); r++) {
            List<String> fields = rows.get(r);
            Row row = new Row(this.col_count, true);
            for (int c = 0; c < this.col_count; c++) {
                row.setColumn(c, c < fields.size() ? fields.get(c) : "");
            }
            addRowLast(row);
        }
    }

    private static List<List<String>> parse(String body, char delim, char qualifier) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean lineHasData = false;
        int n = body.length();
        for (int i = 0; i < n; i++) {
            char c = body.charAt(i);
            if (quoted) {
                if (c == qualifier) {
                    if (i + 1 < n && body.charAt(i + 1) == qualifier) {
                        field.append(c);
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (qualifier != 0 && c == qualifier) {
                quoted = true;
                lineHasData = true;
            } else if (c == delim) {
                fields.add(field.toString());
                field.setLength(0);
                lineHasData = true;
            } else if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < n && body.charAt(i + 1) == '\n') {
                    i++;
                }
                if (lineHasData || field.length() > 0) {
                    fields.add(field.toString());
                    rows.add(fields);
                }
                fields = new ArrayList<String>();
                field.setLength(0);
                lineHasData = false;
            } else {
                field.append(c);
            }
        }
        if (lineHasData || field.length() > 0) {
            fields.add(field.toString());
            rows.add(fields);
        }
        return rows;
    }
}
