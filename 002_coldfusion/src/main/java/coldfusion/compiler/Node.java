package coldfusion.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the CFML tree: the parser builds it, the translator types it and
 * the assemblers turn it into code. Children are kept as JJTree keeps them;
 * named attributes hold the parts of a statement or reference (LVAL, RVAL,
 * EXPR, PREDICATE, ELSE, STEM, ...).
 */
public class Node {

    public Node[] children;

    public int id;

    public CFMLParserBase parser;

    Node parent;

    private Token startToken;

    private Token endToken;

    private Map namedAttributes;

    public Node(int id) {
        this.id = id;
    }

    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            children = Arrays.copyOf(children, i + 1);
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return children == null ? 0 : children.length;
    }

    public Node jjtGetParent() {
        return parent;
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public void setParser(CFMLParserBase parser) {
        this.parser = parser;
    }

    public Token getStartToken() {
        return startToken;
    }

    public void setStartToken(Token t) {
        startToken = t;
    }

    public Token getEndToken() {
        return endToken;
    }

    public void setEndToken(Token t) {
        endToken = t;
    }

    public int getLine() {
        return startToken == null ? -1 : startToken.beginLine;
    }

    public void setNamedAttribute(String name, Node value) {
        if (namedAttributes == null) {
            namedAttributes = new HashMap();
        }
        namedAttributes.put(name, value);
        if (value != null && value.parent == null) {
            value.parent = this;
        }
    }

    public Node getNamedAttribute(String name) {
        return namedAttributes == null ? null : (Node) namedAttributes.get(name);
    }

    public List<Node> getAllChildren() {
        List<Node> all = new ArrayList<Node>();
        if (children != null) {
            all.addAll(Arrays.asList(children));
        }
        return all;
    }

    /** The function definition this node lies in, or null. */
    public ASTfunctionDefinition getFunctionDef() {
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof ASTfunctionDefinition) {
                return (ASTfunctionDefinition) n;
            }
        }
        return null;
    }

    /** The number of nodes in this subtree, named attributes included. */
    int countNodes() {
        int n = 1;
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i] != null)
                n += children[i].countNodes();
        }
        if (namedAttributes != null) {
            for (Object value : namedAttributes.values()) {
                if (value != null)
                    n += ((Node) value).countNodes();
            }
        }
        return n;
    }

    /** Set on the statements of a component's static block and static declarations, and on static variables and functions. */
    boolean staticNode;

    public boolean isStatic() {
        return staticNode;
    }

    public String toString() {
        return getClass().getName() + "[" + id + "]" + (startToken == null ? "" : " " + startToken.image);
    }
}
