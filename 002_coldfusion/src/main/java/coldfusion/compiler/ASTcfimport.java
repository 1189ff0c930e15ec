package coldfusion.compiler;

/**
 * cfimport of a tag library under a prefix.
 */
public class ASTcfimport extends TagNode {

    String namespace;

    public ASTcfimport(int id) {
        super(id);
    }

    public String getNamespace() {
        return namespace;
    }
}
