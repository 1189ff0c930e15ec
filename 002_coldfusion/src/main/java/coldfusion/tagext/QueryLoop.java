package coldfusion.tagext;

/**
 * Base of the tags that loop over a query (cfloop query, cfoutput query).
 */
public abstract class QueryLoop extends GenericTag {

    /** Attributes are set in the tag body (distributed attributes): process them there. */
    protected boolean deferAttributeProcessing;

    public void setDeferattributeprocessing(boolean flag) {
        deferAttributeProcessing = flag;
    }
}
