package coldfusion.cfc;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;

/**
 * Builds component instances for callers outside a page (web services, remoting, events).
 */
public class ComponentProxyFactory {

    /**
     * The component named name, resolved with the page's import list.
     */
    public static Object getProxy(String name, NeoPageContext pageContext, String importList, Object instance,
            boolean loadBaseComponents, boolean forStaticAccess, boolean flag1, boolean flag2)
            throws Throwable {
        return TemplateProxyFactory.resolveNameWithImport(name, pageContext, null, importList);
    }

    /**
     * Full name and metadata of a component, read without building an instance.
     */
    public static class MetaInfo {
        public String fullName;
        public AttributeCollection metadata;

        public MetaInfo(String fullName, AttributeCollection metadata) {
            this.fullName = fullName;
            this.metadata = metadata;
        }
    }
}
