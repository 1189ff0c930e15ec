package coldfusion.tagext;

import coldfusion.monitor.beans.TagAttribute;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the server's tag handlers. A compiled page creates the handler (CfJspPage._initTag), sets the
 * page context, parent and cache slot, drives doStartTag/doEndTag and releases it through releaseTag.
 * Handlers that also implement BodyTag get setBodyContent/doInitBody from here.
 */
public abstract class GenericTag extends TagSupport {

    protected BodyContent bodyContent;

    /** Slot of the page's tag-handler cache this handler came from; -1 when created for one use. */
    protected int cacheVarScope = -1;

    /** The permission the sandbox asks of a page that runs this tag. */
    protected abstract Permission getPermission();

    public void setCacheVarScope(int slot) {
        this.cacheVarScope = slot;
    }

    /**
     * Releases a handler the page started but did not end (a function left by an exception).
     */
    public void releaseTag(boolean reset) {
        release();
    }

    public void release() {
        bodyContent = null;
        super.release();
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
    }

    public void doInitBody() throws JspException {
    }

    /**
     * Checks the tag's permission when the server runs under a security manager.
     */
    protected void onTagStart() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(getPermission());
        }
    }

    protected void onTagEnd() {
    }

    protected void onTagEnd(List<TagAttribute> attributes) {
        onTagEnd();
    }

    /**
     * Pairs each attribute name with the value at the same position.
     */
    protected List<TagAttribute> captureAttributes(List<String> names, List<?> values) {
        List<TagAttribute> attributes = new ArrayList<TagAttribute>();
        for (int i = 0; i < names.size(); i++) {
            attributes.add(new TagAttribute(names.get(i), i < values.size() ? values.get(i) : null));
        }
        return attributes;
    }

    /** Whether the page wrote the tag with an end tag (or as an empty tag). */
    protected boolean hasEndTag;

    /** The name the page called the tag by (an import prefix or a script name). */
    protected String calledName;

    /** Set on a tag that runs in a component's static block. */
    protected boolean isStatic;

    /** Values the page passed through attributecollection, by attribute name. */
    protected java.util.Map attributeArguments;

    public void hasEndTag(boolean flag) {
        hasEndTag = flag;
    }

    public void setCalledName(String name) {
        calledName = name;
    }

    public void markStatic() {
        isStatic = true;
    }

    public void _setArguments(String name, Object value, boolean validate) {
        if (attributeArguments == null)
            attributeArguments = new java.util.HashMap();
        attributeArguments.put(name, value);
    }

    public void _setExplicitAttrInAttrColl(String name, Object value) {
        _setArguments(name, value, false);
    }

    protected String convertUpperCase(String value) {
        return value == null ? null : value.toUpperCase();
    }

    /**
     * The tag's CFML name from its handler class: HttpTag gives CFHTTP.
     */
    protected String tagNameFromClass() {
        String name = getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        name = name.substring(name.lastIndexOf('$') + 1);
        if (name.endsWith("Tag")) {
            name = name.substring(0, name.length() - 3);
        }
        return "CF" + name.toUpperCase();
    }
}
