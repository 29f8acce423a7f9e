package com.talvalor.ldc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvalor.ldc.connector.LdapConnectorVersion;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class MainVersionTest {

    @Test
    void versionOptionPrintsNameAndVersionAndExitsZero() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("surefire.test.class.path"),
                Main.class.getName(), "-v").redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        process.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, process.exitValue());
        String expected = LdapConnectorVersion.getInstance().getName() + ": " + LdapConnectorVersion.getInstance().getVersion();
        assertEquals(expected, new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
    }
}
