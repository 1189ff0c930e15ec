package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement: collects the jumps to patch once its code is laid out
 * (finally subroutine calls, breaks, continues, switch cases).
 */
public class StatementNode extends Node {

    public boolean hasFinally;

    public List finallyLabels;

    public List breakLabels;

    public List continueLabels;

    /** label, value, label, value, ... (value null for the default case) */
    public List caseLabels;

    public StatementNode(int id) {
        super(id);
    }

    public void addFinally(Object label) {
        if (finallyLabels == null)
            finallyLabels = new ArrayList();
        finallyLabels.add(label);
    }

    public void addBreak(Object label) {
        if (breakLabels == null)
            breakLabels = new ArrayList();
        breakLabels.add(label);
    }

    public void addContinueLabel(Object label) {
        if (continueLabels == null)
            continueLabels = new ArrayList();
        continueLabels.add(label);
    }

    public void addCaseLabel(Object label, Integer value) {
        if (caseLabels == null)
            caseLabels = new ArrayList();
        caseLabels.add(label);
        caseLabels.add(value);
    }

    /**
     * The loop, switch or cfscript block that a break or continue here leaves
     * (a continue passes over switches); null at the top.
     */
    public StatementNode getEnclosingStatement() {
        boolean isContinue = id == 10 || (this instanceof ASTcfscriptStatement && ((ASTcfscriptStatement) this).getStatementType() == 9);
        for (Node n = jjtGetParent(); n != null && !(n instanceof ASTfunctionDefinition); n = n.jjtGetParent()) {
            if (n instanceof ASTcfloop || (n instanceof ASTcfswitch && !isContinue) || n instanceof ASTcfscript) {
                return (StatementNode) n;
            }
            if (n instanceof ASTcfscriptStatement) {
                switch (((ASTcfscriptStatement) n).getStatementType()) {
                case 5:
                case 6:
                case 7:
                case 10:
                    return (StatementNode) n;
                }
            }
        }
        return null;
    }
}
