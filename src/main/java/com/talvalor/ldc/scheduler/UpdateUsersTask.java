/*
 * Runnable that, each time it runs, logs and sends a new UpdateUsersConnectorEvent, built from
 * this task and the string "scheduler_id", to the listener given at construction. PERIOD_IN_MIN is
 * a public constant of 15 that this class does not read itself.
 */
package com.talvalor.ldc.scheduler;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.UpdateUsersConnectorEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUsersTask implements Runnable
{
  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateUsersTask.class);
  public static final int PERIOD_IN_MIN = 15;

  private ConnectorEventListener eventListener;

  public UpdateUsersTask(ConnectorEventListener eventListener) throws ConfigurationException
  {
    // Rejecting null here makes a missing listener fail at setup rather than on the first run, so
    // run can send without checking.
    if (eventListener == null)
    {
      throw new ConfigurationException("null ConnectorEventListener");
    }
    this.eventListener = eventListener;
  }

  @Override
  public void run()
  {
    LOGGER.info("Executing UpdateUsersTask: sent event UPDATE_USERS");
    UpdateUsersConnectorEvent updateUsersEvent = new UpdateUsersConnectorEvent(this, "scheduler_id");

    eventListener.send(updateUsersEvent);
  }
}
