/*
 * Runs a stored procedure for the cfstoredproc tag. doStartTag resets three collections and, when
 * a return code is requested, reserves parameter slot 0 for it. While the buffered body runs,
 * nested tags fill those collections through addParameter and addResult. doEndTag then builds the
 * JDBC call escape and runs it through call on a fresh connection. It stores the returned tables,
 * the out values and an optional result struct as page attributes. addParameter and addResult work
 * only between doStartTag and release, because the collections are null outside that span.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Executive;
import coldfusion.sql.ParameterList;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfstoredproc: calls the procedure with the cfprocparam values (and a return code first when asked),
 * in one transaction on a connection of the datasource; the result sets named by cfprocresult become
 * query variables, out parameters page variables.
 */
public class StoredprocTag extends GenericTag implements BodyTag {

    /**
     * The single permission that getPermission returns for every instance of this tag.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfstoredproc");

    private String procedure;
    private String datasource;
    private String username;
    private String password;
    private String result;
    private boolean returncode;
    private int timeout;
    private int blockfactor;

    /**
     * params and variables run in parallel: index i of variables holds the page variable for the
     * value at index i of params, or null when nothing is copied back.
     */
    private ParameterList params;
    private Vector variables;
    /**
     * Keyed by result-set number, so iteration is in ascending number whatever order the
     * cfprocresult tags appear in.
     */
    private TreeMap results;

    protected Permission getPermission() {
        return tp;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setReturncode(boolean returncode) {
        this.returncode = returncode;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setBlockfactor(int blockfactor) {
        this.blockfactor = blockfactor;
    }

    /** Called by cfprocparam; variable names the page variable of an out value. */
    void addParameter(Object value, int sqlType, int direction, String variable) {
        params.add(value, sqlType, direction);
        // In parameters still add a null entry so that the indices of variables stay aligned with
        // those of params.
        variables.add(direction == ParameterList.IN ? null : variable);
    }

    /** Called by cfprocresult: the result set of the number (1 = the first) goes to the name. */
    void addResult(String name, int resultset, int maxrows) {
        // A second cfprocresult with the same number replaces the earlier entry, keeping its
        // position in the key order.
        results.put(Integer.valueOf(resultset), new Object[] {name, Integer.valueOf(maxrows)});
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Created here rather than at construction, so each run starts empty and nothing carries
        // over from a previous use of the handler.
        params = new ParameterList();
        variables = new Vector();
        results = new TreeMap();
        if (returncode) {
            // The return code becomes an out INTEGER in slot 0. Its "" variable is never used,
            // because the copy loop in doEndTag starts at 1 in this case.
            addParameter(null, Types.INTEGER, ParameterList.OUT, "");
        }
        // Buffers the body so that nested tags execute once; doAfterBody's SKIP_BODY prevents any
        // repeat.
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        Executive exec = (Executive) ServiceFactory.getDataSourceService();
        // A missing data source service and an unknown datasource name both end in the same
        // not-found exception.
        if (exec == null || !exec.datasourceExists(datasource)) {
            throw new QueryTag.DataSourceNotFoundException(datasource);
        }
        // Example: procedure p with a return code and two cfprocparams gives params length 3; the
        // loop appends "?" then ",?", producing "{? = call p(?,?)}". With no return code and no
        // parameters it produces "{call p()}".
        StringBuilder sql = new StringBuilder(returncode ? "{? = call " : "{call ").append(procedure).append('(');
        for (int i = returncode ? 1 : 0; i < params.length(); i++) {
            sql.append(i > (returncode ? 1 : 0) ? ",?" : "?");
        }
        sql.append(")}");
        // Converts the result numbers to 0-based indexes in ascending order, with the matching
        // maxrows alongside; cfprocresult numbers 3 and 1 give rset_list {0,2}.
        int[] rset_list = new int[results.size()];
        int[] rset_rows = new int[results.size()];
        int n = 0;
        for (Iterator i = results.entrySet().iterator(); i.hasNext(); n++) {
            Map.Entry e = (Map.Entry) i.next();
            rset_list[n] = ((Integer) e.getKey()).intValue() - 1;
            rset_rows[n] = ((Integer) ((Object[]) e.getValue())[1]).intValue();
        }
        // Timing starts before call, so connection setup counts toward EXECUTIONTIME.
        long start = System.currentTimeMillis();
        Table head = call(exec, sql.toString(), rset_list, rset_rows);
        // Pairs the n-th name in key order with the n-th table of the nextTable chain. The loop
        // stops when either runs out, so names beyond the returned tables stay unset.
        for (Iterator i = results.values().iterator(); i.hasNext() && head != null; head = head.nextTable()) {
            pageContext.setAttribute((String) ((Object[]) i.next())[0], head);
        }
        // Copies the value now held by each parameter entry into its page variable, skipping the
        // return code slot and in parameters.
        for (int i = returncode ? 1 : 0; i < params.length(); i++) {
            if (variables.get(i) != null) {
                pageContext.setAttribute((String) variables.get(i), params.get(i).value);
            }
        }
        if (result != null) {
            Struct s = new Struct();
            // Elapsed milliseconds as a Long.
            s.put("EXECUTIONTIME", Long.valueOf(System.currentTimeMillis() - start));
            if (returncode) {
                s.put("STATUSCODE", params.get(0).value);
            }
            pageContext.setAttribute(result, s);
        }
        return EVAL_PAGE;
    }

    private Table call(Executive exec, String sql, int[] rset_list, int[] rset_rows) {
        Connection con = null;
        try {
            javax.sql.DataSource ds = exec.getDatasource(datasource);
            // Uses the credential overload whenever username is set, passing password as given,
            // even if null.
            con = username != null ? ds.getConnection(username, password) : ds.getConnection();
            // result sets of cursors live until the end of the transaction
            con.setAutoCommit(false);
            // A timeout or blockfactor of 0 or less is passed as null.
            Table head = exec.executeCall(con, sql, params, rset_rows, timeout > 0 ? Integer.valueOf(timeout) : null,
                    blockfactor > 0 ? Integer.valueOf(blockfactor) : null, rset_list, datasource, null);
            con.commit();
            return head;
        } catch (SQLException e) {
            // Only SQLException triggers the rollback; finally closes the connection on every
            // path.
            if (con != null) {
                try {
                    con.rollback();
                } catch (SQLException ignored) {
                    // the call's error is the one reported
                }
            }
            throw new DatabaseException(e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    // the results are already read
                }
            }
        }
    }

    public void release() {
        // Resets every field to its default so a reused handler starts as if new.
        procedure = null;
        datasource = null;
        username = null;
        password = null;
        result = null;
        returncode = false;
        timeout = 0;
        blockfactor = 0;
        params = null;
        variables = null;
        results = null;
        super.release();
    }
}
