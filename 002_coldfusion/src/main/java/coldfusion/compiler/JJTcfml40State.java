package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * The node stack of the cfml40 parser while it builds the tree.
 */
public class JJTcfml40State {

    private final List<Node> nodes = new ArrayList<Node>();

    public Node rootNode() {
        return nodes.get(0);
    }

    public void pushNode(Node n) {
        nodes.add(n);
    }

    public Node popNode() {
        return nodes.remove(nodes.size() - 1);
    }

    public Node peekNode() {
        return nodes.get(nodes.size() - 1);
    }

    /** Nodes below this index belong to an enclosing body: peekNode(int) does not reach them. */
    int floor;

    /** The node i places below the top; ArrayIndexOutOfBoundsException past the floor. */
    public Node peekNode(int i) {
        int k = nodes.size() - 1 - i;
        if (i < 0 || k < floor) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return nodes.get(k);
    }

    int size() {
        return nodes.size();
    }
}
