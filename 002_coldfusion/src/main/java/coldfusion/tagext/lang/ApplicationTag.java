/*
 * Handles cfapplication. At the start tag it sets the current request's application name and
 * replaces the page's APPLICATION scope with the scope tracked under that name. It then stores any
 * inmemoryfilesystem value in that scope's settings map. The body is never evaluated, and release
 * clears both attributes so a cached handler does not carry one use's values into the next.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Handler of cfapplication: names the request's application and records the settings it is given
 * (inmemoryfilesystem) in the application's settings.
 */
public class ApplicationTag extends GenericTag {
    private static final GenericTagPermission tp = new GenericTagPermission("cfapplication");

    private String name;
    private Object inMemoryFileSystem;

    @Override
    protected Permission getPermission() {
        return tp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInmemoryfilesystem(Object settings) {
        this.inMemoryFileSystem = settings;
    }

    @Override
    public void release() {
        this.name = null;
        this.inMemoryFileSystem = null;
        super.release();
    }

    @Override
    public int doStartTag() throws JspException {
        // The sandbox check runs before any of the request's state is changed.
        onTagStart();
        FusionContext context = FusionContext.getCurrent();
        context.setApplicationName(this.name);
        // the request's APPLICATION is the named application's own scope from here on
        ApplicationScope scope = ApplicationScopeTracker.getApplicationScope(this.name);
        ((Map) context.pageContext.getCFScopes()).put("APPLICATION", scope);
        // Without the attribute, an earlier inmemoryfilesystem entry in the application's settings
        // stays as it was.
        if (this.inMemoryFileSystem != null) {
            scope.getApplicationSettingsMap().put("inmemoryfilesystem", this.inMemoryFileSystem);
        }
        return SKIP_BODY;
    }
}
