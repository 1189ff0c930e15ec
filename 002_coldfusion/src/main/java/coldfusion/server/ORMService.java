package coldfusion.server;

import java.util.Map;

/**
 * The ORM module, as the server starts and calls it.
 */
public interface ORMService {

    void init();

    Object getPersistentTemplateProxy();

    void setImplicitMethods(String fieldType, coldfusion.runtime.AttributeCollection property, String propertyName, String pagePath, Map implicitMethods);
}
