package coldfusion.compiler;

import java.util.Vector;

/**
 * try with its catch blocks and finally (id 12).
 */
public class ASTcftry extends StatementNode {

    public Vector catchBlocks = new Vector();

    public ASTcffinally finallyStmt;

    boolean isCFScript;

    public ASTcftry(int id) {
        super(id);
    }

    public String[] getCatchTypes() {
        String[] types = new String[catchBlocks.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = ((ASTcfcatch) catchBlocks.elementAt(i)).type;
        }
        return types;
    }

    /** The local that holds the caught exception. */
    public String getThrowableName() {
        return "__cftry" + System.identityHashCode(this);
    }

    public boolean isCFScript() {
        return isCFScript;
    }
}
