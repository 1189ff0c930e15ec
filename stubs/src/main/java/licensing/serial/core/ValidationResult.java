// Stand-in for the serial-number validation library (the result of a validation); no registry serves it.
// The stand-in validator refuses every serial, so no result is ever made.
package licensing.serial.core;

public class ValidationResult {

    public int seats;
    public int version;

    ValidationResult() {
    }
}
