/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.db;

import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Status;

/**
 * Keeps the state of each mission, keyed by its url.
 */
public interface DbActor {
    void init();

    boolean isExists(Mission mission);

    /**
     * Records the mission as Normal with nothing downloaded, replacing an older record.
     */
    void create(Mission mission);

    /**
     * Stores the status and sizes of an existing record; does nothing when there is none.
     */
    void update(Mission mission, Status status);

    /**
     * The stored status with its sizes, or null when there is no record.
     */
    Status read(Mission mission);

    void delete(Mission mission);
}
