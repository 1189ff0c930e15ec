/*
 * Declares the runtime settings that callers read: template mappings, the lib and root
 * directories, the caching and type-check switches, HTTP pooling settings and the shared SERVER
 * scope. It also declares calls that resolve template paths and custom tag names, start the
 * session store and CORBA, and stop. ServiceFactory.getRuntimeService returns the registered
 * instance, or null before one is set.
 */
package coldfusion.server;

import java.io.File;
import java.util.Map;

/**
 * The runtime settings service (coldfusion.runtime.RuntimeServiceImpl), as its callers use it.
 */
public interface RuntimeService {

    ConfigMap getHttpPoolingSettings();

    Map getMappings();

    String getLibDir();

    String getRootDir();

    Boolean getStartAPIManager();

    void setStartAPIManager(boolean start);

    Boolean getWhitespace();

    boolean isCFCTypeCheckEnabled();

    boolean isInMemoryFileSystemEnabled();

    boolean isComponentCache();

    boolean isTrustedCache();

    File resolveTemplateName(String name, String ext);

    File resolveTemplatePath(String relativePath);

    String getFullTagName(javax.servlet.ServletContext servletContext, String canonicalPath) throws java.io.IOException;

    void initSessionStore(boolean force) throws ServiceException;

    /** The read-only SERVER scope that pages share. */
    coldfusion.runtime.Scope getServerScope();

    void loadCorba() throws ServiceException;

    void stop() throws ServiceException;
}
