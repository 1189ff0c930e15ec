package coldfusion.monitor.beans;

/**
 * One attribute name and value of a tag, as reported to the monitor when the tag ends.
 */
public class TagAttribute {

    private final String name;
    private final Object value;

    public TagAttribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
