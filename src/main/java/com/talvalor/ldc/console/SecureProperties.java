package com.talvalor.ldc.console;

import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.util.StringUtils;

import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jasypt.properties.EncryptableProperties;
import org.jasypt.util.text.StrongTextEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SecureProperties can be used to encrypt properties like passwords in the properties file.
 * In properties file passwords can be secured with java call.
 * <code>
 * java -cp ./libs/ldapConnector.jar com.talvalor.ldc.console.SecureProperties -p secretPassword
 * </code>
 * The command will run in console and wait for a secret to be entered. The result is encrypted text string.
 * Add the string in property file like this:
 * ldap.server.password=ENC(encryptedText)
 *
 *
 */
public class SecureProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureProperties.class);

    private static final String COPYRIGHT_MSG_PATTERN = "Copyright 2010-%d, Example Software Ltd., All Rights Reserved";

    private final StrongTextEncryptor encryptor;

    /**
     * Package-private; ConsoleUtils builds one from the -p value. An empty password is rejected
     * here, before the encryptor is created.
     */
    SecureProperties(String password) throws ConfigurationException {
        if (StringUtils.isEmpty(password)) {
            throw new ConfigurationException("Error reading secure password for configuration file: password is empty");
        }
        encryptor = new StrongTextEncryptor();
        encryptor.setPassword(password);
    }

    /**
     * Method encrypt the text string.
     * @param text any string that needs to be  encrypted.
     * @return encrypted string in format: ENC(encodedString)
     */
    public String encrypt(String text) {
        // ENC( ) is the wrapper EncryptableProperties looks for, so the output can be pasted into
        // a properties file unchanged, e.g. ldap.server.password=ENC(...).
        StringBuffer sb = new StringBuffer("ENC(");
        sb.append(encryptor.encrypt(text));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Method decryptProperties load encrypted properties, sets the encrypter and then all property values defined
     * properly in encoded format as ENC(...encrypted_data...), will be decoded. If property is not encoded
     * it will be loaded as is.
     * This method should be used to read configuration files when properties are encoded.
     * @param properties loaded clear/encoded properties
     * @return properties with all encoded values properly decoded.
     * @throws ConfigurationException if properties is null
     */
    public Properties decryptProperties(Properties properties) throws ConfigurationException {
        if (properties == null) {
            throw new ConfigurationException("Error reading secure password for configuration file: password is empty");
        }
        LOGGER.debug(" Decrypt properties start.");
        // Decryption is lazy: putAll copies the raw values, and each ENC(...) value is decrypted
        // only when read through getProperty with this password. A wrong password therefore shows
        // up when a value is read, not here.
        EncryptableProperties decryptedProperties = new EncryptableProperties(encryptor);
        decryptedProperties.putAll(properties);
        LOGGER.debug(" Decrypt properties done.");
        return decryptedProperties;
    }

    /**
     * Simple main method to be used at command line to pass property to be encoded and display the result.
     * Usage:
     *   <code>
     *   java -cp ./libs/ldapConnector.jar com.talvalor.ldc.console.SecureProperties -p secretPassword
     *   >enter text to encrypt: </code>
     *
     * @param args - -p to set password, -h for help.
     */
    public static void main(String[] args) {

        int exitStatus = 0;
        SecureProperties secureProperties = null;

        // Help is checked on the raw arguments before parsing because -p is required, so parsing
        // "-h" alone would fail.
        if (StringUtils.containsString(args, "-h", true) || StringUtils.containsString(args, "--help", true)) {
            printHelp();
            System.exit(exitStatus);
        }

        // print copyright message
        String copyrightMessage = String.format(COPYRIGHT_MSG_PATTERN,
                GregorianCalendar.getInstance().get(GregorianCalendar.YEAR));
        System.out.println(copyrightMessage);

        // Create command cmdLine object to parse command cmdLine
        CommandLine cmdLine = null;
        try {
            cmdLine = parseCommandLine(args);
        } catch (ParseException e) {
            System.out.println("Invalid command cmdLine.options");
            printHelp();
            System.exit(1);
        }

        // Read the password and encrypt console input
        try {
            if (cmdLine.hasOption('p')) {
                String password = cmdLine.getOptionValue('p');
                secureProperties = new SecureProperties(password);
                String text;
                Scanner scanner = new Scanner(System.in);
                System.out.println("Enter the text to encrypt or q to exit. ");
                boolean exit = false;

                // Each line is encrypted until one that trims and lowercases to "q", so " Q " also
                // exits and the text "q" itself cannot be encrypted.
                while (!exit) {
                    System.out.print(">");
                    // At end of input nextLine throws NoSuchElementException, which the generic
                    // catch below turns into exit status 1.
                    text =  scanner.nextLine();
                    if ("q".equals(text.trim().toLowerCase())) {
                        exit = true;
                    } else {
                        // read text from console and encrypt it
                        System.out.println("encrypted: " + secureProperties.encrypt(text));
                    }
                }
                scanner.close();
            } else {
                throw new ConfigurationException("password is not set");
            }

        } catch (ConfigurationException e) {
            printHelp();
            e.printStackTrace();
            System.out.println("Configuration error: " + e.getMessage());
            exitStatus = 1;
        } catch (Exception e) {
            // Any other exception, including end of console input, also ends with status 1.
            System.err.println("Unexpected runtime exception, exiting: " + e.getMessage());
            exitStatus = 1;
        }
        System.exit(exitStatus);
    }

    /**
     * The generated usage is printed before rethrowing, so on a parse error main shows both this
     * and its own hand-written help.
     */
    private static CommandLine parseCommandLine(String[] args) throws ParseException {
        // Create the command cmdLine parser
        Options options = defineOptions();
        CommandLineParser   parser = new DefaultParser();
        CommandLine cmdLine = null;
        // Parse the command cmdLine arguments
        try {
            cmdLine = parser.parse(options, args);
            return cmdLine;
        } catch (ParseException e) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "ldapconnector", options );
            throw e;
        }
    }

    private static Options defineOptions() {
        // Create the Options
        Options options = new Options();
        options.addOption( "h", "help", false, "show help." );
        // -p is marked required, so parsing fails without it and main takes its ParseException
        // path.
        options.addOption(Option.builder("p").longOpt("password")
                .hasArg()
                .desc("password to be used on properties encryption.")
                .required()
                .build()
        );
        return options;
    }

    private static void printHelp() {
        System.out.println("java <jvmOpts> -cp ./libs/ldapConnector.jar com.talvalor.ldc.console.SecureProperties <args>");
        System.out.println("    where <jvmOpts> are Java Virtual Machine options (see the bottom of this message)");
        System.out.println("    where <javaProps> are Java Runtime Environment properties (see the bottom of this message)");
        System.out.println("    where <args> may be:");
        System.out.println("");
        System.out.println("    -h - (opt) print this help message and exit");
        System.out.println("    -v - (opt) print version and exit");
        System.out.println("");
        System.out.println("    -p,--p <password> - (req) the password to be used to encrypt the properties");
        System.out.println("                           Example: -p secretPassword");
        System.out.println("");
        System.out.println("Connector Secure Properties Execution Example");
        System.out.println("---------------------------------------------------------------------------------------");
        System.out.println("");
        System.out.println("    java -cp ./libs/ldapConnector.jar com.talvalor.ldc.console.SecureProperties -p secret");
        System.out.println("");
    }

}
