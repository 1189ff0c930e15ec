package coldfusion.tagext.validation;

import java.util.Hashtable;

/**
 * The tags whose attributes are validated at run time, by tag name.
 */
public class CFMLTagLibrary {

    private static final Hashtable validators = new Hashtable();

    static {
        // cflog type: one of the levels the tag writes
        CFMLTagValidator log = new CFMLTagValidator();
        log.putAttrConstraint("type", (CFTypeValidator) CFTypeValidatorFactory.getRegExValidator("(?i)information|warning|error|fatal"));
        validators.put("cflog", log);
    }

    /** True for a built-in tag name (cf..., not a custom tag cf_...). */
    public static boolean isCFTag(String tagName) {
        return tagName != null && tagName.regionMatches(true, 0, "cf", 0, 2) && !tagName.regionMatches(true, 0, "cf_", 0, 3);
    }

    /** The tag's validator; null when the tag has no attribute rules. */
    public static CFMLTagValidator lookup(String tagName) {
        return tagName == null ? null : (CFMLTagValidator) validators.get(tagName.toLowerCase());
    }
}
