// Stand-in for the .sif licence-data library (the data decoded for a serial); no registry serves it.
// The stand-in reader refuses every serial, so no data is ever made.
package license.sif.core;

public class SifData {

    public int build;
    public int version;

    SifData() {
    }
}
