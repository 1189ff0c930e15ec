/*
 * Builds a getter for one component property. The constructor fixes the method's upper-cased name
 * and a metadata struct with no parameters and public access. runFunction, reached through
 * ImplicitUDFMethod, reads the property from the given component's variables scope, or from the
 * page's when there is no instance.
 */
package coldfusion.runtime;

/**
 * getX() of a component property: the property's value in the component's VARIABLES scope.
 */
public class ImplicitGetter extends ImplicitUDFMethod {

    private final String propertyName;
    private final String pagePath;
    private final String name;
    private final AttributeCollection metadata;

    public ImplicitGetter(String propertyName, String type, String pagePath) {
        this.propertyName = propertyName;
        this.pagePath = pagePath;
        // For property "firstName" the name becomes "GETFIRSTNAME".
        this.name = "GET" + propertyName.toUpperCase();
        metadata = new AttributeCollection();
        metadata.put("name", name);
        metadata.put("Parameters", new Object[0]);
        // Metadata shows "any" when no type is given, while returnType keeps the null.
        metadata.put("returntype", type == null ? "any" : type);
        metadata.put("access", "public");
        this.returnType = type;
    }

    protected Object runFunction(Object instance, CFPage parentPage, ArgumentCollection args) {
        VariableScope varScope = instance != null ? ((TemplateProxy) instance).getVariableScope()
                : parentPage.pageContext.getVariableScope();
        return varScope.get(propertyName);
    }

    public String getName() {
        return name;
    }

    public Object getMetadata() {
        return metadata;
    }

    public String getPagePath() {
        return pagePath;
    }
}
