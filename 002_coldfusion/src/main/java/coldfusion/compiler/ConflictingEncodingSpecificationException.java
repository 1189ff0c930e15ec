package coldfusion.compiler;

/**
 * The page's encoding setting differs from the encoding it was read in.
 */
public class ConflictingEncodingSpecificationException extends ParseException {

    public String desired;

    public String actual;

    public ConflictingEncodingSpecificationException(String desired, String actual) {
        this.desired = desired;
        this.actual = actual;
    }
}
