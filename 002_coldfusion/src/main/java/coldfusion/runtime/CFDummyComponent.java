package coldfusion.runtime;

/**
 * A component that stands for a page (its functions called as methods).
 */
public class CFDummyComponent extends CFComponent {

    public CFPage actualPage;

    protected Object runPage() throws Throwable {
        return null;
    }

    public Object getMetadata() {
        return actualPage.getMetadata();
    }
}
