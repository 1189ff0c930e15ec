package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Variables a page binds for the time of a block only, such as the exception
 * of a catch block; unbind() removes them again and restores earlier values.
 */
public class TransientVariableHolder {

    private final NeoPageContext pageContext;

    private final List names = new ArrayList();

    private final List oldValues = new ArrayList();

    public TransientVariableHolder(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }

    public void bind(String name, Object value) {
        oldValues.add(pageContext.getAttribute(name));
        pageContext.setAttribute(name, value);
        names.add(name);
    }

    public void unbind() {
        for (int i = names.size() - 1; i >= 0; i--) {
            String name = (String) names.get(i);
            Object old = oldValues.get(i);
            if (old == null) {
                pageContext.removeAttribute(name);
            } else {
                pageContext.setAttribute(name, old);
            }
        }
        names.clear();
        oldValues.clear();
    }
}
