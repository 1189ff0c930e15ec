package coldfusion.compiler;

/**
 * A JVM local of the generated method, by name (id 10004).
 */
public class LocalVariableReference extends ExprNode {

    public String name;

    public LocalVariableReference(Node parent, String name) {
        super(10004);
        jjtSetParent(parent);
        this.name = name;
    }
}
