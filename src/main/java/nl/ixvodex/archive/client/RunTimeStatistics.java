/*
 * Sums elapsed search times per index name in a map and writes each running total to the log;
 * dispose empties the map so later additions start from zero.
 */
package nl.ixvodex.archive.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunTimeStatistics {
    private static final Logger log = LogManager.getLogger();

    private final Map<String, Long> searchTimes;

    public RunTimeStatistics() {
        this.searchTimes = new HashMap<>();
    }

    public void add(String indexName, long time) {
        // Seeding zero keeps the unboxing get below from failing on a new index; adding 5 then 7
        // for one name gives 12.
        searchTimes.putIfAbsent(indexName, 0L);
        long total = searchTimes.get(indexName);
        searchTimes.put(indexName, total + time);
    }

    public void logStatistics() {
        // HashMap order is unspecified, so the per-index lines appear in no fixed order.
        for (var entry : searchTimes.entrySet()) {
            var time = entry.getValue();
            log.info("Total search time for index: " + entry.getKey() + " was " + time + " milliseconds");
        }
    }

    public void dispose() {
        this.searchTimes.clear();
    }
}
