// Stand-in for the serial-number validation library (the facts decoded from a serial); no registry serves it.
// The stand-in validator refuses every serial, so nothing is ever decoded.
package licensing.serial.core;

public class SerialInfo {

    public long productCode;

    SerialInfo() {
    }
}
