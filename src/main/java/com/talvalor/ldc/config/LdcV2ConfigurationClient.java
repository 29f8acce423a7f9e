/*
 * Fetches the connector's configuration from the online service and sends its directory
 * capabilities back. getConfiguration issues a GET and sendCapabilities a PUT to the same JSON
 * endpoint, with the connector version and API token passed as query parameters. Each call builds
 * its own HTTP client, using a proxy only when the config's flag is set, and closes the client
 * before returning. A 200 reply is parsed into a Configuration; any other status yields a response
 * whose status is flagged as an error and whose configuration is null. The main method runs both
 * calls in order as a command-line check.
 */
package com.talvalor.ldc.config;

import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.api.SendCapabilitiesResponse;
import com.talvalor.ldc.common.http.HttpUtils;
import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection point with the online service to get the configuration data and to send connector's available capabilities (fixed data).
 * 
 * Version 2 of Handshake with the online service.
 * 
 *
 */
public class LdcV2ConfigurationClient implements ConfigurationClient {

    // ======  CONSTANTS ======    
    // ----------------------------------------------------------------------------
    private static final String CONFIGURATION_ENDPOINT = "api/ldap/v2/configuration";
    private static final Logger LOGGER = LoggerFactory.getLogger(LdcV2ConfigurationClient.class);  
    
    // ======  ATTRIBUTES ======
    // ----------------------------------------------------------------------------
    private final LdcV2ConfigurationClientConfig config;
       
    /**
     * Constructor:
     * @param config  the configuration data of the configuration client.
     * @throws ConfigurationException  if config is null.
     */
    public LdcV2ConfigurationClient(LdcV2ConfigurationClientConfig config) throws ConfigurationException{
        // Every request method reads base URL, token and version from config, so a null is
        // rejected here rather than failing later inside a request.
        if (config == null){
            throw new ConfigurationException("invalid null LdcV2ConfigurationClientConfig reference");
        }
        this.config = config;
    }
  
    /* (non-Javadoc)
     * @see com.talvalor.ldc.config.ConfigurationClient#getConfiguration()
     */
    @Override
    public GetConfigurationResponse getConfiguration() throws ConfigurationClientException{
        // Both status branches below assign this, so on a normal return it is never null; failures
        // leave the method by exception instead.
        GetConfigurationResponse configurationResponse = null;
        // Holds exactly the two query parameters, version and token, hence the initial capacity of
        // 2.
        Map<String,String> queryParams = new HashMap<> (2);
        queryParams.put("version",config.getLdcVersion());
        queryParams.put("token", config.getApiToken());
        
        // Plain concatenation with no separator added: a base ending in "/" gives base +
        // "api/ldap/v2/configuration.json", so the base URL must supply its own trailing slash.
        String url = config.getApiBaseURL()+CONFIGURATION_ENDPOINT+".json";
        // The logged URL is built before the query parameters are attached, so the token does not
        // appear in this line.
        LOGGER.debug("LdcV2ConfigurationClient.getConfiguration from url:"+url);
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            // The query parameters are handed to HttpUtils along with the URL to build the GET
            // request.
            HttpGet httpGet = HttpUtils.createHttpGet (url,queryParams);
            InputStream inStream=null;
            // Use httClient depending if proxy or not            
            // The proxy configuration is only read when the flag is set, so it may be null while
            // the proxy is disabled.
            if (config.isProxyEnabled()){
                LOGGER.debug("LdcV2ConfigurationClient.getConfiguration: Getting simple proxy HttpClient");  
                ProxyConfiguration proxyConfig = config.getProxyConfiguration();
                httpClient = HttpUtils.getSimpleProxyHttpClient (proxyConfig);
            }
            else{
                LOGGER.debug("LdcV2ConfigurationClient.getConfiguration: Getting simple non-proxy HttpClient");  
                httpClient = HttpUtils.getSimpleHttpClient();
            }           
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();            
            LOGGER.debug("LdcV2ConfigurationClient.getConfiguration: response status: "+statusLine); 
            HttpEntity entity = response.getEntity(); 
            // A reply without a body leaves inStream null.
            if (entity != null) {
               inStream = entity.getContent();
            }            
            // Only status 200 counts as success; every other code, including other 2xx codes,
            // takes the error branch.
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK){
                // OK, Response with Configuration Data
                // parse response entity (json string) directly.
                Reader r = new InputStreamReader(inStream, Consts.UTF_8);
                // The connector version is passed to the parser together with the UTF-8 reader
                // over the body.
                Configuration configuration = ConfigurationJsonUtils.parse (r,config.getLdcVersion());
                // Validate config
                ConfigurationValidator.validate(configuration);                
                // The first argument false marks the status as not an error; main reads this back
                // through isError().
                Status status = new Status(false,Status.getStatusCode(statusLine.getStatusCode()),statusLine.getReasonPhrase(),statusLine.toString());
                configurationResponse = new GetConfigurationResponse (status,configuration);
            }
            else{
                // parse status string from server.
                Status status = new Status(true,Status.getStatusCode(statusLine.getStatusCode()),statusLine.getReasonPhrase(),statusLine.toString());
                // Callers must check the status before using the configuration, as main does,
                // because it is null here.
                configurationResponse = new GetConfigurationResponse (status,null);                
            }            
        }
        catch (ApiClientException e){
             throw new ConfigurationClientException ("LdcV2ConfigurationClient.getConfiguration(): request failed with ApiClientException",e);
        } catch (UnsupportedOperationException e) {            
            // HttpEntity.getContent can throw this unchecked exception, so it is wrapped like the
            // checked failures.
            throw new ConfigurationClientException ("LdcV2ConfigurationClient.getConfiguration(): request failed with UnsupportedOperationException",e);
        } catch (IOException e) {           
            throw new ConfigurationClientException ("LdcV2ConfigurationClient.getConfiguration(): request failed with IOException",e);
        } finally {
            // The response is closed before its client, and both close quietly, so a close failure
            // neither hides the returned response nor replaces an exception already thrown.
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
        return configurationResponse;
    }
    
    /* (non-Javadoc)
     * @see com.talvalor.ldc.config.ConfigurationClient#sendCapabilities(java.util.Map)
     */   
    @Override
    public SendCapabilitiesResponse sendCapabilities(Map<DirectoryCapabilities,Boolean> directoryCapabilities)  throws ConfigurationClientException {
        // Rejected before any serialization or network work is started.
        if (directoryCapabilities == null){
            throw new ConfigurationClientException("SendCapabilities Error: invalid null directoryCapabilities Map");
        }
        StringEntity jsonEntity;       
        try {            
            StringWriter writer  = new StringWriter();            
            // The map is serialized into a string first, so a JSON write failure is reported
            // before any connection is opened.
            DirectoryCapabilitiesJsonUtils.write(directoryCapabilities, writer);
            jsonEntity = new StringEntity(writer.toString());            
        } catch (IOException e) {            
            throw new ConfigurationClientException ("sendCapabilities Error: error when parse directoryCapabilities map to json",e);
        }
        SendCapabilitiesResponse capabilitiesResponse = null;
        Map<String,String> queryParams = new HashMap<> (2);
        queryParams.put("version",config.getLdcVersion());
        queryParams.put("token", config.getApiToken());
        // Same URL as getConfiguration; only the HTTP method, PUT here, distinguishes sending
        // capabilities from fetching configuration.
        String url = config.getApiBaseURL()+CONFIGURATION_ENDPOINT+".json";
        LOGGER.debug("LdcV2ConfigurationClient.sendCapabilities from url:"+url);
        // One JSON UTF-8 Content-Type header is built once and applied to both the entity and the
        // request.
        Header header = new BasicHeader("Content-Type",ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);
        InputStream inStream = null;
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            HttpPut httpPut = HttpUtils.createHttpPut (url,queryParams);
            httpPut.setHeader(header);           
            httpPut.setEntity (jsonEntity);
            // Use httClient depending if proxy or not            
            if (config.isProxyEnabled()){
                LOGGER.debug("LdcV2ConfigurationClient.getConfiguration: Getting simple proxy-enabled HttpClient");  
                ProxyConfiguration proxyConfig = config.getProxyConfiguration();
                httpClient = HttpUtils.getSimpleProxyHttpClient (proxyConfig);
            }
            else{
                LOGGER.debug("LdcV2ConfigurationClient.getConfiguration: Getting simple non-proxy-enabled HttpClient");  
                httpClient = HttpUtils.getSimpleHttpClient();
            }           
            response = httpClient.execute(httpPut);
            StatusLine statusLine = response.getStatusLine();            
            LOGGER.debug("LdcV2ConfigurationClient.sendCapabilities(): response status: "+statusLine); 
            HttpEntity entity = response.getEntity(); 
            if (entity != null) {
               inStream = entity.getContent();
            }            
            // Same rule as getConfiguration: only 200 is success, and the reply body is parsed as
            // a Configuration.
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK){
                // OK, Response with Configuration Data
                // parse response entity (json string) directly
                Reader r = new InputStreamReader(inStream, Consts.UTF_8);
                // Unlike getConfiguration, the parsed configuration is returned without passing
                // through ConfigurationValidator.
                Configuration configuration = ConfigurationJsonUtils.parse (r,config.getLdcVersion());
                Status status = new Status(false,Status.getStatusCode(statusLine.getStatusCode()),statusLine.getReasonPhrase(),statusLine.toString());
                capabilitiesResponse =  new SendCapabilitiesResponse (status,configuration);
            }
            else{
                // parse status string from server.
                Status status = new Status(true,Status.getStatusCode(statusLine.getStatusCode()),statusLine.getReasonPhrase(),statusLine.toString());
                capabilitiesResponse =  new SendCapabilitiesResponse (status,null);                
            } 
        } catch (IOException e) {                       
            throw new ConfigurationClientException ("LdcV2ConfigurationClient.sendCapabilities(): request failed with IOException",e);
        } catch (ApiClientException e){
            throw new ConfigurationClientException ("LdcV2ConfigurationClient.sendCapabilities(): request failed with ApiClientException",e);
       
        } finally{
            // The body stream is closed first and a failure is only logged as a warning, so the
            // response and client below are still closed.
            if (inStream != null){
                try{
                    inStream.close();
                }
                catch(IOException e){
                    LOGGER.warn("Error when closing response Entity InputSream",e);
                }
            }
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
        return capabilitiesResponse;
    }
    
    /**
     * Test function.
     * @param args
     */
    public static void main(String args[]){
        // Help flags are checked before the argument count, so "-h" alone prints help instead of
        // the invalid-arguments message.
        if (StringUtils.containsString(args, "-h",true) || StringUtils.containsString(args, "--help",true)){
            printHelp();
            System.exit(0);
        }
        // With fewer than two arguments the usage text is printed and the process exits with
        // status 0; extra arguments beyond two are ignored.
        if (args.length < 2){
            System.out.println ("Invalid arguments: we have "+args.length+" and 2 are required");
            printHelp();
            System.exit(0);
        }
        String token  = args[0];
        String baseUrl  = args[1];
        // The test run always connects directly, so a null proxy configuration is passed along
        // with the false flag.
        boolean proxyEnabled = false;
        ProxyConfiguration proxyConfiguration = null;
        // Create configuration parameters to create Configuration Client
        try {
            // The config constructor rejects a null or blank URL, token or version with
            // ConfigurationException, which is reported by the first catch below.
            LdcV2ConfigurationClientConfig ldcConfig =  new LdcV2ConfigurationClientConfig(baseUrl, token,"3.0.0",proxyEnabled,proxyConfiguration);
            LdcV2ConfigurationClient configClient = new LdcV2ConfigurationClient (ldcConfig);
            // Test: Get Configuration Data from server
            GetConfigurationResponse response =  configClient.getConfiguration();
            if (response.getStatus().isError()){
                 // Error when get data from configuration endpoint.
                 System.out.println ("An error occurs, getConfiguration endpoint response: "+response.getStatus().getMessage()); 
               
            }
            else{
                Configuration configuration = response.getConfiguration();
                System.out.println (configuration);                
            }
            // -----------------------------------------
            // Test: Send capabilities to update config data in server
            Map<DirectoryCapabilities,Boolean> directoryCapabilities = new HashMap<DirectoryCapabilities,Boolean> (11);
            // Each DirectoryCapabilities constant is mapped to its own default value, so the map
            // sent covers every constant.
            for (DirectoryCapabilities dc: DirectoryCapabilities.values()){
                // Theres assuming non null values .
                directoryCapabilities.put(dc,dc.getDefaultValue());               
            }          
            // The capabilities are sent whether or not the configuration fetch above reported an
            // error.
            SendCapabilitiesResponse handshakeResponse = configClient.sendCapabilities(directoryCapabilities);
            if (handshakeResponse.getStatus().isError()){
                 // Error when sending capabilities to configuration endpoint.
                 System.out.println ("An error occurs, sendCapabilities endpoint response: "+handshakeResponse.getStatus().getMessage());                
            }
            else{   
                // Print updated Configuration obtained from server.
                Configuration configuration = handshakeResponse.getConfiguration();
                System.out.println (configuration);  
            }
        } catch (ConfigurationException e) {           
           // Only the message is printed; the process then ends normally.
           System.err.println(" An error with the configuration parameters occurs: "+e.getMessage()); 
        }
        catch (ConfigurationClientException e) {
            // Wraps request, parse and I/O failures from either call; the cause is not printed.
            System.err.println(" An error when get the configuration happens: "+e.getMessage());
        }       
    }
    /**
     * Print accepted command line arguments when run this klass.
     */
    private static void printHelp(){
        // The jar name and class name form the command line a user would type to run this test.
        System.out.print("\n java -cp ldapConnector.jar ");
        System.out.println (" com.talvalor.ldc.config.LdcV2ConfigurationClient <token> <apiEndpoint>");
        System.out.println ("    where <token>  the connector token (use Installation Token from connector configuration)");
        System.out.println ("    where <apiEndpoint> the OneLogin endpoint (use https://app.vendor.example/ for US and https://api-eu.vendor.example/ for EU");
    }   
}
