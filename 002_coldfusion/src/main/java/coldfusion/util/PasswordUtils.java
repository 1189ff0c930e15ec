package coldfusion.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in the settings files with the server's seed.
 *
 * The seed is kept in lib/seed.properties under the server root (made, at
 * random, the first time it is needed). Observers are told the seed when
 * they register and the new seed when it changes, so that they re-encrypt
 * what they store. A password is AES/CBC with a key from SHA-256 of the seed,
 * stored as Base64 of the IV and the cipher text.
 */
public class PasswordUtils extends Observable {

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static PasswordUtils instance;

    private String rootDir;
    private String seed;

    private PasswordUtils(String rootDir) {
        this.rootDir = rootDir;
    }

    public static synchronized PasswordUtils getInstance(String rootDir) {
        if (instance == null) {
            instance = new PasswordUtils(rootDir);
        } else if (rootDir != null && !rootDir.equals(instance.rootDir)) {
            instance.rootDir = rootDir;
            instance.seed = null;
        }
        return instance;
    }

    public static synchronized PasswordUtils getInstance() {
        if (instance == null) {
            instance = new PasswordUtils(null);
        }
        return instance;
    }

    private File getSeedFile() {
        return new File(rootDir, "lib" + File.separator + "seed.properties");
    }

    public synchronized String getSeedValue() {
        if (seed == null) {
            if (rootDir == null) {
                throw new IllegalStateException(RB.getString(this, "PasswordUtils.noroot"));
            }
            Properties p = new Properties();
            File f = getSeedFile();
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException(RB.getString(this, "PasswordUtils.readfailed", f.getPath(), e.toString()), e);
                }
            }
            seed = p.getProperty("seed");
            if (seed == null || seed.length() == 0) {
                byte[] b = new byte[16];
                new SecureRandom().nextBytes(b);
                writeSeed(Base64.getEncoder().encodeToString(b));
            }
        }
        return seed;
    }

    /** Stores a new seed and tells the observers, which re-encrypt their passwords. */
    public void setSeedValue(String newSeed) {
        synchronized (this) {
            writeSeed(newSeed);
            setChanged();
        }
        notifyObservers(newSeed);
    }

    private void writeSeed(String newSeed) {
        Properties p = new Properties();
        p.setProperty("seed", newSeed);
        p.setProperty("algorithm", ALGORITHM);
        File f = getSeedFile();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(RB.getString(this, "PasswordUtils.writefailed", f.getPath(), e.toString()), e);
        }
        seed = newSeed;
    }

    /** Registers the observer and tells it the current seed. */
    public void addObserver(Observer o) {
        super.addObserver(o);
        o.update(this, getSeedValue());
    }

    private static SecretKeySpec key(String seed) throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
    }

    public static String encryptPassword(String password, String seed) {
        if (password == null || password.length() == 0) {
            return password;
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance(ALGORITHM);
            c.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptPassword(String encrypted, String seed) {
        if (encrypted == null || encrypted.length() == 0) {
            return encrypted;
        }
        try {
            byte[] in = Base64.getDecoder().decode(encrypted);
            Cipher c = Cipher.getInstance(ALGORITHM);
            c.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, 16));
            return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(RB.getString(PasswordUtils.class, "PasswordUtils.decryptfailed"), e);
        }
    }

    public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed) {
        return encryptPassword(decryptPassword(password, oldSeed), newSeed);
    }

    /** The same, for a password stored by the given version; this form is the only one stored. */
    public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed, String oldAlgorithm, int majorVersion, int minorVersion) {
        return reEncryptWithNewSeed(password, oldSeed, newSeed);
    }

    /** Re-encrypts a password from one seed to another. */
    public static String reEncryptForSM(String password, String fromSeed, String toSeed) {
        return reEncryptWithNewSeed(password, fromSeed, toSeed);
    }

    /** Whether passwords stored by the given version use the seeded form. */
    public static boolean isAESS(int majorVersion, int minorVersion) {
        return majorVersion >= 10;
    }
}
