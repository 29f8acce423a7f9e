/*
 * Runs Main with -v in a child JVM and expects exit 0 and output that, after trimming surrounding
 * whitespace, equals LdapConnectorVersion's name and version joined by ": ".
 */
package com.talvalor.ldc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvalor.ldc.connector.LdapConnectorVersion;
import com.talvalor.ldc.testsupport.ConnectorRun;
import org.junit.jupiter.api.Test;

class MainVersionTest {

    @Test
    void versionOptionPrintsNameAndVersionAndExitsZero() throws Exception {
        ConnectorRun.Result result = ConnectorRun.java(Main.class, "-v");
        assertEquals(0, result.exit);
        String expected = LdapConnectorVersion.getInstance().getName() + ": " + LdapConnectorVersion.getInstance().getVersion();
        assertEquals(expected, result.out.trim());
    }
}
