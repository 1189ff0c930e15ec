/*
 * doStartTag creates fresh parameter lists and asks for the body to be buffered. Child
 * cfqueryparam tags add to those lists through addParameter while the body is evaluated, and
 * doEndTag reads the buffered text as SQL. doEndTag then checks the datasource and looks in the
 * cache when cachedwithin or cachedafter apply. Otherwise it runs the SQL either over the page's
 * query variables or on a datasource connection, stores new results in the cache, and sets the
 * name and result variables.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFNoResultSetTable;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.Executive;
import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryDetails;
import coldfusion.sql.QueryTable;
import coldfusion.sql.Table;
import coldfusion.sql.imq.QueryOfQueries;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfquery: the body is the SQL (cfqueryparam writes placeholders into it and adds the values), run
 * by the datasource service on a connection of the named datasource; a result set becomes the
 * query variable of the name, an update its count. cachedwithin/cachedafter answer from the
 * service's query cache.
 */
public class QueryTag extends GenericTag implements BodyTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfquery");
    /**
     * Milliseconds in a day, used to turn cachedwithin's days into milliseconds: 0.5 gives
     * 43,200,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private String name;
    private String datasource;
    private String username;
    private String password;
    private String result;
    private int maxrows = -1;
    private int timeout;
    private int blockfactor;
    private double cachedwithin;
    private Object cachedafter;
    private String cacheid;
    private String cacheregion;
    private String dbtype;

    /**
     * params gives the driver the values with their types; values keeps the same values alone for
     * the cache key and the result's SQLPARAMETERS. Both are created in doStartTag, so
     * addParameter only works after it.
     */
    private ParameterList params;
    private Vector values;

    protected Permission getPermission() {
        return tp;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setMaxrows(int maxrows) {
        this.maxrows = maxrows;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setBlockfactor(int blockfactor) {
        this.blockfactor = blockfactor;
    }

    /** A time span in days, as CreateTimeSpan gives it. */
    public void setCachedwithin(double cachedwithin) {
        this.cachedwithin = cachedwithin;
    }

    public void setCachedafter(Object cachedafter) {
        this.cachedafter = cachedafter;
    }

    public void setCacheid(String cacheid) {
        this.cacheid = cacheid;
    }

    public void setCacheregion(String cacheregion) {
        this.cacheregion = cacheregion;
    }

    /** "query": the SQL is a query of queries over the page's query variables. */
    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    /** Called by cfqueryparam for each placeholder it writes. */
    void addParameter(Object value, int sqlType) {
        params.add(value, sqlType);
        values.add(value);
    }

    public int doStartTag() throws JspException {
        onTagStart();
        params = new ParameterList();
        values = new Vector();
        // EVAL_BODY_BUFFERED makes the container collect the body into bodyContent, so the
        // placeholders cfqueryparam writes end up inside the SQL text.
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        String sql = bodyContent == null ? "" : bodyContent.getString().trim();
        boolean qoq = "query".equalsIgnoreCase(dbtype);
        Executive exec = (Executive) ServiceFactory.getDataSourceService();
        // A query of queries needs no datasource, so the check is skipped for it; otherwise a
        // missing datasource service is reported as a missing datasource.
        if (!qoq && (exec == null || !exec.datasourceExists(datasource))) {
            throw new DataSourceNotFoundException(datasource);
        }
        long start = System.currentTimeMillis();
        // The cache key is built from the datasource, the SQL, the parameter values, maxrows and
        // cacheid.
        QueryDetails key = new QueryDetails(datasource, sql, values.toArray(), maxrows, cacheid);
        // Only a positive span counts: 0.25 days becomes 21,600,000 ms, while 0 or less leaves
        // within null.
        Long within = cachedwithin > 0 ? Long.valueOf((long) (cachedwithin * DAY)) : null;
        Date after = null;
        if (cachedafter != null) {
            after = cachedafter instanceof Date ? (Date) cachedafter : Cast._Date(Cast._String(cachedafter), true);
        }
        // cachedafter on its own turns caching on only once its time has passed; before that, the
        // query runs each time and nothing is stored. A query of queries is never cached.
        boolean useCache = !qoq && (within != null || (after != null && start >= after.getTime()));
        Table table = null;
        boolean cached = false;
        if (useCache) {
            CachedQuery hit = (CachedQuery) exec.getCachedQuery(key, cacheregion, within);
            // When cachedafter is set, an entry created before that time is ignored and the query
            // runs again.
            if (hit != null && (after == null || hit.getCreationTime() >= after.getTime())) {
                table = hit.getTable();
                cached = true;
            }
        }
        if (table == null) {
            table = qoq ? queryOfQueries(sql) : execute(exec, sql);
            // Only a QueryTable result is stored; any other table is returned without caching.
            if (useCache && table instanceof QueryTable) {
                exec.setCachedQuery(key, key.getHashcode2(), new CachedQuery(table), within, within == null, cacheid, cacheregion);
            }
        }
        if (table instanceof QueryTable && useCache) {
            // On the cached path, whether the table is fresh or from the cache, the page receives
            // a shallow copy rather than the table object itself.
            table = ((QueryTable) table).getShallowCopy();
        }
        // name is set only for a query table. result is set for any outcome, with the elapsed time
        // measured from before the cache lookup.
        if (name != null && table instanceof QueryTable) {
            pageContext.setAttribute(name, table);
        }
        if (result != null) {
            pageContext.setAttribute(result, resultStruct(table, sql, cached, System.currentTimeMillis() - start));
        }
        return EVAL_PAGE;
    }

    private Table execute(Executive exec, String sql) {
        Connection con = null;
        try {
            javax.sql.DataSource ds = exec.getDatasource(datasource);
            con = username != null ? ds.getConnection(username, password) : ds.getConnection();
            // An empty parameter list, a negative maxrows and a non-positive timeout or
            // blockfactor are passed as null rather than as values.
            return exec.executeQuery(con, sql, params.length() == 0 ? null : params, maxrows >= 0 ? Integer.valueOf(maxrows) : null,
                    timeout > 0 ? Integer.valueOf(timeout) : null, blockfactor > 0 ? Integer.valueOf(blockfactor) : null, null, datasource, null);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            // The connection is closed on every path, after executeQuery's result has been
            // obtained; a failure while closing is dropped.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    // the result is already read
                }
            }
        }
    }

    private Table queryOfQueries(String sql) {
        try {
            // The SQL runs against the page's variable scope, limited to maxrows.
            return QueryOfQueries.executeQuery(sql, ((NeoPageContext) pageContext).getVariableScope(), maxrows);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    private Struct resultStruct(Table table, String sql, boolean cached, long time) {
        Struct s = new Struct();
        s.put("SQL", sql);
        s.put("CACHED", Boolean.valueOf(cached));
        s.put("EXECUTIONTIME", Long.valueOf(time));
        Array sqlParameters = new Array(1);
        sqlParameters.addAll(values);
        s.put("SQLPARAMETERS", sqlParameters);
        if (table instanceof QueryTable) {
            // A query reports its row count and comma-joined column names. An update reports its
            // update count and, when generated keys came back, every key entry plus the value the
            // map iterates first under GENERATEDKEY.
            s.put("RECORDCOUNT", Integer.valueOf(((QueryTable) table).getRecordCount()));
            s.put("COLUMNLIST", String.join(",", ((QueryTable) table).getColumnList()));
        } else if (table instanceof CFNoResultSetTable) {
            CFNoResultSetTable t = (CFNoResultSetTable) table;
            s.put("RECORDCOUNT", Integer.valueOf(t.getUpdateCount()));
            Map keys = t.getGeneratedKeysMap();
            if (keys != null) {
                s.putAll(keys);
                Iterator i = keys.values().iterator();
                s.put("GENERATEDKEY", i.next());
            }
        }
        return s;
    }

    public void release() {
        name = null;
        datasource = null;
        username = null;
        password = null;
        result = null;
        maxrows = -1;
        timeout = 0;
        blockfactor = 0;
        cachedwithin = 0;
        cachedafter = null;
        cacheid = null;
        cacheregion = null;
        dbtype = null;
        params = null;
        values = null;
        super.release();
    }

    public static class DataSourceNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String dsn;

        public DataSourceNotFoundException(String dsn) {
            this.dsn = dsn;
        }
    }
}
