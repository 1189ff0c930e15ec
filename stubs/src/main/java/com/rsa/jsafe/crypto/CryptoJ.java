/*
 * Stand-in for RSA Crypto-J's CryptoJ class (a commercial JCE provider that no registry
 * serves). The provider here is JsafeJCE, which hands on to the Bouncy Castle provider
 * (org.bouncycastle:bcprov-jdk18on, Maven Central); Bouncy Castle's provider is not a
 * FIPS 140 module, so there is no FIPS mode to enter or self test to run.
 */
package com.rsa.jsafe.crypto;

public final class CryptoJ {

    private static int mode = 0;

    private CryptoJ() {
    }

    public static boolean isFIPS140Compliant() {
        return false;
    }

    public static boolean selfTestPassed() {
        return false;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }
}
