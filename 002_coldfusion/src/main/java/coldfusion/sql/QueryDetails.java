/*
 * Serves as a cache key for a query result: equality compares datasource ignoring case, SQL
 * exactly, parameter values element by element and maxrows, while the hash comes from
 * getHashcode2. The cache id is carried along but takes no part in equality or hash.
 */
package coldfusion.sql;

import coldfusion.runtime.CFNumber;

import java.util.Arrays;

/**
 * The key of a cached query: datasource (compared without case), SQL, parameter values and maxrows, with the id
 * the page gave the cache entry.
 */
public class QueryDetails {

    private final String dsn;
    private final String sql;
    private final Object[] values;
    private final int maxrows;
    private final Object cacheId;

    public QueryDetails(String dsn, String sql, Object[] values, int maxrows, Object cacheId) {
        this.dsn = dsn;
        this.sql = sql;
        // A null array becomes an empty one, so hashing and Arrays.equals need no null check, and
        // null and empty compare equal.
        this.values = values == null ? new Object[0] : values;
        this.maxrows = maxrows;
        this.cacheId = cacheId;
    }

    public Object getCacheId() {
        // Without a given id the hash stands in, so equal keys get the same id.
        return cacheId != null ? cacheId : Integer.valueOf(hashCode());
    }

    /** The hash Executive.removeCachedQuery(sql, dsn, values, region) computes for the same query. */
    public int getHashcode2() {
        int result = dsn != null ? dsn.toLowerCase().hashCode() : 0;
        // SQL is lower-cased for the hash though equals compares it with case; equal keys still
        // hash alike, and SQL differing only in case merely collides.
        result = 29 * result + (sql != null ? sql.toLowerCase().hashCode() : 0);
        int paramhash = 0;
        // Parameter hashes are summed, so their order does not change the hash; Numbers hash by
        // string form, so Integer 5 and Long 5 add the same amount.
        for (int i = 0; i < values.length; i++) {
            Object o = values[i];
            if (o instanceof CFNumber) {
                paramhash += ((CFNumber) o).unwrap().hashCode();
            } else if (o instanceof Number) {
                paramhash += o.toString().hashCode();
            } else if (o != null) {
                paramhash += o.hashCode();
            }
        }
        return 29 * result + paramhash;
    }

    public boolean equals(Object o) {
        if (!(o instanceof QueryDetails)) {
            return false;
        }
        QueryDetails q = (QueryDetails) o;
        // String.valueOf turns null into "null", so two null dsns or SQL strings match; maxrows is
        // compared here but not hashed.
        return String.valueOf(dsn).equalsIgnoreCase(String.valueOf(q.dsn)) && String.valueOf(sql).equals(String.valueOf(q.sql))
                && Arrays.equals(values, q.values) && maxrows == q.maxrows;
    }

    public int hashCode() {
        return getHashcode2();
    }
}
