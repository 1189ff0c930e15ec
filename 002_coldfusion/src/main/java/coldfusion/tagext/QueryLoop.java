package coldfusion.tagext;

/**
 * Base of the tags that loop over a query (cfloop query, cfoutput query).
 */
public abstract class QueryLoop extends GenericTag implements javax.servlet.jsp.tagext.TryCatchFinally {

    /** Attributes are set in the tag body (distributed attributes): process them there. */
    protected boolean deferAttributeProcessing;

    public void setDeferattributeprocessing(boolean flag) {
        deferAttributeProcessing = flag;
    }

    /** The name of the query the body runs for, row by row; none runs the body once. */
    private String queryName;

    private coldfusion.sql.QueryTable query;

    private int rowBefore;

    public void setQuery(String name) {
        queryName = name;
    }

    /** Puts the query on its first row, where the body's names find its columns; an empty query skips the body. */
    public int doStartTag() throws javax.servlet.jsp.JspException {
        onTagStart();
        if (queryName == null) {
            return EVAL_BODY_INCLUDE;
        }
        Object value = ((coldfusion.runtime.NeoPageContext) pageContext).findAttribute(queryName, false);
        if (value == null) {
            throw new coldfusion.runtime.UndefinedVariableException(queryName);
        }
        query = (coldfusion.sql.QueryTable) value;
        rowBefore = query.getCurrentRow();
        if (!query.absolute(1)) {
            query.absolute(rowBefore);
            query = null;
            return SKIP_BODY;
        }
        ((coldfusion.runtime.NeoPageContext) pageContext).pushQueryLoop(query);
        return EVAL_BODY_INCLUDE;
    }

    /** The body again on the next row, until the last. */
    public int doAfterBody() throws javax.servlet.jsp.JspException {
        return query != null && query.next() ? EVAL_BODY_AGAIN : SKIP_BODY;
    }

    public int doEndTag() throws javax.servlet.jsp.JspException {
        doFinally();
        queryName = null;
        onTagEnd();
        return EVAL_PAGE;
    }

    /** An error of the body goes on to the page; doFinally still ends the loop. */
    public void doCatch(Throwable t) throws Throwable {
        throw t;
    }

    /** Takes the query off the loop stack and restores its row when the body ended without doEndTag (an error, a return). */
    public void doFinally() {
        if (query != null) {
            ((coldfusion.runtime.NeoPageContext) pageContext).popQueryLoop();
            query.absolute(rowBefore);
            query = null;
        }
    }
}
