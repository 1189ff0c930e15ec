package coldfusion.license.security;

import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Checks the signatures of a licence server response. The signed data is the serialised "data"
 * object (UTF-8); each signature is Base64 SHA256withRSA. The data is valid when one signature
 * verifies with the public key of an X.509 certificate in the certs directory that is within its
 * validity period. No certificate, no signature or a malformed one: not valid.
 */
public class LicenseSecurity {

    private static final String ALGORITHM = "SHA256withRSA";

    public static boolean isValidSignature(String json, List<String> signatures, String certsDir) {
        if (json == null || signatures == null || signatures.isEmpty()) {
            return false;
        }
        List<X509Certificate> certs = loadCertificates(certsDir);
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        for (String sig : signatures) {
            byte[] sigBytes;
            try {
                sigBytes = Base64.getDecoder().decode(sig);
            } catch (RuntimeException e) {
                continue;
            }
            for (X509Certificate cert : certs) {
                try {
                    cert.checkValidity();
                    Signature verifier = Signature.getInstance(ALGORITHM);
                    verifier.initVerify(cert.getPublicKey());
                    verifier.update(data);
                    if (verifier.verify(sigBytes)) {
                        return true;
                    }
                } catch (Exception e) {
                    // an expired certificate or a signature of another shape does not verify
                }
            }
        }
        return false;
    }

    private static List<X509Certificate> loadCertificates(String certsDir) {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        File[] files = certsDir == null ? null : new File(certsDir).listFiles();
        if (files == null) {
            return certs;
        }
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            try (InputStream in = new FileInputStream(f)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certs.add((X509Certificate) cf.generateCertificate(in));
            } catch (Exception e) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseManager.class, "LicenseDataLog.message.certificateError", f.getName()));
            }
        }
        return certs;
    }
}
