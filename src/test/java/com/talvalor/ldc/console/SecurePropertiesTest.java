/*
 * Encrypts a token with SecureProperties, writes it into a site file and loads that file through
 * CommandLineUtils and ConsoleUtils with a -p password. With the matching password the token reads
 * back plain; with another password, jasypt's EncryptionOperationNotPossibleException is thrown.
 */
package com.talvalor.ldc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurePropertiesTest {

    /** An ENC(...) value made by SecureProperties reads back plain through -p, as Main loads it. */
    @Test
    void encryptedValueIsDecryptedOnlyWithItsPassword(@TempDir Path dir) throws Exception {
        String enc = new SecureProperties("s3cret").encrypt("stub-token");
        Path site = Files.write(dir.resolve("ldc.conf"), Collections.singletonList("ldc.api.token=" + enc));

        String token = ConsoleUtils.loadOnPremServicesConfiguration(CommandLineUtils.parseCommandLine(
                new String[] {"-f", site.toString(), "-p", "s3cret"})).getProperty("ldc.api.token");
        assertEquals("stub-token", token);

        // The wrong password makes loading itself throw, so no configuration is returned at all.
        assertThrows(EncryptionOperationNotPossibleException.class, () -> ConsoleUtils.loadOnPremServicesConfiguration(
                CommandLineUtils.parseCommandLine(new String[] {"-f", site.toString(), "-p", "wrong"})));
    }
}
