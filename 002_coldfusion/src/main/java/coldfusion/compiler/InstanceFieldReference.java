package coldfusion.compiler;

/**
 * A field of the generated page (id 10006).
 */
public class InstanceFieldReference extends ExprNode {

    public String name;

    public InstanceFieldReference(String name, Class type) {
        super(10006);
        this.name = name;
        setType(type);
    }
}
