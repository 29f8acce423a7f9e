/*
 * Handles HTTP requests to the admin stop endpoint. It accepts only POST, parses a JSON body such
 * as {"type":"cmd:admin:stop-request","token":"..."} into a StopRequest, and compares the token
 * with the one given at construction. On a match it writes a JSON StopResponse with status 200 and
 * sends a StopConnectorEvent to the connector event listener. A wrong token gets 403, a bad body
 * 400 and any other method 405. StopRequest and StopResponse are the value types for the two JSON
 * documents.
 */
package com.talvalor.ldc.admin;

import com.talvalor.ldc.connector.event.ConnectorEventListener;
import com.talvalor.ldc.connector.event.StopConnectorEvent;
import com.talvalor.ldc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StopHandler extends AbstractHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(StopHandler.class);

    /** handler name */
    private final String m_name;
    /** connector event listener */
    private final ConnectorEventListener m_connectorEventListener;
    /** connector api token */
    private final String m_apiToken;

    /**
     * apiToken is the expected value that handle compares request tokens against. Neither argument
     * is checked for null here.
     */
    public StopHandler(final ConnectorEventListener connectorEventListener, final String apiToken) {
        super();
        m_name = "StopHandler";
        m_connectorEventListener = connectorEventListener;
        m_apiToken = apiToken;
    }

    @Override
    public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
            final HttpServletResponse response) throws IOException, ServletException {
        LOGGER.info("Received stop request: running "+m_name);

        // ensure request has POST method
        final String method = request.getMethod();
        // Any method other than POST gets 405; for example, a GET to /tasks/stop.
        if (!HttpMethod.POST.name().equals(method)) {
            final String message = String.format("Unsupported method: %s", method, m_name);
            LOGGER.error(message);
            response.sendError(HttpStatus.METHOD_NOT_ALLOWED_405, message);
            return;
        }

        // parse request
        StopRequest stopRequest = null;
        // A parse failure becomes a 400 whose reason is the exception message. An IOException from
        // reading the body is also rethrown to Jetty. Other failures, such as a JSONException from
        // org.json for a malformed body or a missing key, end the request here.
        try {
            stopRequest = parseStopRequest(request);
        }
        catch (final IOException e) {
            LOGGER.error("Error parsing 'stop' request JSON body", e);
            response.sendError(HttpStatus.BAD_REQUEST_400, e.getMessage());
            throw e;
        }
        catch (final Exception e) {
            LOGGER.error("Error parsing 'stop' request JSON body", e);
            response.sendError(HttpStatus.BAD_REQUEST_400, e.getMessage());
            return;
        }

        // verify stop request token
        final String apiToken = stopRequest.getToken();
        // Example: with a configured token of "abc", a body token of "abc" gets 200 and triggers
        // the stop, while "abd" gets 403 and nothing is sent to the listener.
        if (StringUtils.isNotEmpty(apiToken)) {
            LOGGER.info("Received stop token:  '"+StringUtils.mask(apiToken)+"'");
            LOGGER.info("Expecting stop token: '"+StringUtils.mask(m_apiToken)+"'");
            if (apiToken.equals(m_apiToken)) {
                // The success reply is written to the response before the stop event is sent, so
                // the body is already in the response writer when the listener receives the event.
                final StopResponse stopResponse = new StopResponse(true /*success*/,
                        "LDAP Connector stop in progress");
                writeStopResponse(stopResponse, response);

                // queue stop event
                LOGGER.info("Sending STOP event to the ConnectorEventListener");

                final StopConnectorEvent event = new StopConnectorEvent(this);
                m_connectorEventListener.send(event);
                LOGGER.info("Sent STOP event to the ConnectorEventListener");
            } else {
                final String message = "Invalid stop token: ignoring stop request";
                response.sendError(HttpStatus.FORBIDDEN_403, message);
            }
        } else {
            final String message = "Missing required stop token: ignoring stop request";
            response.sendError(HttpStatus.FORBIDDEN_403, message);
        }
        // Tells Jetty that this request has been handled.
        baseRequest.setHandled(true);
    }

    /**
     * Checks the body in order: a JSON object, then a non-empty type equal to
     * STOP_CMD_REQUEST_TYPE, then a non-empty token. The first failure throws with a message that
     * handle returns in the 400 reply. Only the token is kept, because StopRequest fixes the type.
     */
    private StopRequest parseStopRequest(final HttpServletRequest request) throws IOException, Exception {
        final JSONObject jsonRequest = parseJSONRequest(request);
        if (jsonRequest == null) {
            throw new Exception("Error parsing JSON 'stop' request");
        }

        final String type = jsonRequest.getString("type");
        if (StringUtils.isEmpty(type)) {
            throw new Exception("Invalid 'stop' request: missing 'type'");
        }
        // check type
        if (!StopRequest.STOP_CMD_REQUEST_TYPE.equals(type)) {
            throw new Exception(String.format("Invalid 'stop' request: type='%s' is not '%s'",
                    type, StopRequest.STOP_CMD_REQUEST_TYPE));
        }

        final String token = jsonRequest.getString("token");
        if (StringUtils.isEmpty(token)) {
            throw new Exception("Invalid 'stop' request: missing 'token'");
        }

        return new StopRequest(token);
    }

    /**
     * Reads the request input stream as one JSON object; org.json throws JSONException when the
     * body is not a valid object.
     */
    private JSONObject parseJSONRequest(final HttpServletRequest request) throws IOException {
        final InputStream inputStream = request.getInputStream();
        final JSONTokener jsonTokener = new JSONTokener(inputStream);
        return new JSONObject(jsonTokener);
    }

    /**
     * Writes {"type":"cmd:admin:stop-response","status":...,"message":...}. The content type and
     * status are set before the writer is obtained, so the utf-8 charset applies to the body.
     */
    private void writeStopResponse(final StopResponse stopResponse, final HttpServletResponse response)
            throws IOException {
        response.setContentType("application/json; charset=utf-8");
        response.setStatus(HttpStatus.OK_200);
        final JSONObject jsonResponse =
        new JSONObject()
        .put("type", stopResponse.getType())
        .put("status", stopResponse.getStatus())
        .put("message", stopResponse.getMessage());
        jsonResponse.write(response.getWriter());
    }

    /**
     * JSON value for an incoming stop request: getType always returns STOP_CMD_REQUEST_TYPE, and
     * only the token varies.
     */
    public static final class StopRequest {
        public static final String STOP_CMD_REQUEST_TYPE = "cmd:admin:stop-request";

        private final String m_token;

        public StopRequest(final String token) {
            m_token = token;
        }

        public String getType() {
            return STOP_CMD_REQUEST_TYPE;
        }

        public String getToken() {
            return m_token;
        }
    }

    /**
     * JSON value for the stop reply: the constructor's boolean becomes "SUCCESS" when true and
     * "ERROR" when false.
     */
    public static final class StopResponse {
        public static final String STOP_CMD_RESPONSE_TYPE = "cmd:admin:stop-response";

        private static final String SUCCESS_STATUS = "SUCCESS";
        private static final String ERROR_STATUS = "ERROR";

        private final String m_status;
        private final String m_message;

        public StopResponse(final boolean success, final String message) {
            m_status = (success ? SUCCESS_STATUS : ERROR_STATUS);
            m_message = message;
        }

        public String getType() {
            return STOP_CMD_RESPONSE_TYPE;
        }

        public String getStatus() {
            return m_status;
        }

        public String getMessage() {
            return m_message;
        }
    }
}
