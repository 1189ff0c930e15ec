package coldfusion.compiler;

/**
 * A list of tag attributes (id 20).
 */
public class ASTexprlist extends Node {

    public ASTexprlist(int id) {
        super(id);
    }
}
