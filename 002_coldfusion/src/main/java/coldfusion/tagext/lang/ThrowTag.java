/*
 * Carries the four cfthrow attributes from their setters to doStartTag, which raises them together
 * as one CustomException. release sets every attribute back to null, so a reused instance does not
 * carry over an attribute the next use leaves out.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CustomException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * cfthrow: throws a CustomException with the type, message, detail and error code given.
 */
public class ThrowTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfthrow");

    private String type;

    private String message;

    private String detail;

    private String errorCode;

    protected Permission getPermission() {
        return tp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void release() {
        type = null;
        message = null;
        detail = null;
        errorCode = null;
        super.release();
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // The tag never returns normally: the exception leaves doStartTag, so no body or end-tag
        // handling runs after it.
        throw new CustomException(type, message, detail, errorCode);
    }
}
