package coldfusion.tagext.lang;

import coldfusion.runtime.AbortException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * Handler of cfabort (abort in script): ends the request with the output written so far.
 */
public class AbortTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfabort");

    protected Permission getPermission() {
        return tp;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        throw new AbortException();
    }
}
