/*
 * Stops a running connector by posting a stop request to its admin endpoint on the loopback
 * interface. main parses the command line, builds the merged services configuration through
 * ConsoleUtils, and reads the API token and admin port from it. It then hands them to
 * sendStopSignal, which builds a small JSON body carrying the token and posts it. The exit status
 * is 0 only when the endpoint answers with a success code. Bad options, unreadable or invalid
 * configuration, a missing token or a failed request print help and a stack trace and exit with 1,
 * while -h prints help and exits with 0 during parsing.
 */
package com.talvalor.ldc.console;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.common.http.HttpUtils;
import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.Constants;
import com.talvalor.ldc.config.OnPremServicesConfiguration;
import com.talvalor.ldc.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

public class StopClient {

    public static void main(String[] arg) {

        int port = Constants.ADMIN_SERVER_PORT_DEFAULT;
        int exitStatus = 0;

        try {
            System.out.println("Stopping");
            OnPremServicesConfiguration servicesConfig = loadOnPremServicesConfiguration(arg);

            // Verbose output is on only when ldc.debug.verbose equals true, ignoring case; if it
            // is absent or set to any other value, such as yes, it stays off.
            boolean verbose = "true".equalsIgnoreCase(servicesConfig.getProperty("ldc.debug.verbose", "false"));

            // get server token, required
            String token = null;
            token = servicesConfig.getProperty("ldc.api.token");
            // A token of only whitespace counts as missing. The token itself is sent untrimmed, so
            // surrounding spaces in the file reach the server.
            if (token == null || StringUtils.isEmpty(token.trim())) {
                throw new ConfigurationException("required configuration property ldc.api.token is missing");
            }

            // get admin server port, default by code if not set in config
            String portValue = servicesConfig.getProperty("ldc.admin.server.port");
            // When StringUtils.isNotEmpty rejects the value, the code default is used. Otherwise
            // the value must parse as an int, so 8080 works and 80a aborts. The range is not
            // checked here; only sendStopSignal rejects zero or negative ports.
            if (StringUtils.isNotEmpty(portValue)) {
                try {
                    port = Integer.parseInt(portValue);
                } catch (NumberFormatException e) {
                    throw new ConfigurationException("Invalid admin server port value: ldap.admin.server.port=" + portValue, e);
                }
            } else {
                port = Constants.ADMIN_SERVER_PORT_DEFAULT;
            }

            // sendStopSignal returns 0 for a success response and 1 for any other response, and
            // this becomes the process exit status.
            exitStatus = sendStopSignal(token, port, verbose);

        } catch (ConfigurationException e) {
            // Every failure in main arrives here as a ConfigurationException. That includes parse
            // errors wrapped by loadOnPremServicesConfiguration and IO or client errors wrapped by
            // sendStopSignal.
            printHelp();
            e.printStackTrace();
            exitStatus = 1;
        }

        System.exit(exitStatus);

    }

    /**
     * ParseException is wrapped so main can handle all failures in one catch. The returned
     * configuration starts from the connector-services.conf resource, then lets -d values and then
     * -f values override it. Passing -p without -f fails, because decryptProperties rejects the
     * null properties.
     */
    private static OnPremServicesConfiguration loadOnPremServicesConfiguration(String[] arg) throws ConfigurationException {
        // Create command cmdLine object to parse command line
        CommandLine cmdLine = null;
        try {
            cmdLine = parseCommandLine(arg);
        } catch (ParseException e) {
            throw new ConfigurationException("Invalid command cmdLine.options", e);
        }

        // Initialize final OnPrem API configuration
        return ConsoleUtils.loadOnPremServicesConfiguration(cmdLine);
    }

    /**
     * With -h, help is printed and the JVM exits with 0 right after a successful parse, before any
     * configuration file is read. On a parse error, HelpFormatter prints the usage and the
     * exception is rethrown, so main prints printHelp text as well.
     */
    private static CommandLine parseCommandLine(String[] args) throws ParseException {
        // Create the command line parser
        Options options = defineOptions();
        CommandLineParser   parser = new DefaultParser();
        CommandLine cmdLine = null;
        // Parse the command line arguments
        try {
            cmdLine = parser.parse(options, args);
            if (cmdLine.hasOption("h")) {
                printHelp();
                System.exit(0);
            }
            return cmdLine;
        } catch (ParseException e) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "ldapconnector", options );
            throw e;
        }
    }

    /**
     * -d accepts an optional argument, so -d alone parses. Its value is then null, and
     * ConsoleUtils.loadExternalConfigFile rejects it with a ConfigurationException. -f always
     * needs a value.
     */
    private static Options defineOptions() {
        // Create the Options
        Options options = new Options();
        options.addOption( "h", "help", false, "show help." );
        options.addOption( "v", "version", false, "show the connector version." );
        options.addOption(Option.builder("d").longOpt("default")
                 .optionalArg(true)
                 .hasArg()
                 .desc("default configuration file")
                 .build()
        );
        options.addOption(Option.builder("f").longOpt("file")
                 .optionalArg(false)
                 .hasArg()
                 .desc("configuration file")
                 .build()
        );
        // -p decrypts the ENC(...) values of the -f file, as ConsoleUtils reads it for Main.
        options.addOption(Option.builder("p").longOpt("password").hasArg().desc("password of the ENC(...) values").build());
        // With '=' as the value separator, -Dkey=value is split into two values, key and value,
        // and the option may repeat.
        options.addOption( Option.builder("D")
                 .argName( "property=value" )
                 .hasArgs()
                 .valueSeparator( '=' )
                 .desc( "use value for given property" )
                 .build()
        );
        return options;
    }

    /**
     * Prints fixed usage text for this stop client, including option descriptions and example
     * invocations.
     */
    private static void printHelp() {
        System
        .out
        .println("java cp ./libs/onelogin-ldc.jar  com.talvalor.ldc.console.StopClient <args>");
        System.out.println("    where <jvmOpts> are Java Virtual Machine options (see the bottom of this message)");
        System.out.println("    where <javaProps> are Java Runtime Environment properties (see the bottom of this message)");
        System.out.println("    where <args> may be:");
        System.out.println("");
        System.out.println("    -h - (opt) print this help message and exit");
        System.out.println("    -v - (opt) print version and exit");
        System.out.println("");
        System.out.println("    -d,--d <filePath> - (opt) the path to an external services default configuration file");
        System.out.println("                           used for configuring: 1) properties that would otherwise need to be");
        System.out.println("                           configured on the command line, 2) lower-level service tuning settings");
        System.out.println("                           Example: -f ./conf/ldc-default.conf");
        System.out.println("");
        System.out.println("    -f,--f <filePath> - (req) the path to an external services specific configuration file");
        System.out.println("                           used for configuring properties that are in default configuration file");
        System.out.println("                           configured for a specific site, this values override the values in default configuration file");
        System.out.println("                           Example: -f ./conf/ldc.conf");
        System.out.println("");
        System.out.println("Java Runtime Environment Properties");
        System.out.println("---------------------------------------------------------------------------------------");
        System.out.println("");
        System.out.println("    -Dlogback.configurationFile=./conf/logback.xml");
        System.out.println("         Sets the path to the logging configuration file (normal INFO-level logging)");
        System.out.println("");
        System.out.println("    -Dlogback.configurationFile=./conf/logback-debug.xml");
        System.out.println("         Sets the path to the logging configuration file (DEBUG-level logging)");
        System.out.println("");
        System.out.println("Java Virtual Machine Options");
        System.out.println("---------------------------------------------------------------------------------------");
        System.out.println("");
        System.out.println("    -server - select the \"server\" VM because you are running on a server-class machine");
        System.out.println("");
        System.out.println("Connector Execution Examples");
        System.out.println("---------------------------------------------------------------------------------------");
        System.out.println("");
        System.out.println("    All Configuration Settings in config file: connector-services.conf");
        System.out.println("    java -cp ./libs/onelogin-ldc.jar  com.talvalor.ldc.console.StopClient -d ./conf/ldc-default.conf -f ./conf/ldc.conf");
        System.out.println("");
        System.out.println("    DEBUG-level logging enabled:");
        System.out.println("    java -Dlogback.configurationFile=./conf/logback-debug.xml -cp ./libs/onelogin-ldc.jar com.talvalor.ldc.console.StopClient -d ./conf/ldc-default.conf -f ./conf/ldc.conf com.talvalor.ldc.console.StopClient");
        System.out.println("");
    }

    /**
     * Checks its own preconditions even though main has already validated both inputs. An empty
     * token or a port of zero or less throws, and the error message shows the token only in masked
     * form.
     */
    private static int sendStopSignal(String token, int port, boolean verbose) throws ConfigurationException {
        // Starts as a failure, so only the success branch below changes it to 0.
        int exitStatus = 1;
        if(StringUtils.isEmpty(token)) {
            throw new ConfigurationException("sendStopSignal Error: invalid token:" + StringUtils.mask(token));
        }
        if(port <= 0) {
            throw new ConfigurationException("sendStopSignal Error: invalid port:" + port);
        }

        StringEntity jsonEntity;
        try {
            StringWriter writer = new StringWriter();
            JsonFactory f = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
            JsonGenerator g = f.createGenerator(writer);
            g.writeStartObject();
            g.writeStringField("type", "cmd:admin:stop-request");
            g.writeStringField("token", token);
            g.writeEndObject();
            g.flush();
            jsonEntity = new StringEntity(writer.toString());
        } catch (IOException e) {
            throw new ConfigurationException("sendStopSignal Error: error when build stop command json", e);
        }
        String url = "http://127.0.0.1"+":"+port+"/tasks/stop/";
        Header header = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);
        Map<String, String> queryParams = new HashMap<>(1);
        try {
            HttpPost httpPost = HttpUtils.createHttpPost(url, queryParams);
            httpPost.addHeader("Accept", ContentType.APPLICATION_JSON.toString());
            // Using setHeader rather than addHeader leaves a single Content-Type header on the
            // request, matching the one set on the entity.
            httpPost.setHeader(header);
            httpPost.setEntity(jsonEntity);
            // Execute and get the response
            if(verbose) {
                System.out.println("StopClient: request" + (httpPost.toString()));
                System.out.println("StopClient: jsonEntity" + (jsonEntity.toString()));
            }
            // try-with-resources closes the response and then the client, even when reading the
            // status fails.
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(httpPost)) {
                // log the response code
                StatusLine statusLine = response.getStatusLine();
                if(verbose) {
                    System.out.println("StopClient: response status: "+ statusLine);
                }
                // The numeric HTTP status is mapped through Status, and only codes it reports as
                // success give exit status 0. For example, 200 would stop successfully, while a
                // 401 for a wrong token returns 1.
                Status.Code code = Status.getStatusCode(statusLine.getStatusCode());
                if (code.isSuccess()) {
                    exitStatus = 0;
                    if(verbose) {
                        // The token is masked before printing so verbose output does not reveal
                        // it.
                        System.out.println("StopClient: LDC with token: "+ StringUtils.mask(token) +" was sucessfully stopped");
                    }
                } else {
                    if(verbose) {
                        System.out.println("StopClient: LDC with token: "+ StringUtils.mask(token) +" can't be stopped");
                        System.out.println("StopClient: Reason: " + statusLine.getReasonPhrase());
                    }
                }
            }
        } catch (IOException e) {
            // Connection refusal, for example when nothing listens on the port, surfaces as an
            // IOException and is rewrapped so main prints help and exits with 1.
            throw new ConfigurationException("StopClient.sendStopSignal(): request failed with IOException", e);
        } catch (ApiClientException e) {
            // An ApiClientException from HttpUtils.createHttpPost is rewrapped the same way,
            // giving the caller one exception type to handle.
            throw new ConfigurationException("StopClient.sendStopSignal():: request failed with GeneralSecurityException", e);
        }
        return exitStatus;
    }

}
