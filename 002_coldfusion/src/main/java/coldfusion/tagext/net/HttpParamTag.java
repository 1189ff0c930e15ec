/*
 * Collects one cfhttpparam's attributes through setters. doStartTag then finds the enclosing
 * cfhttp, passes the name and value to the HttpTag method that matches the type, and marks that
 * the request had a param. The value is reduced to text for every type except body and file.
 * release puts every field back to its default, so a reused instance does not keep an earlier
 * call's attributes.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.io.UnsupportedEncodingException;
import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * Handler of cfhttpparam: hands one part of the request to the enclosing cfhttp. Types: url (query
 * string), formfield, cookie, cgi, header, xml, body and file (a path, sent as a multipart file
 * part, or as the whole body of a PUT). encoded (default yes) URL-encodes url, formfield, cookie
 * and cgi values.
 */
public class HttpParamTag extends GenericTag {
    private static final GenericTagPermission tp = new GenericTagPermission("cfhttpparam");

    private String type;
    private String name;
    private Object value;
    private String file;
    private String mimetype;
    private boolean encoded = true;

    @Override
    protected Permission getPermission() {
        return tp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    @Override
    public void release() {
        this.type = null;
        this.name = null;
        this.value = null;
        this.file = null;
        this.mimetype = null;
        this.encoded = true;
        super.release();
    }

    @Override
    public int doStartTag() throws JspException {
        onTagStart();
        // findAncestorWithClass walks up the tag tree, so the param may sit inside other tags
        // within cfhttp; with no cfhttp above it, the tag fails before anything is handed over.
        HttpTag http = (HttpTag) findAncestorWithClass(this, HttpTag.class);
        if (http == null) {
            throw new HttpParamOutsideHttpException();
        }
        // Type matching ignores case and surrounding spaces, so " URL " counts as url. A missing
        // type becomes the empty string and falls to the default branch, which reports the type as
        // null.
        String t = this.type == null ? "" : this.type.trim().toLowerCase();
        // Binary values and null become the empty string here, so a byte array only reaches the
        // request through the body case, which passes the raw value.
        String text = this.value == null || this.value instanceof byte[] ? "" : Cast._String(this.value);
        switch (t) {
            case "url":
                http.setQueryString(this.name, text, this.encoded);
                break;
            case "formfield":
                http.setFormData(this.name, text, this.encoded);
                break;
            case "cookie":
                http.setCookie(this.name, text, this.encoded);
                break;
            case "cgi":
                http.setCGI(this.name, text, this.encoded);
                break;
            case "header":
                http.setHeaderParam(this.name, text);
                break;
            case "xml":
                http.setXMLData(text);
                break;
            case "body":
                try {
                    http.setBody(this.value == null ? "" : this.value);
                } catch (UnsupportedEncodingException e) {
                    throw new HttpTag.InvalidCharacterEncodingException(e.getMessage());
                }
                break;
            case "file":
                http.setFileName(this.name, this.file, this.mimetype);
                break;
            default:
                throw new InvalidHttpParamTypeException(this.type);
        }
        // Reached only when a case has run without throwing, so a bad type leaves the flag unset.
        http.setHttpParam(true);
        return SKIP_BODY;
    }

    public static class InvalidHttpParamTypeException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String type;

        InvalidHttpParamTypeException(String type) {
            this.type = type;
        }
    }

    public static class HttpParamOutsideHttpException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }
}
