package coldfusion.sql;

/**
 * A query result kept in the query cache, with when it was made and how often it was asked for.
 */
public class CachedQuery {

    public static class Stats {
        private int cacheHit;
        private int cacheMiss;

        public void setCacheHit(int hits) {
            cacheHit = hits;
        }

        public int getCacheHit() {
            return cacheHit;
        }

        public void setCacheMiss(int misses) {
            cacheMiss = misses;
        }

        public int getCacheMiss() {
            return cacheMiss;
        }
    }

    private final Table table;
    private final long creationTime;
    private final Stats stats = new Stats();

    public CachedQuery(Table table) {
        this.table = table;
        this.creationTime = System.currentTimeMillis();
    }

    public Table getTable() {
        return table;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public Stats getStats() {
        return stats;
    }
}
