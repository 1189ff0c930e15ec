package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Variables a page binds for the time of a block only, such as the exception
 * of a catch block; unbind() removes them again.
 */
public class TransientVariableHolder {

    private final NeoPageContext pageContext;

    private final List names = new ArrayList();

    public TransientVariableHolder(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }

    public void bind(String name, Object value) {
        pageContext.setAttribute(name, value);
        names.add(name);
    }

    public void unbind() {
        for (int i = 0; i < names.size(); i++) {
            pageContext.removeAttribute((String) names.get(i));
        }
        names.clear();
    }
}
