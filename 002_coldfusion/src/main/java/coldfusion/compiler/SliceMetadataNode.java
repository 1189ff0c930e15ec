/*
 * Holds the three index expressions of a slice in fields with plain accessors, not as children or
 * named attributes, so Node's walks such as countNodes never reach them.
 */
package coldfusion.compiler;

/**
 * The index of a slice, array[start:end:step].
 */
public class SliceMetadataNode extends ExprNode {

    /**
     * Each part is set independently; nothing here links the three.
     */
    private ExprNode startIndex;

    private ExprNode endIndex;

    private ExprNode step;

    public SliceMetadataNode(int id) {
        super(id);
    }

    public ExprNode getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(ExprNode n) {
        startIndex = n;
    }

    public ExprNode getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(ExprNode n) {
        endIndex = n;
    }

    public ExprNode getStep() {
        return step;
    }

    public void setStep(ExprNode n) {
        step = n;
    }
}
