package coldfusion.server;

/**
 * The Java code blocks in pages, as the server starts and calls it.
 */
public interface LanguageService {

    Object runJava(String code, String method, Object page, Object[] args) throws Exception;
}
