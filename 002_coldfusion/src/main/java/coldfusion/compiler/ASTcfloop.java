package coldfusion.compiler;

/**
 * cfloop (id 11): CONDITION, FROM/TO/STEP/INDEX, LIST/DELIMITERS, COLLECTION/ITEM or ARRAY.
 */
public class ASTcfloop extends TagNode {

    public ASTcfloop(int id) {
        super(id);
    }
}
