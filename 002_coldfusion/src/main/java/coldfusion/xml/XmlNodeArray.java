package coldfusion.xml;

import org.w3c.dom.Node;

/**
 * The child elements of a node by position (XmlChildren).
 */
public class XmlNodeArray {

    private final Node parent;

    public XmlNodeArray(Node parent) {
        this.parent = parent;
    }

    /** Replaces the child element at index (0-based) with the node, or appends it past the last. */
    public void set(int index, Object value) {
        if (!(value instanceof Node)) {
            throw new IllegalArgumentException(String.valueOf(value));
        }
        Node node = (Node) value;
        if (node.getOwnerDocument() != parent.getOwnerDocument()) {
            node = parent.getOwnerDocument().importNode(node, true);
        }
        int i = 0;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (i == index) {
                    parent.replaceChild(node, n);
                    return;
                }
                i++;
            }
        }
        parent.appendChild(node);
    }
}
