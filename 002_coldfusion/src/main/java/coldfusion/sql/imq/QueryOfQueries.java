package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

import java.util.Map;

/**
 * Query of queries: a SELECT over queries a page holds. The cfquery tag with dbtype="query" calls
 * executeQuery where it calls Executive.executeQuery for a datasource; both throw SQLException.
 */
public final class QueryOfQueries {

    private QueryOfQueries() {
    }

    /**
     * Runs sql over the queries named in its FROM clause and returns the result as a new query.
     *
     * @param variables where the FROM names are looked up: the page's variables (a Struct or
     *            scope, which ignore case)
     * @param maxrows the most rows answered; 0 or less for all, as for a datasource
     */
    public static QueryTable executeQuery(String sql, Map variables, int maxrows) throws imqException {
        rttSelectExprSpec spec = new SelectParser(sql).parse();
        spec.validate(variables);
        return spec.execute(maxrows);
    }
}
