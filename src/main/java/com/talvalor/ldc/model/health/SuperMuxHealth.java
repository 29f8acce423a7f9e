package com.talvalor.ldc.model.health;

import java.io.Serializable;

/**
 * Adds the portal connection flag and a connection type. The type is null until set and is used as
 * the report section heading.
 */
public class SuperMuxHealth extends HealthBase implements Serializable {
    private static final long serialVersionUID = -7870472783741500657L;
    private boolean connected;
    private String connectionType;

    /**
     * @return the connected
     */
    public final boolean isConnected() {
        return connected;
    }

    /**
     * @param connected the connected to set
     */
    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * @return the connectionType
     */
    public final String getConnectionType() {
        return connectionType;
    }

    /**
     * @param connectionType the connectionType to set
     */
    public final void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    @Override
    public void reset() {
        super.reset();
    }


}
