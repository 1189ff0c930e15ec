package coldfusion.tagext.lang;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;

import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * Handler of cfparam (and param in script): the variable keeps its value, or gets the default when it has
 * none (CfJspPage._checkParam, which names the variable when there is no default); with a type, the value
 * is checked against it.
 */
public class ParamTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfparam");

    private String name;

    private Object defaultValue;

    private String type;

    protected Permission getPermission() {
        return tp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        Object value = CfJspPage._checkParam(name, defaultValue, (CFPage) ((NeoPageContext) pageContext).page);
        CFTypeValidator validator = (CFTypeValidator) CFTypeValidatorFactory.getExtendedValidator(type);
        if (validator != null) {
            validator.validate(value);
        }
        return SKIP_BODY;
    }

    public void release() {
        name = null;
        defaultValue = null;
        type = null;
        super.release();
    }
}
