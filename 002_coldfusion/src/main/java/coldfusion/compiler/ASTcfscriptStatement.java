package coldfusion.compiler;

/**
 * A statement of cfscript, or a tag translated into one (id 3); its type says
 * which (2 if, 3 assignment, 4 expression, 5 for, 6 while, 7 do, 9 continue,
 * 10 for-in, 20 block) and its named attributes hold its parts.
 */
public class ASTcfscriptStatement extends StatementNode {

    public String implicitArrayStructVarName;

    private int statementType;

    Token stmtSubType;

    public ASTcfscriptStatement(int id) {
        super(id);
    }

    public int getStatementType() {
        return statementType;
    }

    public void setStatementType(int type) {
        statementType = type;
    }

    public void setStmtSubType(Token t) {
        stmtSubType = t;
    }

    public ExprNode getExpression(String name) {
        return (ExprNode) getNamedAttribute(name);
    }

    public Node getNode(String name) {
        return getNamedAttribute(name);
    }

    public StatementNode getStatement(String name) {
        return (StatementNode) getNamedAttribute(name);
    }
}
