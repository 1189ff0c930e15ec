package coldfusion.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The elements of one name under a node, as CFML reads them (doc.root.child, child[2]).
 */
public class XmlNodeList implements NodeList {

    private final Node parent;
    private final String name;
    private final Vector nodes = new Vector();

    /** The child elements named name under the first node of the parent list. */
    public XmlNodeList(XmlNodeList parentList, String name) {
        this(parentList.getLength() > 0 ? parentList.getNode(0) : null, name);
    }

    public XmlNodeList(Node parent, String name) {
        this.parent = parent;
        this.name = name;
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                    nodes.add(n);
                }
            }
        }
    }

    public int getLength() {
        return nodes.size();
    }

    public Node item(int index) {
        return index >= 0 && index < nodes.size() ? (Node) nodes.get(index) : null;
    }

    /** The node at index (0-based). */
    public Node getNode(int index) {
        return (Node) nodes.get(index);
    }

    /** The node at pos (1-based). */
    public Object ArrayGet(Object pos) {
        return getNode(toIndex(pos));
    }

    /**
     * Puts a node at pos (1-based): replaces the element there, or appends it under the parent after
     * the last one.
     */
    public void ArraySet(Object pos, Object value, boolean initializer) {
        if (!(value instanceof Node) || parent == null) {
            throw new IllegalArgumentException(String.valueOf(value));
        }
        Node node = (Node) value;
        if (node.getOwnerDocument() != parent.getOwnerDocument()) {
            node = parent.getOwnerDocument().importNode(node, true);
        }
        int index = toIndex(pos);
        if (index < nodes.size()) {
            Node old = getNode(index);
            parent.replaceChild(node, old);
            nodes.set(index, node);
        } else {
            parent.appendChild(node);
            nodes.add(node);
        }
    }

    static int toIndex(Object pos) {
        int i = pos instanceof Number ? ((Number) pos).intValue() : Integer.parseInt(String.valueOf(pos).trim());
        if (i < 1) {
            throw new IndexOutOfBoundsException(String.valueOf(pos));
        }
        return i - 1;
    }
}
