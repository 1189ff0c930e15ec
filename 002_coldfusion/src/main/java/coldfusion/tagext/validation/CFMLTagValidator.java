package coldfusion.tagext.validation;

import java.util.Hashtable;
import java.util.List;

/**
 * The attribute rules of one tag: a validator per attribute.
 */
public class CFMLTagValidator {

    private final Hashtable constraints = new Hashtable();

    /** Sets the rule of one attribute. */
    void putAttrConstraint(String attrName, CFTypeValidator constraint) {
        constraints.put(attrName.toLowerCase(), constraint);
    }

    public CFTypeValidator getAttrConstraint(String attrName) {
        return attrName == null ? null : (CFTypeValidator) constraints.get(attrName.toLowerCase());
    }

    /**
     * Checks the attributes given with the value of the tag's switching attribute (for example action).
     * No configuration rules are defined, so every combination passes.
     */
    public void validateAttrConfiguration(String switchedAttrValue, List attributes, String calledName) {
    }
}
