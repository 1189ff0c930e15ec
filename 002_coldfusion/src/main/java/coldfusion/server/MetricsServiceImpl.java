package coldfusion.server;

import java.util.Hashtable;

/**
 * Totals of the metrics the server reports (e.g. "DBHits" with the time of each query): for each
 * name, the count and the sum of the values.
 */
public class MetricsServiceImpl implements MetricsService {

    private final Hashtable metrics = new Hashtable();

    public synchronized void updateMetric(String name, int value) {
        long[] m = (long[]) metrics.get(name);
        if (m == null) {
            m = new long[2];
            metrics.put(name, m);
        }
        m[0]++;
        m[1] += value;
    }

    public void stop() {
        metrics.clear();
    }
}
