/*
 * Starts the connector in a child JVM against CloudStub, waits until it has stored non-empty
 * capabilities, then stops it through StopClient and expects Main's exit status 0.
 */
package com.talvalor.ldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.ldc.testsupport.ConnectorRun;
import org.junit.jupiter.api.Test;

class StartStopTest {

    @Test
    void connectorRegistersSendsCapabilitiesAndStopsThroughStopClient() throws Exception {
        try (ConnectorRun run = ConnectorRun.start()) {
            run.await(() -> run.stub.state().snapshot().optJSONObject("capabilities") != null
                    && !run.stub.state().snapshot().getJSONObject("capabilities").isEmpty(), 30);
            assertEquals(0, run.stop());
        }
    }
}
