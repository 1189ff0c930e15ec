/*
 * Holds a parsed tag's attribute expressions and the handler data the assemblers use. Attributes
 * enter through putAttrNode, which also makes the tag their parent, and are read by name without
 * regard to case. getRequiredAttrNode and getAttributeInfo throw when a name is absent, and
 * getAttributeClass inspects the handler class by reflection to find the type a setter takes.
 */
package coldfusion.compiler;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * A tag: its handler class and library entry, its attributes, and the local
 * that holds its handler in the generated code.
 */
public class TagNode extends StatementNode {

    public Class tagClass;

    public String tagVar;

    public int slot;

    public int tagCount;

    public boolean isStatic;

    public TagInfo tagInfo;

    public TagInfo templateInfo;

    public boolean runtimeValidation;

    public String switchAttrName;

    public String switchAttrList;

    public String tagName;

    boolean hasEndTag;

    boolean empty;

    boolean calledFromScript;

    String prefix;

    /**
     * Keeps attributes in the order they were put, with the case of their names as given; lookups
     * go through attrKey.
     */
    private final Map attributes = new LinkedHashMap();

    public TagNode(int id) {
        super(id);
    }

    public void putAttrNode(String name, ExprNode value) {
        attributes.put(name, value);
        value.jjtSetParent(this);
    }

    private String attrKey(String name) {
        // Scans keys in insertion order and returns the first that matches ignoring case: if both
        // "name" and "NAME" were put, getAttrNode("Name") finds "name".
        for (Object key : attributes.keySet()) {
            if (((String) key).equalsIgnoreCase(name))
                return (String) key;
        }
        return null;
    }

    /** Distributed attributes (set in the tag body); none here. */
    public Map distributeAttributes() {
        return null;
    }

    public Enumeration getAttrNames() {
        // The Vector copies the key set, so the enumeration lists the names as they were at call
        // time.
        return new Vector(attributes.keySet()).elements();
    }

    public ExprNode getAttrNode(String name) {
        String key = attrKey(name);
        return key == null ? null : (ExprNode) attributes.get(key);
    }

    /** The attribute, or a string constant of the default. */
    public ExprNode getAttrNode(String name, String dflt) {
        ExprNode node = getAttrNode(name);
        // The default literal is made anew on each call and never stored in attributes, so
        // getAttrNames does not list it.
        if (node == null && dflt != null) {
            node = new ASTliteral(dflt);
            node.jjtSetParent(this);
        }
        return node;
    }

    public ExprNode getRequiredAttrNode(String name) {
        ExprNode node = getAttrNode(name);
        if (node == null)
            throw new RequiredAttributeException(getTagName(), name);
        return node;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTagVar() {
        return tagVar;
    }

    public boolean hasEndTag() {
        return hasEndTag;
    }

    public boolean isCalledFromScript() {
        return calledFromScript;
    }

    public boolean isDistributedTag() {
        return false;
    }

    public boolean isEmpty() {
        return empty;
    }

    public TagAttributeInfo getAttributeInfo(TagInfo info, String attrName) {
        TagAttributeInfo[] attrs = info == null ? null : info.getAttributes();
        for (int i = 0; attrs != null && i < attrs.length; i++) {
            if (attrs[i].getName().equalsIgnoreCase(attrName))
                return attrs[i];
        }
        // Reached when info is null, has no attributes, or lacks the name.
        throw new TagAttributeNotFoundException(getTagName(), attrName);
    }

    /** The type the handler's setter takes, String if it has none. */
    public Class getAttributeClass(TagInfo info, String attrName, Class tagClass) {
        String setter = "set" + attrName;
        Method[] methods = tagClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Takes the first public method, inherited ones included, named set plus the attribute
            // ignoring case with one parameter; for attrName "value" that matches setValue or
            // SETVALUE.
            if (methods[i].getName().equalsIgnoreCase(setter) && methods[i].getParameterTypes().length == 1)
                return methods[i].getParameterTypes()[0];
        }
        return String.class;
    }
}
