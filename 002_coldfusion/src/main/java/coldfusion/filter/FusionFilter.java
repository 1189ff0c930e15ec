package coldfusion.filter;

/**
 * A link of the request's filter chain. Compiled pages are the last link.
 */
public abstract class FusionFilter {

    protected FusionFilter next;

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public abstract void invoke(FusionContext context) throws Throwable;
}
