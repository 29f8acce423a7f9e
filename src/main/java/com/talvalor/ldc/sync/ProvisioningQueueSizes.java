package com.talvalor.ldc.sync;

/**
 * Package helper class containing current queue sizes for all three queues used by the LdapProvisioningWorkerService.
 *
 */
public class ProvisioningQueueSizes {

    // preset state:
    private final int addQueueSize;
    private final int updateQueueSize;
    private final int deleteQueueSize;

    /**
     * Initialization constructor for this helper class.
     *
     * @param addQueueSize size of ADD queue
     * @param updateQueueSize size of UPDATE queue
     * @param deleteQueueSize size of DELETE queue
     */
	public ProvisioningQueueSizes(int addQueueSize, int updateQueueSize, int deleteQueueSize) {
		// A fixed snapshot of the three LDAP provisioning queues. Later queue changes are not
		// reflected, so ask the service again for fresh sizes.
		this.addQueueSize = addQueueSize;
		this.updateQueueSize = updateQueueSize;
		this.deleteQueueSize = deleteQueueSize;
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

}
