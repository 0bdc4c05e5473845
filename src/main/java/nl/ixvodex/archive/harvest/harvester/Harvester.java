/*
 * Defines an asynchronous harvest into a catalogue. harvest starts the work, the flags and
 * counters report progress and outcome while it runs, and interruptHarvest asks it to stop.
 */
package nl.ixvodex.archive.harvest.harvester;

import nl.ixvodex.archive.harvest.catalogues.Catalogue;

public interface Harvester
{

    void
            harvest( Catalogue dest );

    boolean
            isHarvesterRunning();

    boolean
            finishedWithErrors();

    void
            interruptHarvest();

    int
            getInsertionsCount();

    int
            getSizeInsertQueue();

    int
            getDeletionsCount();

    int
            getUpdatesCount();

    int
            getScannedFilesCount();

    boolean isFileScanRunning();
}
