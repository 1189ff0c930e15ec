package coldfusion.license.UsageAnalytics.utils;

/**
 * Reads the grace deadline (epoch ms) that GraceFileWriter stored; -1 when there is none or the
 * file cannot be read. Callers pass "" as the first argument.
 */
public class GraceFileReader {

    public long readGraceTime(String unused, String filePath) {
        String[] chunks = new JarResourceReader().readChunks(unused, filePath);
        if (chunks.length == 0 || chunks[0].length() < 2) {
            return -1;
        }
        try {
            return Long.parseLong(chunks[0].substring(1, chunks[0].length() - 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
