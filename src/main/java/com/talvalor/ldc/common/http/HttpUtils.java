/*
 * Builds Apache HttpClient requests and clients for API calls, and parses query strings. The four
 * request factories pass the URL and parameters to createURI, log the URL if it is rejected, and
 * rethrow the same ApiClientException. Both client builders use the default cookie spec, leave
 * redirects unfollowed, and install a DNS resolver that logs each lookup. The proxy variant also
 * routes traffic through the host and port in ProxyConfiguration. For BASIC or NTLM it registers
 * credentials from getCredentials, scoped to that proxy. parseQueryString goes the other way,
 * turning a query string into a map.
 */
package com.talvalor.ldc.common.http;

import com.talvalor.ldc.api.ApiClientException;
import com.talvalor.ldc.common.http.proxy.ProxyAuthType;
import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.common.http.proxy.ProxyCredentials;
import com.talvalor.ldc.common.http.proxy.ProxyCredentialsKeys;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of static methods for working with org.apache.http.*
 *
 */
public final class HttpUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Create a new HttpGet request for the specified URL and optional URL query string parameters
     *
     * @param url
     * @param queryParams
     * @return HttpGet
     * @throws ApiClientException
     */
    public static HttpGet createHttpGet(String url, Map<String, String> queryParams) throws ApiClientException {
        // Stays null only if createURI throws, and that path rethrows, so a returned request is
        // never null.
        HttpGet httpGet = null;
        try {
            URI uri = createURI(url, queryParams);
            httpGet = new HttpGet(uri);
        } catch (ApiClientException e) {
            // Only the raw URL is added to the log; the exception is rethrown as is, so the
            // URISyntaxException wrapped by createURI stays attached as its cause.
            LOGGER.error("Error creating HttpGet request: Invalid OneLogin API URL: " + url);
            throw e;
        }

        return httpGet;
    }

    /**
     * Create a new HttpPost request for the specified URL and optional URL query string parameters
     *
     * @param url
     * @param queryParams
     * @return HttpPost
     * @throws ApiClientException
     */
    public static HttpPost createHttpPost(String url, Map<String, String> queryParams) throws ApiClientException {
        // Same flow as createHttpGet; only the request type and the log text differ.
        HttpPost httpPost = null;
        try {
            URI uri = createURI(url, queryParams);
            httpPost = new HttpPost(uri);
        } catch (ApiClientException e) {
            LOGGER.error("Error creating HttpPost request: Invalid OneLogin API URL: " + url);
            throw e;
        }

        return httpPost;
    }

    /**
     * Create a new HttpPut request for the specified URL and optional URL query string parameters
     *
     * @param url
     * @param queryParams
     * @return HttpPut
     * @throws ApiClientException
     */
    public static HttpPut createHttpPut(String url, Map<String, String> queryParams) throws ApiClientException {
        // Same flow as createHttpGet; only the request type and the log text differ.
        HttpPut httpPut = null;
        try {
            URI uri = createURI(url, queryParams);
            httpPut = new HttpPut(uri);
        } catch (ApiClientException e) {
            LOGGER.error("Error creating HttpPut request: Invalid OneLogin API URL: " + url);
            throw e;
        }

        return httpPut;
    }

    /**
     * Create a new HttpDelete request for the specified URL and optional URL query string parameters
     *
     * @param url
     * @param queryParams
     * @return HttpDelete
     * @throws ApiClientException
     */
    public static HttpDelete createHttpDelete(String url, Map<String, String> queryParams) throws ApiClientException {
        // Same flow as createHttpGet; only the request type and the log text differ.
        HttpDelete httpDelete = null;
        try {
            URI uri = createURI(url, queryParams);

            httpDelete = new HttpDelete(uri);
        } catch (ApiClientException e) {
            LOGGER.error("Error creating HttpDelete request: Invalid OneLogin API URL: " + url);
            throw e;
        }

        return httpDelete;
    }

    /**
     * Each call builds a new direct client with no proxy, so the caller holds the
     * CloseableHttpClient and is the one to close it.
     */
    public static CloseableHttpClient getSimpleHttpClient() {

        final RequestConfig.Builder b = RequestConfig.custom();
        b.setCookieSpec(CookieSpecs.DEFAULT);

        final RequestConfig globalConfig = b.build();

        final HttpClientBuilder httpBuilder = HttpClientBuilder.create();
        // A 3xx response comes back to the caller as it is, not followed to its Location.
        httpBuilder.disableRedirectHandling();
        httpBuilder.setDefaultRequestConfig(globalConfig);

        // Logs every host name lookup before delegating to the system resolver
        DnsResolver dnsResolver = new SystemDefaultDnsResolver() {
            @Override
            public InetAddress[] resolve(final String host) throws UnknownHostException {
                // A null host becomes an UnknownHostException, the checked type resolve declares,
                // before it reaches the log line or the superclass.
                if (host == null) {
                    throw new UnknownHostException("Invalid null host name");
                }
                LOGGER.info("non-Proxy HttpClient: DnsResolver.resolve(" + host + ")");
                return super.resolve(host);
            }
        };
        httpBuilder.setDnsResolver(dnsResolver);

        return httpBuilder.build();
    }

    /**
     * Returns CloseableHttpClient for a Proxy Server. This can be AuthType.NONE, BASIC or NTLM
     *
     * @return CloseableHttpClient
     */
    public static CloseableHttpClient getSimpleProxyHttpClient(ProxyConfiguration proxyConfiguration) {

        // Same request configuration as getSimpleHttpClient, so direct and proxied clients treat
        // cookies and redirects alike.
        final RequestConfig.Builder b = RequestConfig.custom();
        b.setCookieSpec(CookieSpecs.DEFAULT);

        final RequestConfig globalConfig = b.build();

        // Logs every host name lookup before delegating to the system resolver
        DnsResolver dnsResolver = new SystemDefaultDnsResolver() {
            @Override
            public InetAddress[] resolve(final String host) throws UnknownHostException {
                if (host == null) {
                    throw new UnknownHostException("Invalid null host name");
                }
                LOGGER.info("Proxy-enabled HttpClient: DnsResolver.resolve(" + host + ")");
                return super.resolve(host);
            }
        };

        final HttpClientBuilder httpBuilder = HttpClientBuilder.create();
        httpBuilder.setDnsResolver(dnsResolver);

        httpBuilder.disableRedirectHandling();
        httpBuilder.setDefaultRequestConfig(globalConfig);

        // Built from the configured host and port alone, so the proxy is reached over the default
        // http scheme.
        final HttpHost proxy = new HttpHost(proxyConfiguration.getProxyHost(), proxyConfiguration.getProxyPort());
        httpBuilder.setProxy(proxy);

        // True for every type except NONE; the inner test then registers credentials only for
        // BASIC or NTLM, so any other type gets a proxy with no credentials.
        if (proxyConfiguration.isProxyAuthenticationRequired()) {
            ProxyCredentials proxyCred = proxyConfiguration.getProxyCredentials();
            if (ProxyAuthType.BASIC.equals(proxyCred.getType()) ||
                ProxyAuthType.NTLM.equals(proxyCred.getType())) {
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // The scope is limited to the proxy host and port, so these credentials answer
                // only the proxy's challenges.
                credsProvider.setCredentials(
                        new AuthScope(proxy.getHostName(), proxy.getPort()),
                        getCredentials(proxyCred));
                // With the strategy set, a 407 challenge from the proxy is answered from this
                // provider.
                httpBuilder.setDefaultCredentialsProvider(credsProvider)
                               .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
        }
        return httpBuilder.build();
    }

    /**
     * Copies values out of ProxyCredentials by their ProxyCredentialsKeys keys into HttpClient
     * credentials. BASIC yields username and password. NTLM also passes workstation and domain.
     * Any other type logs a warning and returns null.
     */
    public static Credentials getCredentials(ProxyCredentials proxyCredentials) {
        Credentials cred = null;

        if (ProxyAuthType.BASIC == proxyCredentials.getType()) {
            cred = new UsernamePasswordCredentials(
                    proxyCredentials.getCredential(ProxyCredentialsKeys.USERNAME.key()),
                    proxyCredentials.getCredential(ProxyCredentialsKeys.PASSWORD.key()));
        } else if (ProxyAuthType.NTLM == proxyCredentials.getType()) {
            // NTCredentials takes workstation before domain, the reverse of the argument order in
            // StdProxyCredentials.createNTLMProxyCredentials.
            cred = new NTCredentials(
                    proxyCredentials.getCredential(ProxyCredentialsKeys.USERNAME.key()),
                    proxyCredentials.getCredential(ProxyCredentialsKeys.PASSWORD.key()),
                    proxyCredentials.getCredential(ProxyCredentialsKeys.WORKSTATION.key()),
                    proxyCredentials.getCredential(ProxyCredentialsKeys.DOMAIN.key()));
        } else {
            LOGGER.warn("HttpUtils getCredentials: Unrecognized ProxyAuthType:" + proxyCredentials.getType());
        }

        return cred;
    }

    /**
     * Create a URI for the specified URL with the optional URL query string parameters
     *
     * @param url
     * @param queryParams
     * @return URI
     * @throws ApiClientException
     */
    private static URI createURI(String url, Map<String, String> queryParams) throws ApiClientException {

        URI uri = null;
        try {
            URI baseURI = new URI(url);

            // With no parameters the parsed URL is returned unchanged, including any query it
            // already has.
            if (queryParams == null || queryParams.size() <= 0) {
                uri = baseURI;
            } else {
                // The builder starts from every part of baseURI, including query parameters
                // already in the URL. The added parameters come after those.
                URIBuilder uriBuilder = new URIBuilder(baseURI);
                uriBuilder.setScheme(baseURI.getScheme());
                uriBuilder.setHost(baseURI.getHost());
                // getPort gives -1 when the URL names no port; skipping it then leaves the
                // scheme's default port in place.
                if (baseURI.getPort() > 0) {
                    uriBuilder.setPort(baseURI.getPort());
                }
                uriBuilder.setPath(baseURI.getPath());
                // Parameters are added in the map's iteration order, which for a HashMap is
                // unspecified.
                for (String param : queryParams.keySet()) {
                    uriBuilder.addParameter(param, queryParams.get(param));
                }

                uri = uriBuilder.build();
            }
        } catch (URISyntaxException e) {
            // Wrapping the error lets callers handle a single checked type, while the cause keeps
            // the parser's detail.
            throw new ApiClientException("Error creating URI: Invalid OneLogin API URI: " + url, e);
        }

        return uri;
    }

    /**
     * Splits a query string into its parameters, URL-decoding the values
     *
     * @param queryString
     * @return Map<String,String>
     */
    public static Map<String, String> parseQueryString(String queryString) {
        // Always returns a new map. A null input gives an empty map rather than null.
        Map<String, String> map = new HashMap<String, String>();
        if (queryString == null) {
            return map;
        }

        String key = null;
        String value = null;

        // StringTokenizer skips empty tokens, so "a=1&&b" gives two entries, not three.
        StringTokenizer st = new StringTokenizer(queryString, "&");
        String pair = null;
        while (st.hasMoreTokens()) {
            key = null;
            value = null;

            pair = st.nextToken();
            // Splits at the first '=' only, so "a=b=c" maps a to "b=c". For "a=1&b=x%20y&c" the
            // result is a→"1", b→"x y", c→"". Only the value is URL-decoded; the key is kept as
            // written.
            int index = pair.indexOf('=');
            if (index >= 0) {
                key = pair.substring(0, index);
                try {
                    value = URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If decoding throws, the value stays null and the key is still put in the
                    // map.
                    LOGGER.error("Error decoding query string=" + queryString, e);
                }
            } else {
                key = pair;
                value = "";
            }

            // A repeated key keeps the value of its last occurrence.
            map.put(key, value);
        }

        return map;
    }
}
