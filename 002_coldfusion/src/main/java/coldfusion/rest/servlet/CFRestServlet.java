package coldfusion.rest.servlet;

import coldfusion.runtime.ApplicationException;

/**
 * The REST servlet. Serving REST requests is not written; this holds the error
 * RestAppAdapter raises when an application's initialisation re-enters itself.
 */
public class CFRestServlet {

    public static class RecursiveApplicationInitializationException extends ApplicationException {

        public String path;

        public RecursiveApplicationInitializationException(String path) {
            this.path = path;
        }
    }
}
