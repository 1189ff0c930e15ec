package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.File;

/**
 * Stores a grace deadline (epoch ms, -1 for none) in the grace file, as the one chunk of a jar.
 */
public class GraceFileWriter {

    public static void writeGraceTime(long epochMs, String filePath) {
        try {
            File file = new File(filePath).getAbsoluteFile();
            JarResourceWriter.writeChunks(1L, new String[] { String.valueOf(epochMs) }, file.getParent(), file.getPath());
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseManager.class, "LicenseDataLog.message.graceFileError", filePath));
        }
    }
}
