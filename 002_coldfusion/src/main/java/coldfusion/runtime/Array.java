package coldfusion.runtime;

/**
 * The array CFML code creates.
 */
public class Array extends FastArray {

    public Array(int dimension) {
        super(dimension);
    }
}
