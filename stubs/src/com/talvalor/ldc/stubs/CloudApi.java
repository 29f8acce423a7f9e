/*
 * Part of the stand-in of the cloud service (stubs/), not the real service: its HTTP side, the
 * REST API under /api/ldap/v2/ that the connector calls, and the operator's endpoints under /stub/.
 */
package com.talvalor.ldc.stubs;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Jetty handler for every path. The API paths, query parameters, bodies and status codes are
 * those that LdcV2ConfigurationClient and LdcV2ApiClient use and accept: configuration.json takes
 * the connector token; every other API call takes the configuration's api_key and directory_id.
 */
public class CloudApi extends AbstractHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudApi.class);
    private static final String API = "/api/ldap/v2/";
    private static final Pattern USER_JSON = Pattern.compile(API + "users/(\\d+)\\.json");
    private static final Pattern USER = Pattern.compile(API + "users/(\\d+)(/delete_candidate)?");
    private static final Pattern MARK = Pattern.compile("/stub/users/(\\d+)/mark");

    private final CloudStub stub;
    private final CloudState state;

    CloudApi(CloudStub stub) {
        this.stub = stub;
        this.state = stub.state();
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        base.setHandled(true);
        String path = req.getRequestURI();
        String method = req.getMethod();
        // Read before any getParameter, so that a form-encoded body is not taken for parameters.
        String text = IOUtils.toString(req.getInputStream(), "UTF-8");
        int status;
        Object body;
        try {
            Object[] answer = path.startsWith(API) ? api(method, path, req, text) : operator(method, path, text);
            status = (Integer) answer[0];
            body = answer[1];
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            body = message("bad request: " + e.getMessage());
        }
        LOGGER.info("{} {} -> {}", method, path, status);
        if (status == 404) {
            LOGGER.warn("404 {} {}?{}: {}", method, req.getRequestURI(), req.getQueryString(), body);
        }
        resp.setStatus(status);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(body.toString());
    }

    private Object[] api(String method, String path, HttpServletRequest req, String text) {
        String route = method + " " + path;
        if (route.equals("GET " + API + "configuration.json") || route.equals("PUT " + API + "configuration.json")) {
            if (!state.token().equals(req.getParameter("token"))) {
                return answer(401, message("unknown token"));
            }
            if ("PUT".equals(method)) {
                state.storeCapabilities(body(text).getJSONObject("capabilities"));
            }
            return answer(200, state.configuration());
        }
        if (!state.apiKey().equals(req.getParameter("api_key")) || !state.directoryId().equals(req.getParameter("directory_id"))) {
            return answer(401, message("unknown api_key or directory_id"));
        }
        Matcher m;
        if (route.equals("GET " + API + "users.json")) {
            if ("true".equals(req.getParameter("users_to_update"))) {
                return answer(200, new JSONObject().put("users", state.takePending()));
            }
            long fromId = Long.parseLong(param(req, "from_id", "0"));
            int pageSize = Integer.parseInt(param(req, "page_size", "1000"));
            return answer(200, new JSONObject().put("users", state.syncUsers(fromId, pageSize)));
        }
        if ("GET".equals(method) && (m = USER_JSON.matcher(path)).matches()) {
            JSONObject user = state.user(Long.parseLong(m.group(1)));
            return user != null ? answer(200, new JSONObject().put("user", user)) : answer(404, message("no such user"));
        }
        if (route.equals("POST " + API + "users")) {
            try {
                return answer(201, new JSONObject().put("id", state.upsertUser(body(text).getJSONObject("user"))));
            } catch (IllegalArgumentException e) {
                return answer(422, new JSONObject().put("error", "unprocessable").put("message", e.getMessage()));
            }
        }
        if (route.equals("PUT " + API + "users")) {
            boolean known = state.provisioned(body(text).getJSONArray("users"));
            return known ? answer(200, message("ok")) : answer(404, message("no such user"));
        }
        if ("DELETE".equals(method) && (m = USER.matcher(path)).matches()) {
            long id = Long.parseLong(m.group(1));
            boolean done = m.group(2) == null ? state.deleteUser(id)
                    : state.deleteCandidate(id, req.getParameter("user[distinguished_name]"));
            return done ? answer(200, message("ok")) : answer(410, message("no such user"));
        }
        if (route.equals("POST " + API + "ous")) {
            state.storeOus(body(text).getJSONObject("ous").getJSONArray("ou"));
            return answer(200, message("ok"));
        }
        if (route.equals("POST " + API + "fields")) {
            String names = body(text).getString("fields");
            state.storeFields(new JSONArray(names.isEmpty() ? new String[0] : names.split(",")));
            return answer(200, message("ok"));
        }
        if (route.equals("PUT " + API + "health")) {
            state.addHealthReport(new JSONObject().put("directory_token", param(req, "directory_token", ""))
                    .put("version", param(req, "version", "")).put("report", body(text)));
            return answer(200, message("ok"));
        }
        if (route.equals("POST " + API + "events")) {
            JSONObject event = body(text);
            state.addEvent(event.has("event") ? event.getJSONObject("event") : event);
            return answer(200, message("ok"));
        }
        return answer(404, message("unknown request"));
    }

    private Object[] operator(String method, String path, String text) {
        String route = method + " " + path;
        Matcher m;
        try {
            if (route.equals("GET /stub/state")) {
                return answer(200, state.snapshot());
            }
            if (route.equals("POST /stub/users")) {
                return answer(200, state.putCloudUser(body(text)));
            }
            if ("POST".equals(method) && (m = MARK.matcher(path)).matches()) {
                state.markForUpdate(Long.parseLong(m.group(1)));
                return answer(200, message("marked"));
            }
            if (route.equals("PUT /stub/configuration")) {
                state.updateConfiguration(body(text));
                return answer(200, state.configuration());
            }
            if (route.equals("POST /stub/command")) {
                JSONObject command = body(text);
                JSONObject fields = command.optJSONObject("fields") != null ? command.getJSONObject("fields") : new JSONObject();
                try {
                    return answer(200, stub.mux().send(command.getString("cmd"), fields, command.optLong("timeout_ms", 30000)));
                } catch (TimeoutException e) {
                    return answer(504, message("no reply in time: " + e.getMessage()));
                } catch (IllegalStateException e) {
                    return answer(409, message(e.getMessage()));
                } catch (JSONException e) {
                    throw e;
                } catch (Exception e) {
                    return answer(502, message(e.toString()));
                }
            }
        } catch (NoSuchElementException e) {
            return answer(404, message(e.getMessage()));
        }
        return answer(404, message("unknown request"));
    }

    private static JSONObject body(String text) {
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private static String param(HttpServletRequest req, String name, String otherwise) {
        String v = req.getParameter(name);
        return v != null ? v : otherwise;
    }

    private static JSONObject message(String text) {
        return new JSONObject().put("message", text);
    }

    private static Object[] answer(int status, Object body) {
        return new Object[] {status, body};
    }
}
