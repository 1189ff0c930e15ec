package coldfusion.java;

import coldfusion.server.LanguageService;
import coldfusion.util.RB;

/**
 * Java code blocks in pages. Running them is not part of this server.
 */
public class LanguageImpl implements LanguageService {

    public Object runJava(String code, String method, Object page, Object[] args) throws Exception {
        throw new UnsupportedOperationException(RB.getString(this, "LanguageImpl.unsupported"));
    }
}
