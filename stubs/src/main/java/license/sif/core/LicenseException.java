// Stand-in for the .sif licence-data library (its checked exception); no registry serves it.
// It is a SerialException, so the checkers that read .sif data throw the one type their callers declare.
package license.sif.core;

import licensing.serial.core.SerialException;

public class LicenseException extends SerialException {

    public LicenseException(int code) {
        super(code);
    }
}
