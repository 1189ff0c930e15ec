package coldfusion.runtime;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * String functions' regular expressions.
 */
public final class StringFunc {

    private StringFunc() {
    }

    /** A compiled Perl 5 pattern; caseSensitive false matches regardless of case. */
    public static Pattern getPattern(String regex, boolean caseSensitive) {
        try {
            int options = Perl5Compiler.READ_ONLY_MASK | (caseSensitive ? 0 : Perl5Compiler.CASE_INSENSITIVE_MASK);
            return new Perl5Compiler().compile(regex, options);
        } catch (MalformedPatternException e) {
            throw new ExpressionException(e);
        }
    }
}
