package coldfusion.compiler;

/**
 * The body of a tag whose handler runs it (id 101); its parent is the TagNode.
 */
public class TagBodyNode extends StatementNode {

    public TagBodyNode(int id) {
        super(id);
    }
}
