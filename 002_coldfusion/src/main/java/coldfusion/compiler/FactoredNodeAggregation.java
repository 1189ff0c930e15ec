package coldfusion.compiler;

/**
 * Statements taken out into a method of their own, callSite, so that a large
 * page or function stays within the size of one method (id 100).
 */
public class FactoredNodeAggregation extends StatementNode {

    public String callSite;

    private final String parentVar;

    public FactoredNodeAggregation(String callSite, String parentVar) {
        super(100);
        this.callSite = callSite;
        this.parentVar = parentVar;
    }

    /** The name the factored method gives its parent-tag parameter. */
    public String getParentVar() {
        return parentVar;
    }
}
