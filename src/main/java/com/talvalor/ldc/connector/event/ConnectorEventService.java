/*
 * Event service contract: a lifecycle component that is also a thread body, plus destroy for final
 * teardown.
 */
package com.talvalor.ldc.connector.event;

import com.talvalor.ldc.common.lifecycle.Lifecycle;

public interface ConnectorEventService extends Lifecycle, Runnable {
	void destroy();
}
