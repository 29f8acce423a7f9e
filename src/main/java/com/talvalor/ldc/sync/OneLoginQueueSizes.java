package com.talvalor.ldc.sync;

/**
 * Package helper class containing current queue sizes for all four queues used by the OneLoginUserSyncWorkerService.
 *
 */
public class OneLoginQueueSizes {

    // Preset state:
    private final int addQueueSize;
    private final int updateQueueSize;
    private final int deleteQueueSize;
    /**
     * Counts SyncUsers no longer selected by the directory query. They are kept apart from
     * ordinary deletes.
     */
    private final int deleteUnselectedQueueSize;

    /**
     * Initialization constructor for this helper class.
     *
     * @param addQueueSize size of ADD queue
     * @param updateQueueSize size of UPDATE queue
     * @param deleteQueueSize size of DELETE queue
     * @param deleteUnselectedQueueSize size of DELETE (for FILTER-changed SyncUsers) queue
     */
    public OneLoginQueueSizes(int addQueueSize, int updateQueueSize, int deleteQueueSize, int deleteUnselectedQueueSize) {
        // All four values are a snapshot taken at construction. The object never changes and does
        // not follow later queue activity.
        super();
        this.addQueueSize = addQueueSize;
        this.updateQueueSize = updateQueueSize;
        this.deleteQueueSize = deleteQueueSize;
        this.deleteUnselectedQueueSize = deleteUnselectedQueueSize;
    }

    /**
     * Retrieves the ADD queue size.
     *
     * @return ADD queue size.
     */
    public int getAddQueueSize() {
        return this.addQueueSize;
    }

    /**
     * Retrieves the UPDATE queue size.
     *
     * @return UPDATE queue size.
     */
    public int getUpdateQueueSize() {
        return this.updateQueueSize;
    }

    /**
     * Retrieves the DELETE queue size.
     *
     * @return DELETE queue size.
     */
    public int getDeleteQueueSize() {
        return this.deleteQueueSize;
    }

    /**
     * Retrieves the DELETE (for FILTER-changed SyncUsers) queue size.
     *
     * @return DELETE (for FILTER-changed SyncUsers) queue size.
     */
    public int getDeleteUnselectedQueueSize() {
        return this.deleteUnselectedQueueSize;
    }

}
