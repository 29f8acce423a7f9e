/*
 * Builds a fresh set of options on each call and parses the arguments with the commons-cli
 * DefaultParser. When parsing fails it prints the usage under the name "ldapconnector" and
 * rethrows, so the caller still gets the ParseException.
 */
package com.talvalor.ldc.console;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Parses the connector's command line: -h, -v, -d <file>, -f <file> and -p <password>.
 */
public class CommandLineUtils {

    public static CommandLine parseCommandLine(String[] args) throws ParseException {
        Options options = defineOptions();
        CommandLineParser parser = new DefaultParser();
        try {
            return parser.parse(options, args);
        } catch (ParseException e) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ldapconnector", options);
            throw e;
        }
    }

    private static Options defineOptions() {
        Options options = new Options();
        options.addOption("h", "help", false, "show help.");
        options.addOption("v", "version", false, "show the connector version.");
        // optionalArg together with hasArg lets -d appear with or without a file name; given
        // alone, its value reads as null.
        options.addOption(Option.builder("d").longOpt("default")
                 .optionalArg(true)
                 .hasArg()
                 .desc("default configuration file")
                 .build()
        );
        // -f and -p require a value, so "-f" with nothing after it fails parsing and prints the
        // usage.
        options.addOption(Option.builder("f").longOpt("file")
                 .hasArg()
                 .desc("configuration file")
                 .build()
        );
        options.addOption(Option.builder("p").longOpt("password")
                 .hasArg()
                 .desc("password that decrypts the ENC(...) values of the configuration file")
                 .build()
        );
        return options;
    }
}
