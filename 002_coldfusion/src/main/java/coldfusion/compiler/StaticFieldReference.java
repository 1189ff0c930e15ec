package coldfusion.compiler;

/**
 * A static field of a class (id 10005).
 */
public class StaticFieldReference extends ExprNode {

    public String className;

    public String name;

    public StaticFieldReference(String className, String name, Class type) {
        super(10005);
        this.className = className;
        this.name = name;
        setType(type);
    }
}
