// Stand-in for the .sif licence-data library (the facts decoded from a serial); no registry serves it.
// The stand-in reader refuses every serial, so nothing is ever decoded.
package license.sif.core;

public class SifSerialInfo {

    public long productCode;

    SifSerialInfo() {
    }
}
