/*
 * Stand-in for RSA Crypto-J's JCE provider "JsafeJCE" (commercial, served by no registry).
 * It hands on to the Bouncy Castle provider (org.bouncycastle:bcprov-jdk18on from Maven
 * Central): it offers the same algorithms under the name JsafeJCE, each implemented by
 * Bouncy Castle's classes. Bouncy Castle is found by name, so that this class links
 * even where it is absent; then the constructor fails.
 */
package com.rsa.jsafe.provider;

import java.security.Provider;
import java.security.ProviderException;

public final class JsafeJCE extends Provider {

    private static final String DELEGATE = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    public JsafeJCE() {
        super("JsafeJCE", "1.0", "JCE provider handing on to " + delegate().getInfo());
        for (Provider.Service s : delegate().getServices()) {
            putService(new Provider.Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), null, null) {
                public Object newInstance(Object parameter) throws java.security.NoSuchAlgorithmException {
                    return s.newInstance(parameter);
                }
            });
        }
    }

    private static Provider delegate;

    private static synchronized Provider delegate() {
        if (delegate == null) {
            try {
                delegate = (Provider) Class.forName(DELEGATE).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new ProviderException(DELEGATE + " is not on the class path", e);
            }
        }
        return delegate;
    }
}
