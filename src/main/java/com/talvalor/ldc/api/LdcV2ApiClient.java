/*
 * Implements a client for a versioned REST user-sync API on top of Apache HttpClient. Each call
 * validates its arguments, appends a fixed endpoint path to the configured base URL, adds the
 * api_key and directory_id parameters, runs the request on a client from one shared
 * HttpClientProvider, and turns the HTTP status line into a Status inside a per-call response
 * object. That provider follows start() and stop(), and every API call first checks the started
 * flag, so start() must succeed before any request. Request bodies are JSON written by the
 * *JsonUtils helpers and sent as UTF-8, and response bodies are parsed by the same helpers where
 * they are read. Transport and security failures become ApiClientException, while HTTP error
 * statuses usually come back inside the Status rather than being thrown.
 */
package com.talvalor.ldc.api;

import com.talvalor.ldc.common.http.HttpClientProvider;
import com.talvalor.ldc.common.http.HttpUtils;
import com.talvalor.ldc.common.http.Status;
import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.FieldsJsonUtils;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.model.SyncUser;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.UnsupportedCharsetException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state. Each method builds its own request, stream and response, so started
 * and verbose are the only mutable fields shared between calls.
 */
public class LdcV2ApiClient implements ApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(LdcV2ApiClient.class);

    /**
     * Lowest accepted from_id. getSyncUsers rejects any value below it, so 0 is the smallest
     * cursor a caller may pass.
     */
    private static final int MIN_FROM_ID = 0;
    /**
     * Inclusive page_size bounds for getSyncUsers. For example 1 and 1000 pass, while 0 and 1001
     * are rejected before any request is built.
     */
    private static final int MIN_PAGE_SIZE = 1;
    private static final int MAX_PAGE_SIZE = 1000;
    /**
     * Endpoint paths are joined to the base URL with no separator, so the configured base must end
     * with a slash. A base "<base>/" gives "<base>/api/ldap/v2/users", and methods add ".json" or
     * "/" plus an id where needed.
     */
    private static final String USERS_ENDPOINT_PATH = "api/ldap/v2/users";
    private static final String HEALTH_ENDPOINT_PATH = "api/ldap/v2/health";
    private static final String FIELDS_ENDPOINT_PATH = "api/ldap/v2/fields";
    private static final String OUS_ENDPOINT_PATH = "api/ldap/v2/ous";
    private static final String EVENTS_ENDPOINT_PATH = "api/ldap/v2/events";

    /**
     * Source of the base URL, api key, directory id, version and provider settings. It is read on
     * every call and never modified here.
     */
    private final LdcV2ApiClientConfig config;
    /**
     * Owns the pooled HTTP client. It is created in the constructor but used by API calls only
     * after start() has run it.
     */
    private final HttpClientProvider httpClientProvider;
    /**
     * Lifecycle flag. start() sets it, stop() clears it, and assertStarted() checks it at the top
     * of every API call.
     */
    private boolean started;
    /**
     * When true, start() logs the provider configuration and each API call logs connection-pool
     * statistics after its request finishes.
     */
    private boolean verbose = false;

    /**
     * Fails fast on a null config with ConfigurationException. Otherwise it builds the provider
     * from the nested provider config without starting it, so the client begins stopped.
     */
    public LdcV2ApiClient(final LdcV2ApiClientConfig config) throws ConfigurationException {
        if (config == null) {
            throw new ConfigurationException("null LdcV2ApiClientConfig object");
        }
        this.config = config;
        this.httpClientProvider = new HttpClientProvider(config.getHttpClientProviderConfig());
        started = false;
    }

    /**
     * Idempotent: a second call returns without touching the provider. The flag is set only after
     * provider.start() returns, so if that throws LifecycleException the client stays stopped and
     * start() can be tried again.
     */
    @Override
    public void start() throws LifecycleException {

        if (started) {
            return;
        }

        httpClientProvider.start();

        if (this.verbose) {
            httpClientProvider.logConfig();
        }

        this.started = true;
    }

    /**
     * Stopping a client that is not started only logs a warning, so repeated stop() calls are
     * harmless. After a stop, API calls fail in assertStarted() until start() is called again.
     */
    @Override
    public void stop() throws LifecycleException {

        if (!started) {
            LOGGER.warn("stop(): ignoring request: not started");
            return;
        }

        LOGGER.info("stopping LdcV2ApiClient");
        httpClientProvider.stop();
        // Cleared only after the provider has stopped. If provider.stop() throws, isStarted()
        // still reports true.
        this.started = false;
    }

    /**
     * Reports only the local lifecycle flag and does not ask the provider; isAlive() is the call
     * that reflects the HTTP client itself.
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Delegates to the provider and does not call assertStarted(), so it can be called in any
     * lifecycle state.
     */
    @Override
    public boolean isAlive() {
        return httpClientProvider.isAlive();
    }

    /**
     * Fetches one page of sync users starting at fromId. Both arguments are checked before any
     * network work. A 200 body is parsed into SyncUser objects, and any other status yields an
     * error Status with a null list. An unparseable 200 body yields an error Status coded
     * UNPROCESSABLE_ENTITY instead of an exception.
     */
    @Override
    public GetSyncUsersResponse getSyncUsers(final int fromId, final int pageSize) throws ApiClientException {

        assertStarted();
        if (fromId < MIN_FROM_ID) {
            throw new ApiClientException("Invalid from_id value="
                    + fromId + ": must be >= " + MIN_FROM_ID);
        }
        if ((pageSize < MIN_PAGE_SIZE) || (pageSize > MAX_PAGE_SIZE)) {
            throw new ApiClientException("Invalid page size="
                    + pageSize + ": must be >= " + MIN_PAGE_SIZE + " and <= " + MAX_PAGE_SIZE);
        }

        // Assigned on every path through the try block that does not throw, including the
        // JSON-failure catch, so the method never returns null.
        GetSyncUsersResponse usersResponse = null;

        // Capacity 4 matches the four entries below. The credentials travel with the paging values
        // in the same map handed to HttpUtils.createHttpGet.
        Map<String, String> queryParams = new HashMap<>(4);
        queryParams.put("page_size", Integer.toString(pageSize));
        queryParams.put("from_id", Integer.toString(fromId));
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());

        // For example, fromId 0 and pageSize 100 target the users .json resource with
        // page_size=100 and from_id=0 alongside api_key and directory_id.
        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH +".json";
        HttpGet httpGet = HttpUtils.createHttpGet(url, queryParams);

        InputStream inStream = null;

        try {
            // Obtaining the client sits inside the try, so a GeneralSecurityException raised while
            // getting the client or running the request is wrapped by the catch below.
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.getSyncUsers(): response status: " + statusLine);

            // The entity may be null. inStream then stays null and the finally block skips closing
            // it.
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }

            // Only exactly 200 counts as success, so any other code, including other 2xx codes,
            // takes the error branch.
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // The list is parsed straight from the raw byte stream. No Reader or charset is
                // chosen here, unlike getUserById.
                List<SyncUser> syncUsersList = SyncUserListJsonUtils.parse(inStream);
                // getStatusCode maps the numeric code to Status.Code. The whole status line text
                // is kept as the detail message.
                Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                                            statusLine.getReasonPhrase(), statusLine.toString());
                usersResponse = new GetSyncUsersResponse(status, syncUsersList);
            } else {

                Status status = new Status(true, this.getStatusCode(statusLine.getStatusCode()),
                                            statusLine.getReasonPhrase(), statusLine.toString());
                usersResponse  = new GetSyncUsersResponse(status, null);
            }

        } catch (JsonParsingException jEx) {
            // A parse failure on a 200 body is logged with the directory id and paging arguments
            // but not the api key. It then becomes an error result rather than an exception, so
            // callers still get a response object.
            LOGGER.error(String.format("Fail to parse digest response: directory_id=%s page_size=%d from_id=%d",
                                            config.getDirectoryId(), pageSize, fromId));
            Status status = new Status(true, Status.Code.UNPROCESSABLE_ENTITY,
                                        "failed to parse json",
                                        "Get 200 OK response but fail to parse json");

            usersResponse = new GetSyncUsersResponse(status, null);
        }
        catch (IOException e) {
            throw new ApiClientException("API_CLIENT.getSyncUsers(): request failed with IOException", e);
        } catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.getSyncUsers(): request failed with GeneralSecurityException", e1);
        } finally {
            // Closing the entity content stream lets HttpClient release the connection it read
            // from. A failure to close is only logged, so it never replaces the result or
            // exception already chosen.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        // Runs after the finally block, so it is skipped whenever the call threw
        // ApiClientException.
        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return usersResponse;
    }

    /**
     * Fetches one user by numeric id and rejects values below 1 before any request. The id becomes
     * a path segment ending in .json, so id 42 targets users/42.json. A 200 body is read as UTF-8
     * and parsed into a User, and any other status returns an error Status with a null user.
     */
    @Override
    public GetUserResponse getUserById(final int oneloginId) throws ApiClientException {
        assertStarted();

        if (oneloginId < 1) {
            throw new ApiClientException("Invalid oneloginId value="
                    + oneloginId + ": must be > 0 ");
        }

        GetUserResponse userResponse = null;

        // Only the two credential parameters are sent, because the user is selected by the path
        // rather than the query.
        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());

        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH + "/" + oneloginId + ".json";
        HttpGet httpGet = HttpUtils.createHttpGet(url, queryParams);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.getUserById(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }

            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {

                // The body is decoded explicitly as UTF-8 rather than with the platform default
                // charset. Closing inStream in the finally block also ends this Reader's source.
                Reader r = new InputStreamReader(inStream, Consts.UTF_8);
                User user = UserJsonUtils.parse(r);

                Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), statusLine.toString());

                userResponse  = new GetUserResponse(status, user);
            } else {
                Status status = new Status(true, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), statusLine.toString());
                userResponse  = new GetUserResponse(status, null);
            }

        } catch (IOException e) {
            throw new ApiClientException("API_CLIENT.getUserById(): request failed with IOException", e);
        } catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.getUserById(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return userResponse;
    }

    /**
     * Creates a user by POSTing its JSON form, written with the configured directory id, to the
     * users endpoint. The response body is parsed before the status is examined, so the new id on
     * success and the server message on a 422 come from the same parsed entry. On 201 with an id,
     * the returned User is built from the input through User.Builder with the id field set to that
     * value.
     */
    @Override
    public CreateUserResponse createUser(final User user) throws ApiClientException {
        assertStarted();

        if (user == null) {
            throw new ApiClientException("CreateUser Error: invalid null User");
        }

        StringEntity jsonEntity;
        try {
            StringWriter writer = new StringWriter();
            UserJsonUtils.write(user, config.getDirectoryId(), writer);
            // Serialization happens before any request is built, so an IOException here means
            // nothing was sent.
            jsonEntity = new StringEntity(writer.toString(), Consts.UTF_8.name());
            writer = null;
        } catch (IOException e) {
            throw new ApiClientException("CreateUser Error: error when parse user to json", e);
        }

        CreateUserResponse usersResponse = null;

        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());


        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH;
        // The same Content-Type header goes on both the entity and the request, so both declare
        // application/json with a UTF-8 charset.
        Header header = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);
        HttpPost httpPost = HttpUtils.createHttpPost(url, queryParams);
        httpPost.setHeader(header);
        httpPost.setEntity(jsonEntity);
        // Clearing the local reference does not drop the body, because the request still holds the
        // entity set on the previous line.
        jsonEntity = null;

        InputStream inStream = null;
        Reader r = null;

        UserIdEntryJsonUtils.UserIdEntry entry = null;
        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.createUser(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }

            // Parsed for every status that has a body, not only 201, because the 422 branch below
            // needs the server's message.
            if (inStream != null) {
                r = new InputStreamReader(inStream, Consts.UTF_8);
                entry = UserIdEntryJsonUtils.parse(r);
            }

            // Success needs both 201 and a non-null id in the body. For example, 201 with a body
            // lacking the id, or with no body, goes to the FAILED_DEPENDENCY branch.
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                Integer userId = entry != null ? entry.userId : null;
                if (userId != null) {
                    Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                            statusLine.getReasonPhrase(), statusLine.toString());
                    User.Builder userBuilder = new User.Builder(user);
                    // The id parsed as an Integer is stored as its decimal string, so 1234 becomes
                    // "1234".
                    userBuilder.setField(User.StaticField.ONELOGIN_ID, userId.toString());
                    usersResponse  = new CreateUserResponse(status, userBuilder.build());
                } else {
                    LOGGER.warn("HTTP Status 201 received: but the OneLogin id was not returned: User creation actually failed for User=" + user.get(User.StaticField.DN));
                    LOGGER.warn("Populate the configured authentication field: email, uid, entryUUID for User=" + user.get(User.StaticField.DN));
                    //FAILED_DEPENDENCY as failure is due to incorrect/missing the configured authentication field for a user
                    Status status = new Status(true, Status.Code.FAILED_DEPENDENCY, "error", "missing required authentication field: email, uid, entrUUID, etc: check configured auth field in connector configuration");
                    usersResponse = new CreateUserResponse(status, null);
                }
            } else {
                String message = statusLine.toString();
                // On 422, a user with no external id is treated as a caller error and thrown. A
                // user with one gets an error Status carrying the server message, or a default
                // text if no body was parsed. Any other non-201 status keeps the status line text
                // as the message.
                if (statusLine.getStatusCode() == Status.Code.UNPROCESSABLE_ENTITY.intValue()) {
                    String externalId = user.get(User.StaticField.EXTERNAL_ID);

                    if (StringUtils.isEmpty(externalId)) {
                        throw new ApiClientException("Create user Error: missing required field: " + User.StaticField.EXTERNAL_ID.getFieldName());
                    } else {
                        message = entry != null ? entry.message : "missing required authentication field(s)";
                        LOGGER.error("Error creating user with external Id: " + externalId + ". User with missing attributes cannot be created: " + message);
                    }
                }

                // For 422 the reason phrase still comes from the status line, but the detail
                // becomes the server's message.
                Status status = new Status(true, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), message);
                usersResponse  = new CreateUserResponse(status, null);
            }

        } catch (IOException e) {
            throw new ApiClientException("createUser() failed with IOException", e);
        }  catch (GeneralSecurityException e1) {
            throw new ApiClientException("createUser(): failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return usersResponse;
    }

    /**
     * Sends the same JSON shape as createUser to the same endpoint and method. Success is
     * recognised only on 201, and the result then carries the input user as given, with nothing
     * copied from the response. On 422 the server message or a default is logged and returned, and
     * unlike createUser a missing external id does not throw here.
     */
    @Override
    public UpdateUserResponse updateUser(final User user) throws ApiClientException {
        assertStarted();

        if (user == null) {
            throw new ApiClientException("Update User Error: invalid null user");
        }

        StringEntity jsonEntity;
        try {
            StringWriter writer = new StringWriter();
            UserJsonUtils.write(user, config.getDirectoryId(), writer);
            jsonEntity = new StringEntity(writer.toString(), Consts.UTF_8.name());

        } catch (IOException e) {
            throw new ApiClientException("Update User Error: error when parse user to json", e);
        }

        UpdateUserResponse usersResponse = null;

        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());


        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH; // use POST to update, not PUT
        // Header and entity setup match createUser, so both calls send identical requests for the
        // same user.
        Header header = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);
        HttpPost httpPost = HttpUtils.createHttpPost(url, queryParams);
        httpPost.setHeader(header);
        httpPost.setEntity(jsonEntity);

        InputStream inStream = null;
        Reader r = null;

        UserIdEntryJsonUtils.UserIdEntry entry = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.updateUser(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }

            // Parsed for every status so the 422 branch can report entry.message. On success the
            // parsed entry is not used.
            if (inStream != null) {
                r = new InputStreamReader(inStream, Consts.UTF_8);
                entry = UserIdEntryJsonUtils.parse(r);
            }

            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), statusLine.toString());
                usersResponse  = new UpdateUserResponse(status, user);
            } else {
                String message = statusLine.toString();
                if (statusLine.getStatusCode() == Status.Code.UNPROCESSABLE_ENTITY.intValue()) {
                    // externalId may be null or empty here; it only feeds the log text.
                    String externalId = user.get(User.StaticField.EXTERNAL_ID);

                    message = entry != null ? entry.message : "missing required authentication field(s)";
                    LOGGER.error("Error updating user with external Id: " + externalId + ". User with missing attributes cannot be updated: " + message);
                }

                Status status = new Status(true, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), message);
                usersResponse  = new UpdateUserResponse(status, null);
            }

        } catch (IOException e) {
            throw new ApiClientException("API_CLIENT.updateUser(): request failed with IOException", e);
        }  catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.updateUser(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return usersResponse;
    }

    /**
     * PUTs to the users endpoint a body written by UserIdEntryJsonUtils from the user and the
     * caller's message. The user must already carry a non-empty id field, which is checked before
     * serialization. Only 200 counts as success, and the response body is not parsed; its stream
     * is only closed in the finally block.
     */
    @Override
    public UpdateUserExternalIdResponse updateUserExternalId(final User user, final String message) throws ApiClientException {
        assertStarted();

        if (user == null) {
            throw new ApiClientException("Update User External Id Error: invalid null user");
        }

        // Rejects a null or empty id field before any JSON is written or any request is built.
        String oneloginId = user.get(User.StaticField.ONELOGIN_ID);
        if (StringUtils.isEmpty(oneloginId)) {
            throw new ApiClientException("Update User External Id Error: missing required field: " + User.StaticField.ONELOGIN_ID.getFieldName());
        }

        StringEntity jsonEntity;
        try {

            StringWriter writer = new StringWriter();
            UserIdEntryJsonUtils.write(user, message, writer);
            jsonEntity = new StringEntity(writer.toString(), Consts.UTF_8.name());

        } catch (IOException e) {
            throw new ApiClientException("Update User External Id Error: error when parse user to json", e);
        }

        UpdateUserExternalIdResponse usersExternalIdResponse = null;

        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());


        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH;
        Header header = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);

        // PUT rather than POST distinguishes this call from createUser and updateUser, which share
        // the same users endpoint URL.
        HttpPut httpPut = HttpUtils.createHttpPut(url, queryParams);
        httpPut.setHeader(header);
        httpPut.setEntity(jsonEntity);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpPut);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.updateUserExternalId(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }

            // Assigned on both branches below before use. The extra debug line records the bare
            // numeric code next to the earlier full status line.
            Status status = null;
            LOGGER.debug("API_CLIENT.updateUserExternalId(): response code: " + statusLine.getStatusCode());

            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {

                status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), statusLine.toString());
            } else {

                status = new Status(true, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), statusLine.toString());
            }

            usersExternalIdResponse  = new UpdateUserExternalIdResponse(status);

        } catch (IOException e) {
            throw new ApiClientException("API_CLIENT.updateUserExternalId(): request failed with IOException", e);
        }  catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.updateUserExternalId(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return usersExternalIdResponse;
    }

    /**
     * Asks the users .json resource for the ids flagged for update by adding users_to_update=true
     * to the credentials. No paging parameters are sent, so the whole list arrives in one
     * response. A 200 body is parsed into integer ids, and any other status gives an error Status
     * with a null list.
     */
    @Override
    public GetUpdatedUsersResponse getUpdatedUsers() throws ApiClientException {
        assertStarted();

        GetUpdatedUsersResponse usersResponse = null;

        Map<String, String> queryParams = new HashMap<>(4);
        queryParams.put("users_to_update", "true");
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());

        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH +".json";
        HttpGet httpGet = HttpUtils.createHttpGet(url, queryParams);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.getSyncUsers(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }

            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {

                // Unlike getUserById, this Reader is built without an explicit charset, so the JVM
                // default charset decodes the body.
                Reader r = new InputStreamReader(inStream);
                List<Integer> updatedUserList = UserIdListJsonUtils.parse(r);

                // The parsed list is dereferenced for its size, so this relies on the parser
                // returning a list, possibly empty, for any 200 body.
                LOGGER.debug("getUpdatedUsers ::: updatedUserList size " + updatedUserList.size());

                Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), statusLine.toString());

                usersResponse  = new GetUpdatedUsersResponse(status, updatedUserList);
            } else {

                Status status = new Status(true, this.getStatusCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), statusLine.toString());
                usersResponse  = new GetUpdatedUsersResponse(status, null);
            }

        } catch (IOException e) {
            throw new ApiClientException("getUpdatedUsers(): request failed with IOException", e);
        }  catch (GeneralSecurityException e1) {
            throw new ApiClientException("getUpdatedUsers(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return usersResponse;
    }

    /**
     * Deletes a user by the id string given, which must be non-null and non-empty. The id is
     * appended as a path segment without a .json suffix, so id 42 targets users/42. The response
     * body is never parsed.
     */
    @Override
    public DeleteUserResponse deleteUserById(final String id) throws ApiClientException {
        assertStarted();

        if (StringUtils.isEmpty(id)) {
            throw new ApiClientException("Delete User by ID Error: invalid OneLogin user id="
                                        + id + ": id cannot be null or empty");
        }

        DeleteUserResponse usersDeleteResponse = null;

        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());

        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH + "/"+ id ;
        HttpDelete httpDelete = HttpUtils.createHttpDelete(url, queryParams);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpDelete);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.deleteUserById(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }
            // Built the same way for every status code, so callers must inspect the mapped code in
            // the Status to tell a completed delete from a failed one.
            Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                    statusLine.getReasonPhrase(), statusLine.toString());
            usersDeleteResponse = new DeleteUserResponse (status);

        } catch (IOException e) {
            throw new ApiClientException("API_CLIENT.updateUser(): request failed with IOException", e);
        } catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.updateUser(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return usersDeleteResponse;
    }

    /**
     * Issues a DELETE on the user's delete_candidate sub-resource, so id 42 targets
     * users/42/delete_candidate. The DN travels as the user[distinguished_name] query parameter.
     * Only the id is validated, and userDn is passed through as given.
     */
    @Override
    public DeleteUserCandidateResponse deleteUserCandidate(final String id, final String userDn) throws ApiClientException {
        assertStarted();

        if (StringUtils.isEmpty(id)) {
            throw new ApiClientException("Delete User by ID Error: invalid OneLogin user id="
                    + id + ": id cannot be null or empty");
        }

        DeleteUserCandidateResponse deleteCandidateResponse = null;

        // Capacity 3 matches the DN plus the two credential entries.
        Map<String, String> queryParams = new HashMap<>(3);
        queryParams.put("user[distinguished_name]", userDn);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());


        String url = config.getApiBaseURL() + USERS_ENDPOINT_PATH + "/"+ id + "/delete_candidate";
        HttpDelete httpDelete = HttpUtils.createHttpDelete(url, queryParams);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpDelete);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("deleteUserCandidate(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }
            // As in deleteUserById, the Status comes from the status line whatever the code, and
            // the body is only closed.
            Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                    statusLine.getReasonPhrase(), statusLine.toString());
            deleteCandidateResponse = new DeleteUserCandidateResponse (status);

        } catch (IOException e) {
            throw new ApiClientException("deleteUserCandidate(): request failed with IOException", e);
        } catch (GeneralSecurityException e1) {
            throw new ApiClientException("deleteUserCandidate(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return deleteCandidateResponse;
    }

    /**
     * POSTs the ouList entries, serialized by OusJsonUtils, to the ous endpoint. An empty list is
     * sent as is, since only null is rejected. The response body is closed without being parsed,
     * and the result carries the mapped status line.
     */
    @Override
    public SendOUsResponse sendOUs(List<String> ouList) throws ApiClientException {
        assertStarted();

        if (ouList == null) {
            throw new ApiClientException("Send OUs Error: invalid null ouList");
        }

        StringEntity jsonEntity;
        try {
            StringWriter writer = new StringWriter();
            OusJsonUtils.write(ouList, writer);
            jsonEntity = new StringEntity(writer.toString(), Consts.UTF_8.name());

        } catch (IOException e) {
            throw new ApiClientException("Send OUs Error: error when parse ous list to json", e);
        }

        SendOUsResponse ousResponse = null;

        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());


        // The ous path gets no .json suffix, the same as the other write endpoints.
        String url = config.getApiBaseURL() + OUS_ENDPOINT_PATH;
        Header header = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);
        HttpPost httpPost = HttpUtils.createHttpPost(url, queryParams);
        httpPost.setHeader(header);
        httpPost.setEntity(jsonEntity);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.sendOUs(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }


            // Built identically for every status code, so success is judged from the mapped code,
            // not from which branch ran.
            Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                    statusLine.getReasonPhrase(), statusLine.toString());

            ousResponse = new SendOUsResponse(status);


        } catch (IOException e) {
            throw new ApiClientException("API_CLIENT.sendOUs(): request failed with IOException", e);
        } catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.sendOUs(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return ousResponse;
    }


    /**
     * POSTs the field names, serialized by FieldsJsonUtils, to the fields endpoint. Any Collection
     * is accepted and only null is rejected, so an empty collection is still sent. The result
     * holds just the mapped status line, and the body is not parsed.
     */
    @Override
    public SendFieldsResponse sendFields(Collection<String> fields) throws ApiClientException {
        assertStarted();

        if (fields == null) {
            throw new ApiClientException("SendFields Error: invalid null ouList");
        }

        StringEntity jsonEntity;
        try {
            StringWriter writer = new StringWriter();
            FieldsJsonUtils.write(fields, writer);
            jsonEntity = new StringEntity(writer.toString(), Consts.UTF_8.name());

        } catch (IOException e) {
            throw new ApiClientException("SendFields Error: error when parse ous list to json", e);
        }

        SendFieldsResponse fieldsResponse = null;

        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());


        String url = config.getApiBaseURL() + FIELDS_ENDPOINT_PATH;
        Header header = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);
        HttpPost httpPost = HttpUtils.createHttpPost(url, queryParams);
        httpPost.setHeader(header);
        httpPost.setEntity(jsonEntity);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug("API_CLIENT.sendFields(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }


            // As in sendOUs, this Status is built the same way for every code, so callers read the
            // mapped code to judge the outcome.
            Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                    statusLine.getReasonPhrase(), statusLine.toString());

            fieldsResponse = new SendFieldsResponse(status);


        } catch (IOException e) {
            throw new ApiClientException("API_CLIENT.sendFields(): request failed with IOException", e);
        } catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.sendFields(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return fieldsResponse;
    }

    /**
     * Sends a caller-built report string verbatim as the request body under a UTF-8 JSON
     * Content-Type; nothing here checks that it is valid JSON. It is PUT to the health endpoint
     * with the directory token and configured version as extra query parameters. On a normal
     * return the Optional is never empty, because the response is assigned on every path that does
     * not throw.
     */
    @Override
    public Optional<SendHealthReportResponse> sendHealthReport(String healthReport, String token)
        throws ApiClientException {
        assertStarted();

        if (healthReport == null) {
            throw new ApiClientException("Send Event Error: invalid null healthReport");
        }

        StringEntity jsonEntity;
        try {

            // Catches only the unchecked UnsupportedCharsetException from naming the charset.
            // UTF-8 is a charset every Java platform must support.
            jsonEntity = new StringEntity(healthReport, Consts.UTF_8.name());

        } catch (UnsupportedCharsetException ex) {
            throw new ApiClientException("API_CLIENT.sendHealthReport(): request failed with "
                + "UnsupportedCharsetException", ex);
        }

        LOGGER.debug("API_CLIENT.sendHealthReport() :: JSON ::  " + healthReport);

        // Capacity 4 matches the four parameters below. The token is passed through as given and
        // is not validated here.
        Map<String, String> requestParams = new HashMap<>(4);
        requestParams.put("api_key", config.getApiKey());
        requestParams.put("directory_id", config.getDirectoryId());
        requestParams.put("directory_token", token);
        requestParams.put("version", config.getVersion());


        String healthUrl = config.getApiBaseURL() + HEALTH_ENDPOINT_PATH;
        Header header = new BasicHeader("Content-Type",
                ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);

        // PUT is used here as in updateUserExternalId, while events, OUs and fields go out as
        // POST.
        HttpPut healthRequest = HttpUtils.createHttpPut(healthUrl, requestParams);
        healthRequest.setHeader(header);
        healthRequest.setEntity(jsonEntity);

        InputStream inStream = null;
        SendHealthReportResponse healthReportResponse = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();

            CloseableHttpResponse response = httpClient.execute(healthRequest);

            StatusLine statusLine = response.getStatusLine();
            LOGGER.debug(String.format("API_CLIENT.sendHealthReport():: response status: %s",
                statusLine.toString()));

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }


            final Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                statusLine.getReasonPhrase(), statusLine.toString());

            healthReportResponse =  new SendHealthReportResponse(status);

        } catch (IOException ex) {
            throw new ApiClientException("API_CLIENT.sendHealthReport(): request failed "
                + "with IOException", ex);
        } catch (GeneralSecurityException ex1) {
            throw new ApiClientException("API_CLIENT.sendHealthReport(): request failed with "
                + "GeneralSecurityException", ex1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return  Optional.ofNullable(healthReportResponse);
    }

    /**
     * POSTs a NotificationEvent, serialized by EventJsonUtils, to the events endpoint, logging the
     * JSON at debug level first. As with the other send methods, the body is not parsed and the
     * result only carries the mapped status line.
     */
    @Override
    public SendEventResponse sendEvent(NotificationEvent event) throws ApiClientException {
        assertStarted();

        if (event == null) {
            throw new ApiClientException("Send Event Error: invalid null event");
        }

        StringEntity jsonEntity;
        try {
            StringWriter writer = new StringWriter();
            EventJsonUtils.write(event, writer);
            jsonEntity = new StringEntity(writer.toString(), Consts.UTF_8.name());
            // The JSON is logged from the writer after the entity is built, so the log shows
            // exactly the text sent.
            LOGGER.debug("API_CLIENT.sendEvent() :: JSON :: { " + writer.toString() + " } ");

        } catch (IOException e) {
            throw new ApiClientException("Send Event Error: error when parse Event to json", e);
        }

        SendEventResponse eventResponse = null;

        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("api_key", config.getApiKey());
        queryParams.put("directory_id", config.getDirectoryId());

        String url = config.getApiBaseURL() + EVENTS_ENDPOINT_PATH;
        Header header = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.withCharset(Consts.UTF_8).toString());
        jsonEntity.setContentType(header);
        HttpPost httpPost = HttpUtils.createHttpPost(url, queryParams);
        httpPost.setHeader(header);
        httpPost.setEntity(jsonEntity);

        InputStream inStream = null;

        try {
            CloseableHttpClient httpClient = httpClientProvider.getHttpClient();
            CloseableHttpResponse response = httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();

            LOGGER.debug("API_CLIENT.sendEvent(): response status: " + statusLine);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inStream = entity.getContent();
            }

            // Built the same way for every response code, so the caller tells success from failure
            // only by the mapped code.
            Status status = new Status(false, this.getStatusCode(statusLine.getStatusCode()),
                    statusLine.getReasonPhrase(), statusLine.toString());

            eventResponse = new SendEventResponse(status);

        } catch (IOException e) {
            throw new ApiClientException("API_CLIENT.sendEvent(): request failed with IOException", e);
        } catch (GeneralSecurityException e1) {
            throw new ApiClientException("API_CLIENT.sendEvent(): request failed with GeneralSecurityException", e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Error when closing response Entity InputSream", e);
                }
            }
        }

        if (this.verbose) {
            httpClientProvider.logPoolStats();
        }
        return eventResponse;
    }

    /**
     * Guard run first by every API method, so no request is built or sent while the provider is
     * not started; the lifecycle and isAlive methods skip it.
     */
    private void assertStarted() throws ApiClientException {
        if (!started) {
            throw new ApiClientException("LdcV2ApiClient is not started");
        }
    }

    /**
     * Thin wrapper over Status.getStatusCode, used for every Status built from a live response,
     * that maps the numeric HTTP code to a Status.Code.
     */
    private Status.Code getStatusCode(int statusCode) {
        return Status.getStatusCode(statusCode);
    }
}
