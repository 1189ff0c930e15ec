package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.VariableScope;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Handler of cfmodule: runs another template as a tag. The template runs with VARIABLES of its own holding
 * ATTRIBUTES (the tag's attributes), CALLER (the calling page's VARIABLES) and THISTAG (EXECUTIONMODE,
 * HASENDTAG, GENERATEDCONTENT): once at the start tag and, when the tag has an end, again at the end tag,
 * where GENERATEDCONTENT is the body's output, written after the template ran.
 */
public class ModuleTag extends GenericTag implements BodyTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfmodule");

    private CfJspPage template;

    private String templatePath;

    private String moduleName;

    private Map attributes;

    private Struct thisTag;

    protected Permission getPermission() {
        return tp;
    }

    public CfJspPage getTemplate() {
        return template;
    }

    /** The template, relative to the calling page. */
    public void setTemplate(String templatePath) {
        this.templatePath = templatePath;
    }

    /** The custom tag by its dotted name in the custom tag paths; with a template, an attribute like the others. */
    public void setName(String moduleName) {
        this.moduleName = moduleName;
    }

    /** The attributes the tag passes on, in ATTRIBUTES. */
    public void setAttributecollection(Map attributes) {
        this.attributes = attributes;
    }

    /** The template this tag runs; null when there is none. */
    protected File findTemplate() {
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        if (templatePath != null) {
            return runtime.resolveTemplatePath(templatePath);
        }
        return moduleName == null ? null : runtime.resolveTemplateName(moduleName, ".cfm");
    }

    /** The name a missing template is reported by. */
    protected String templateName() {
        return templatePath != null ? templatePath : moduleName;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        File file = findTemplate();
        if (file == null) {
            throw new CfJspPage.NoSuchTemplateException(templateName());
        }
        Struct passed = new Struct();
        if (attributes != null) {
            passed.putAll(attributes);
        }
        if (templatePath != null && moduleName != null) {
            passed.put("NAME", moduleName);
        }
        thisTag = new Struct();
        thisTag.put("EXECUTIONMODE", "start");
        thisTag.put("HASENDTAG", Boolean.valueOf(hasEndTag));
        thisTag.put("GENERATEDCONTENT", "");
        VariableScope variables = new VariableScope();
        variables.bindInternal("ATTRIBUTES", passed);
        variables.bindInternal("CALLER", ((NeoPageContext) pageContext).getVariableScope());
        variables.bindInternal("THISTAG", thisTag);
        try {
            template = TemplateClassLoader.newInstance(pageContext.getServletContext(), file.getPath(), variables);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new JspException(e);
        }
        template.initialize(pageContext, this);
        template.registerUDFs();
        run();
        return hasEndTag ? EVAL_BODY_BUFFERED : SKIP_BODY;
    }

    public int doAfterBody() {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        if (hasEndTag) {
            thisTag.put("EXECUTIONMODE", "end");
            thisTag.put("GENERATEDCONTENT", bodyContent == null ? "" : bodyContent.getString());
            run();
            try {
                pageContext.getOut().write(String.valueOf(thisTag.get("GENERATEDCONTENT")));
            } catch (IOException e) {
                throw new JspException(e);
            }
        }
        return EVAL_PAGE;
    }

    private void run() throws JspException {
        try {
            template.invoke(FusionContext.getCurrent());
        } catch (RuntimeException | Error | JspException e) {
            throw e;
        } catch (Throwable t) {
            throw new JspException(t);
        }
    }

    public void release() {
        template = null;
        templatePath = null;
        moduleName = null;
        attributes = null;
        thisTag = null;
        super.release();
    }
}
