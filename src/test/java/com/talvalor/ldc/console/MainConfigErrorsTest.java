/*
 * Checks that Main rejects a site file with missing or contradictory settings. Each case writes
 * the given lines as ldc.conf, runs Main in a child JVM to its end and expects exit status 1, the
 * usage text and one specific error message in the combined output.
 */
package com.talvalor.ldc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.ldc.testsupport.ConnectorRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main's settings loader refuses a bad site file with its message, the help, and exit 1. */
class MainConfigErrorsTest {

    @TempDir
    Path dir;

    /**
     * Files.write truncates an existing file, so the second call in a test replaces the first site
     * file in the per-test temporary directory.
     */
    private String mainWith(String... lines) throws Exception {
        Path site = Files.write(dir.resolve("ldc.conf"), Arrays.asList(lines));
        ConnectorRun.Result result = ConnectorRun.java(Main.class, "-f", site.toString());
        assertEquals(1, result.exit, result.out);
        assertTrue(result.out.contains("Usage:"), result.out);
        return result.out;
    }

    @Test
    void missingTokenIsRefused() throws Exception {
        String out = mainWith("ldc.api.env=dev");
        assertTrue(out.contains("required configuration property ldc.api.token is missing"), out);
    }

    @Test
    void badProxySettingsAreRefused() throws Exception {
        // The embedded newline makes this one list element write two lines, so both proxy keys are
        // set.
        String proxy = "ldc.proxy.enabled=true\nldc.proxy.host=127.0.0.1";
        String out = mainWith("ldc.api.token=t", "ldc.api.env=dev", proxy);
        assertTrue(out.contains("ldc.proxy.host is configured but ldc.proxy.port is missing"), out);
        out = mainWith("ldc.api.token=t", "ldc.api.env=dev", proxy, "ldc.proxy.port=3128", "ldc.proxy.auth.type=kerberos");
        assertTrue(out.contains("invalid configuration file property: ldc.proxy.auth.type = kerberos"), out);
    }
}
