/*
 * Returns metadata for a value by checking, in order, for a component proxy, a Metadata object and
 * a UDF method. Any other value yields its Java class, and null yields null.
 */
package coldfusion.runtime;

/**
 * GetMetadata and GetComponentMetadata.
 */
public final class MetadataUtils {

    private MetadataUtils() {
    }

    public static Object getMetaData(Object value) {
        return getMetaData(value, false);
    }

    public static Object getMetaData(Object value, boolean extendedInfo) {
        if (value instanceof TemplateProxy) {
            return ((TemplateProxy) value).getMetadata();
        }
        if (value instanceof Metadata) {
            return ((Metadata) value).getMetadata();
        }
        if (value instanceof UDFMethod) {
            return ((UDFMethod) value).getMetadata();
        }
        return value == null ? null : value.getClass();
    }

    /**
     * Resolves the component by name through the page's import list without needing an instance,
     * then returns that proxy's metadata.
     */
    public static Object getComponentMetadata(String name, NeoPageContext pageContext, String importList) throws Throwable {
        return TemplateProxyFactory.createTemplateProxyForMetaData(name, pageContext, importList).getMetadata();
    }
}
