// Stand-in for the serial-number validation library (the validator for one signing key id); no registry serves it.
// It holds no key material, so it refuses every serial: validate and decode always throw SerialException.
package licensing.serial.core;

public class SerialValidator {

    private final int keyId;

    public SerialValidator(int keyId) {
        this.keyId = keyId;
    }

    public ValidationResult validate(String sn, byte[] sif) throws SerialException {
        throw new SerialException(keyId);
    }

    public SerialInfo decode(String sn) throws SerialException {
        throw new SerialException(keyId);
    }
}
