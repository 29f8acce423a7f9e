/*
 * Prints the classpath resource help/help.txt to standard output line by line and returns whether
 * it was found and fully read; a missing resource or a read error prints and logs a message and
 * returns false.
 */
package com.talvalor.ldc.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  
 *  Utility class to print help messages to console.
 *
 */
public class Help {

    private static final Logger LOGGER = LoggerFactory.getLogger(Help.class);

    /**
     * Print help to console from file /resources/help/help.txt
     * @return true if successful, false failed to load or read help file.
     */
    public static boolean printHelp() {

        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        // The context class loader resolves the name from the classpath root, so it has no leading
        // slash; a null stream means the resource is absent.
        InputStream is = classloader.getResourceAsStream("help/help.txt");

        if (is == null) {
            System.out.println("Help file does not exist in /resources/help/help.txt");
            LOGGER.error("Help file does not exist in /resources/help/help.txt");
            return false;
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
               System.out.println(line);
            }
            return true;
        } catch (IOException e) {
            System.out.println("Failed to load or read help file. Exception: " + e.getMessage());
            LOGGER.error("Failed to load or read help file. Exception: {}", e.getMessage(), e);
            e.printStackTrace();
            return false;
        }

    }

}
