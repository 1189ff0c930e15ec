/*
 * Resolves XML entities to local files listed in a Properties map. It looks up the public id
 * first, then the last path segment of the system id. An unknown id or a missing file yields empty
 * input, so the parser reads nothing rather than opening the system id itself.
 */
package coldfusion.util;

import java.io.File;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs of the web application's descriptors to local files: public or system id to path.
 */
public class WebEntityResolver implements EntityResolver {

    private final Properties entities;

    public WebEntityResolver(Properties entities) {
        this.entities = entities;
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        String path = publicId == null ? null : entities.getProperty(publicId);
        if (path == null && systemId != null) {
            // For a system id ending ".../a.dtd" the key is "a.dtd"; with no '/', lastIndexOf
            // gives -1 and the whole id is the key.
            path = entities.getProperty(systemId.substring(systemId.lastIndexOf('/') + 1));
        }
        if (path == null || !new File(path).exists()) {
            return new InputSource(new java.io.StringReader(""));
        }
        return new InputSource(new File(path).toURI().toString());
    }
}
