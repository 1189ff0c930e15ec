package coldfusion.tagext.net;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.VariableScope;
import coldfusion.tagext.GenericTag;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * A page shaped like the compiler's output for the tags under test: runPage runs the body, which
 * calls tag(...) as a compiled page calls a tag (_initTag, setters, doStartTag, the body's child
 * tags between _pushBody and _popBody, doAfterBody, doEndTag).
 */
public class TagPage extends CFPage {

    public interface Body {
        void run(TagPage page) throws Throwable;
    }

    public interface Attributes<T> {
        void set(T tag) throws Throwable;
    }

    private final Body body;

    TagPage(Body body) {
        this.body = body;
        bindPageVariables(new VariableScope(), null);
    }

    public Object getMetadata() {
        return null;
    }

    protected Object runPage() throws Throwable {
        body.run(this);
        return null;
    }

    /** Runs the body as a request of the named application does (no application when null). */
    public static TagPage run(String application, Body body) throws Throwable {
        ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(TagPage.class.getClassLoader(), new Class[]{ServletContext.class},
                (p, m, a) -> m.getName().equals("getMimeType") && ((String) a[0]).endsWith(".txt") ? "text/plain" : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(TagPage.class.getClassLoader(), new Class[]{HttpServletResponse.class},
                (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(new StringWriter()) : null);
        FusionContext context = new FusionContext();
        context.setApplicationName(application);
        FusionContext.setCurrent(context);
        try {
            NeoPageContext requestContext = new NeoPageContext(servletContext, null, null, context);
            requestContext.initialize(null, null, response, null, false, 0, true);
            context.pageContext = requestContext;
            TagPage page = new TagPage(body);
            page.initialize(requestContext, null);
            page.runPage();
            return page;
        } finally {
            FusionContext.setCurrent(null);
        }
    }

    /** A tag with its attributes and, for a body tag, child tags (each of the given class). */
    @SafeVarargs
    public final <T extends GenericTag, C extends GenericTag> T tag(Class<T> type, Attributes<T> attributes, Class<C> childType, Attributes<C>... children) throws Throwable {
        T tag = type.cast(_initTag(type, -1, parent));
        attributes.set(tag);
        int mode = tag.doStartTag();
        if (mode != Tag.SKIP_BODY) {
            JspWriter out = _pushBody((BodyTag) tag, mode, pageContext.getOut());
            try {
                for (Attributes<C> child : children) {
                    C c = childType.cast(_initTag(childType, -1, tag));
                    child.set(c);
                    _emptyTag(c);
                }
                tag.doAfterBody();
            } finally {
                _popBody(mode, out);
            }
        }
        tag.doEndTag();
        return tag;
    }
}
