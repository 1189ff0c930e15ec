package coldfusion.compiler;

import java.util.List;
import java.util.Vector;

/**
 * Text written to the output as it stands (id 0).
 */
public class ASTpcdata extends StatementNode {

    public StringBuffer buffer;

    public Vector overflowData;

    public boolean isJavaCode;

    public List<String> javaArgs;

    public ASTpcdata(int id) {
        super(id);
    }

    public static boolean isWhitespace(String s) {
        return s.trim().length() == 0;
    }
}
