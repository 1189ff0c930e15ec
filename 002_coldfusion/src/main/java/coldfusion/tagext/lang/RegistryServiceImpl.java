package coldfusion.tagext.lang;

import coldfusion.server.RegistryService;

import java.io.File;

/**
 * The registry service of the cfregistry tag.
 */
public class RegistryServiceImpl implements RegistryService {

    public RegistryServiceImpl(File registryFile, File config) {
    }

    public void start() {
    }

    public void stop() {
    }
}
