// Stand-in for the .sif licence-data library (the reader for one .sif type); no registry serves it.
// It holds no key material, so it refuses every serial: decode and getSerialInfo always throw LicenseException.
package license.sif.core;

public class SifReader {

    private final int type;

    public SifReader(int type) {
        this.type = type;
    }

    public SifData decode(String serial, byte[] sif) throws LicenseException {
        throw new LicenseException(type);
    }

    public SifSerialInfo getSerialInfo(String serial) throws LicenseException {
        throw new LicenseException(type);
    }
}
