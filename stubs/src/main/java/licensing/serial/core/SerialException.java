// Stand-in for the serial-number validation library (its checked exception); no registry serves it.
package licensing.serial.core;

public class SerialException extends Exception {

    public SerialException(int code) {
        super("serial rejected (" + code + ")");
    }
}
