/*
 * Maintains a Socket.IO connection to the Supermux endpoint, passes each incoming "message"
 * request to a CommandDispatcher and sends the result back as a "response" message. The
 * constructor checks its dependencies and builds one OkHttp client with TLS and optional proxy
 * settings. It then resolves the endpoint URL, creates the socket and registers its listeners, and
 * start() opens the connection. The listeners keep the shared HealthReport up to date, and
 * "disconnect" and "connect_error" call reconnect(), which waits for a jittered backoff delay that
 * a successful connect resets. stop() removes the listeners and nulls the socket, after which
 * start, reconnect and stop only log and return.
 */
package com.talvalor.ldc.connector.event;

import com.talvalor.ldc.common.http.proxy.ProxyAuthType;
import com.talvalor.ldc.common.http.proxy.ProxyConfiguration;
import com.talvalor.ldc.common.http.proxy.ProxyCredentials;
import com.talvalor.ldc.common.http.proxy.ProxyCredentialsKeys;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.config.OnPremApiConfiguration;
import com.talvalor.ldc.connector.LdapConnectorStatus;
import com.talvalor.ldc.connector.event.smux.CommandDispatcher;
import com.talvalor.ldc.connector.event.smux.CommandResult;
import com.talvalor.ldc.connector.event.smux.PayloadJsonUtils;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProvider;
import com.talvalor.ldc.util.StringUtils;

import io.socket.backo.Backoff;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupermuxEmitterListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(SupermuxEmitterListener.class);

	/**
	 * Event name for server error events; emitter names are matched exactly, so this capitalised
	 * name does not catch "error".
	 */
	private static final String EVENT_ERROR_MUX = "Error";
	/**
	 * Backoff settings in milliseconds: the first delay is about 1000 ms, randomised by up to half
	 * (500 to 1500 ms), and later delays grow with each attempt until they reach the 30000 ms cap.
	 */
	private static final long DELAY_TIME = 1000L;
	private static final long MAX_DELAY_TIME = 30000L;
	private static final double DELAY_RANDOMIZE_FACTOR = 0.5;

	private final OnPremApiConfiguration onPremApiConfig;
	/**
	 * Shared by reconnect(), where each duration() call moves to the next attempt, and the
	 * "connect" listener, which resets it.
	 */
	private final Backoff backoff;

	/**
	 * The dispatcher, socket and options are all set to null by stop().
	 */
	private CommandDispatcher smuxCommandDispatcher;
	private Socket socket;
	private IO.Options opts;
	private String muxUrl;
	/**
	 * Process-wide health singleton that the socket listeners update.
	 */
	private HealthReport healthReport;

	public SupermuxEmitterListener(final OnPremApiConfiguration onPremApiConfig, final LdapConnectorStatus connectorStatus,
			final ConnectorEventListener eventListener, final ServiceProvider serviceProvider) throws ConfigurationException {
		if (onPremApiConfig == null) {
			throw new ConfigurationException("null OnPremApiConfigurqtion");
		}
		if (connectorStatus == null) {
			throw new ConfigurationException("null LdapConnectorStatus");
		}
		if (eventListener == null) {
			throw new ConfigurationException("null ConnectorEventListener");
		}
		if (serviceProvider == null) {
			throw new ConfigurationException("null ServiceProvider");
		}
		this.onPremApiConfig = onPremApiConfig;

		smuxCommandDispatcher = new CommandDispatcher(connectorStatus, eventListener, serviceProvider);

		// Filled with the OkHttp client below before IO.socket reads it.
		opts = new IO.Options();

		backoff = new Backoff()
				.setMin(DELAY_TIME)
				.setMax(MAX_DELAY_TIME)
				.setJitter(DELAY_RANDOMIZE_FACTOR);

		OkHttpClient okHttpClient = null;
		SSLContext sslContext = null;
		X509TrustManager trustManager = null;

		healthReport = HealthReport.getInstance();

		// Create the SSL context for allowed certs
		try {
			// Both paths get the trust manager from the JVM default truststore, the same source
			// the SSL context trusts. An IllegalStateException from getDefaultTrustManager is not
			// caught here and leaves the constructor.
			sslContext = getSocketSSLContext();
			trustManager = getDefaultTrustManager();
		} catch (final GeneralSecurityException e) {
			LOGGER.warn("Unable to load SSL context - using system default", e);
			try {
				// Used when the configured TLS protocol name cannot be loaded.
				sslContext = SSLContext.getDefault();
				trustManager = getDefaultTrustManager();
			} catch (final GeneralSecurityException ex) {
				throw new ConfigurationException("Unable to load the system default SSL context", ex);
			}
		}

		// Build the OkHttp client

		if (onPremApiConfig.isProxyEnabled()) {
			ProxyConfiguration proxyConfig = onPremApiConfig.getProxyConfiguration();
			// The proxy is always an HTTP proxy, whatever authentication type the credentials
			// carry.
			Proxy proxy = new Proxy(
					Proxy.Type.HTTP,
					new InetSocketAddress(
							proxyConfig.getProxyHost(),
							proxyConfig.getProxyPort()));
			if (proxyConfig.isProxyAuthenticationRequired()) {
				// The credential type decides how the Proxy-Authorization header is built (see
				// getAuthenticator).
				Authenticator proxyAuthenticator = getAuthenticator(proxyConfig.getProxyCredentials());
				okHttpClient = new OkHttpClient.Builder()
						.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
						.proxy(proxy)
						.proxyAuthenticator(proxyAuthenticator)
						.build();
			} else {
				okHttpClient = new OkHttpClient.Builder()
						.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
						.proxy(proxy)
						.build();
			}
		} else { // proxy not configured
			okHttpClient = new OkHttpClient.Builder()
					.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
					.build();
		}

		// Hook the OkHttp client into the options
		opts.callFactory = okHttpClient;
		// HTTP polling and the WebSocket transport share this client, so both use the TLS and
		// proxy settings above.
		opts.webSocketFactory = okHttpClient;

		// Construct the URL
		try {
			URIBuilder builder = new URIBuilder(onPremApiConfig.getMuxEndpoint());
			if (onPremApiConfig.getMuxPort() > 0) {
				builder.setPort(onPremApiConfig.getMuxPort());
			}
			// normalize() removes dot segments from the path. toURL() fails for a relative URI or
			// an unknown scheme, which is reported as a malformed endpoint.
			muxUrl = builder.build().normalize().toURL().toString();
			LOGGER.debug("muxUrl=" + muxUrl);
		} catch (final URISyntaxException e) {
			throw new ConfigurationException("Configuration error: Supermux Endpoint URL is invalid", e);
		} catch (final MalformedURLException e) {
			throw new ConfigurationException("Configuration error: Supermux Endpoint URL is malformed", e);
		}

		// Create the socket
		try {
			LOGGER.info("Prepare Supermux websocket to connect at: " + muxUrl);
			// Creating the socket does not connect it; start() does that.
			this.socket = IO.socket(muxUrl, opts);
			LOGGER.info("Created WebSocket: socket=" + socket + ", muxUrl=" + muxUrl);
		} catch (final URISyntaxException e) {
			throw new ConfigurationException("Configuration error: Supermux Endpoint URL=" + muxUrl + " is invalid", e);
		}

		// register listeners on the socket
		prepareSocket();
	}
	
	/**
	 * Connecting is asynchronous, and registration happens later in the "connect" listener.
	 */
	public void start() {
		if (this.socket == null) {
			LOGGER.error("Aborting start: Supermux socket is null: Invalid configuration?");
			return;
		}
		LOGGER.info("Connecting to Supermux at: " + muxUrl);
		this.socket.connect();
	}
	
	/**
	 * Closes the current socket and connects it again on a daemon thread after the next backoff
	 * delay. The call itself does not wait.
	 */
	public void reconnect() {
		if (this.socket == null) {
			LOGGER.error("Aborting reconnect: Supermux socket is null");
			return;
		}
		// The socket is captured so the thread connects only if this.socket is still the same
		// instance. After stop() sets it to null, the check fails and no reconnect happens.
		final Socket sock = this.socket;
		// Each call advances the backoff, so repeated failures wait longer (about 1 s, then 2 s,
		// up to 30 s) until a successful connect resets it.
		final long delay = backoff.duration();
		LOGGER.info("Attempting reconnect to Supermux at: {} with delay {} ms", muxUrl, delay);
		sock.close();
		Thread reconnectThread = new Thread(() -> {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and gives up the pending reconnect.
				Thread.currentThread().interrupt();
				return;
			}
			if (this.socket == sock) {
				sock.connect();
			}
		}, "supermux-reconnect");
		// A daemon thread, so a pending reconnect does not keep the JVM running.
		reconnectThread.setDaemon(true);
		reconnectThread.start();
	}
	
	public void stop() {
		if (this.socket == null) {
			LOGGER.warn("Ignoring stop request, Supermux socket is null");
			return;
		}
		LOGGER.info("SupermuxEmitterListener Stopping");
		LOGGER.info("Removing all registered Supermux event listeners");
		// Listeners are removed before close(). Otherwise the close could fire the "disconnect"
		// listener, which would call reconnect() while shutting down.
		this.socket.off();
		LOGGER.info("Closing the Supermux Web Socket");
		this.socket.close();
		// Clearing the field also cancels any pending reconnect thread, through its identity
		// check.
		this.socket = null;
		this.opts = null;
		this.smuxCommandDispatcher = null;
		LOGGER.info("SupermuxEmitterListener Stopped");
	}

	/**
	 * Expects args[0] to be a JSONObject with "message-id" and a "payload" holding "cmd". The
	 * dispatcher's result is sent back with code 200; any exception from reading the payload or
	 * from dispatching sends a FAILED payload with code 500 instead.
	 */
	public void onMessageReceived(final Object ...args) {
		LOGGER.debug("Received a Supermux request");
		// Ignore invalid request
		if ((args == null) || (args.length < 1)) {
			LOGGER.warn("No arguments received in Supermux request: ignoring request");
			return;
		}
		// Extract the JSONObject from the message and process
		if (args[0] instanceof JSONObject) {
			JSONObject muxMessage = (JSONObject)args[0];
			LOGGER.debug("Request message: \n" + StringUtils.maskTokenInJson(muxMessage.toString()));
			// This lookup is outside the try, so a message without "message-id" throws out of the
			// listener and no response is sent.
			String messageId = muxMessage.getString("message-id");
			LOGGER.debug("Request ID: " + messageId);
			// Set in advance so the error payload can name a command even when "payload" or "cmd"
			// is missing.
			String cmd = "no command"; // init for exception logging
			try {
				JSONObject requestPayload = muxMessage.getJSONObject("payload");
				LOGGER.debug("Request payload: " + PayloadJsonUtils.getPayloadTokenMasked(requestPayload));
				cmd = requestPayload.getString("cmd");
				JSONObject responsePayload = this.smuxCommandDispatcher.dispatch(requestPayload);
				respondToMux(responsePayload, 200, messageId);
			} catch (Exception e) {
				String message = e.getMessage();
				// Failures whose message contains "NoOp Command" are logged as a warning for an
				// unimplemented command, but still get a FAILED response.
				if ((message != null) && (message.contains("NoOp Command"))) {
					LOGGER.warn("Returning FAILURE response for currently unimplemented command: " + cmd);
				} else {
					LOGGER.error("Error responding to mux request", e);
				}
				// With org.json, putting a null value removes the key, so an exception with no
				// message gives an error payload without "reason".
				JSONObject errorPayload = new JSONObject()
						.put("cmd", cmd)
						.put("result", CommandResult.FAILED.toString())
						.put("reason", e.getMessage());
				respondToMux(errorPayload, 500, messageId);
			}
			LOGGER.debug("Completed handling Supermux request");
		} else {
			LOGGER.warn("Supermux request arg[0] is not a JSONObject: ignoring request");
		}
	}

	/**
	 * Called once from the constructor. The listeners read onPremApiConfig, backoff and
	 * healthReport, and two of them call reconnect().
	 */
	private void prepareSocket() {
		LOGGER.debug("Registering event listeners");
		// Connection event listener
		this.socket.on("connect", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				// Only the masked token is logged; the raw token is what gets sent in the
				// "register" event.
				String maskedToken = StringUtils.mask(onPremApiConfig.getToken());
				LOGGER.info("Attempting to register using mux token:" + maskedToken);
				socket.emit("register", onPremApiConfig.getToken());
				LOGGER.info("Connected and registered with mux token:" + maskedToken);
				// After a successful registration the next disconnect starts again from the
				// minimum delay.
				backoff.reset();
				healthReport.setSmuxConnected(true);
			}
		});
		// Disconnection event listener
		this.socket.on("disconnect", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				healthReport.setSmuxConnected(false);
				LOGGER.info("Event Disconnect message received on Mux socket. Will automatically reconnect.");
				// Closes this socket and schedules a delayed connect on the same instance.
				reconnect();
			}
		});
		// Error event listener
		this.socket.on(EVENT_ERROR_MUX, new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				// Token values in the server message are masked before logging and reporting.
				String smuxMsg = StringUtils.maskTokenInMessage(args[0].toString());
				LOGGER.error("Event Error MUX message received on Mux socket: " + smuxMsg);
				healthReport.reportSmuxError(smuxMsg);
			}
		});
		// Connection error event listener
		this.socket.on("connect_error", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				Exception e = (Exception)args[0];
				LOGGER.error("Event Connect Error message received on Mux socket: " + e.getMessage());
				healthReport.reportSmuxError(args[0].toString());
				healthReport.setSmuxConnected(false);
				// Connection failures go through the same delayed reconnect as disconnects.
				reconnect();
			}
		});
		// Connection timeout event listener
		this.socket.on("connect_timeout", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				// The timeout and reconnect events below only log and update the health report;
				// none of them calls reconnect().
				LOGGER.error("Event Connect Timeout message received on Mux socket");
				healthReport.reportSmuxWarning("Event Connect Timeout: " + args[0]);
			}
		});
		// Reconnecting event listener
		this.socket.on("reconnecting", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				LOGGER.error("Event Reconnecting message received on Mux socket");
				healthReport.reportSmuxWarning("Event Reconnecting message: " + args[0]);
			}
		});
		// Reconnect attempt event listener
		this.socket.on("reconnect_attempt", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				LOGGER.error("Event Reconnecting Attempt message received on Mux socket");
				healthReport.reportSmuxWarning("Event Reconnecting Attempt: " + args[0]);
			}
		});
		// Reconnection failed event listener
		this.socket.on("reconnect_failed", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				LOGGER.error("Event Reconnect Failed message received on Mux socket");
				healthReport.reportSmuxError("Event Reconnect Failed: " + args[0]);
			}
		});
		// Reconnecting error event listener
		this.socket.on("reconnect_error", new Emitter.Listener() {
			@Override
			public void call(final Object ...args) {
				Exception e = (Exception)args[0];
				LOGGER.error("Event Reconnector Error message received on Mux socket: " + e.getMessage());
				healthReport.reportSmuxError(e.getMessage());
			}
		});
		LOGGER.debug("Done registering Mux socket event listeners");
		// Incoming request listener
		this.socket.on("message", this::onMessageReceived);
    }

	/**
	 * Publishes a MUX response to SuperMux using the specified messageID number.
	 *
	 * @param responsePayload	The JSONObject payload to returned to MUX
	 * @param messageID			The message ID of the original request
	 */
	private void respondToMux(final JSONObject responsePayload, final int httpResponseCode, final String messageID) {
		// The envelope repeats the request's message-id so the server can match the response to
		// its request. The httpResponseCode argument is not written into it.
		LOGGER.debug("Responding to MUX with message ID " + messageID);

		JSONObject responseMessage = new JSONObject()
				.put("message-id", messageID)
				.put("type","response")
				.put("payload", responsePayload);

		// Up to three emits are tried back to back with no delay. For example, with three
		// failures, tries goes 1 and 2 (logged at debug as retry=1 and retry=2), then 3 (logged as
		// an error with retries=2), and the loop ends with nothing sent.
		boolean success = false;
        int tries = 0;
        while ((!success) && (tries < 3)) {
			try {
                this.socket.emit("message", responseMessage);
                success = true;
			} catch (Exception e) {
				tries++;
				if (tries < 3) {
					LOGGER.debug("Error sending response to supermux [response message: " + responseMessage.toString() + "]: retry=" + tries, e);
				} else {
					LOGGER.error("Error sending response to supermux [response message: " + responseMessage.toString() + "]: retries=" + (tries - 1), e);
				}
			}
		}
	}

	/**
	 * Trusts the JVM default certificate authorities, with no extra trust strategy. build() throws
	 * a GeneralSecurityException if the configured protocol name is unknown, which sends the
	 * constructor to its fallback.
	 */
	private SSLContext getSocketSSLContext() throws GeneralSecurityException {
	    // Trust the system default certificate authorities
		 final SSLContextBuilder builder = new SSLContextBuilder();
		 builder.loadTrustMaterial((KeyStore) null, null);
		 builder.setProtocol(onPremApiConfig.getTlsProtocolName());

	    return builder.build();
	}

	/**
	 * OkHttp's sslSocketFactory needs a matching X509TrustManager. This requires the default
	 * factory to return exactly one, and throws otherwise.
	 */
	private X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		 TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
				 TrustManagerFactory.getDefaultAlgorithm());
			 trustManagerFactory.init((KeyStore)null);
			 final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			 if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
				 throw new IllegalStateException("Unexpected default trust managers:"
						 + Arrays.toString(trustManagers));
			 }
			 return (X509TrustManager)trustManagers[0];
	}

	/**
	 * Builds a proxy authenticator that adds a Proxy-Authorization header to the request the proxy
	 * rejected. Credentials are read from proxyCredentials each time it is called.
	 */
	private Authenticator getAuthenticator(final ProxyCredentials proxyCredentials) {

		Authenticator auth = null;

		if (ProxyAuthType.BASIC == proxyCredentials.getType()) {
			auth = new Authenticator() {
			      @Override
			      public Request authenticate(final Route route, final Response response) throws IOException {
			        String credential =
			        		Credentials.basic(
			        				proxyCredentials.getCredential(ProxyCredentialsKeys.USERNAME.key()),
			        				proxyCredentials.getCredential(ProxyCredentialsKeys.PASSWORD.key()));
			        LOGGER.debug("Authenticator: returning proxy credentials");

			        return response.request().newBuilder()
			            .header("Proxy-Authorization", credential)
			            .build();
			      }
			    };
		} else if (ProxyAuthType.NTLM == proxyCredentials.getType()) {
			auth = new Authenticator() {
			      @Override
			      public Request authenticate(final Route route, final Response response) throws IOException {
			          String credential =
				        		Credentials.basic(
				        				proxyCredentials.getCredential(ProxyCredentialsKeys.DOMAIN.key())
				        				+ "\\"
				        				+ proxyCredentials.getCredential(ProxyCredentialsKeys.USERNAME.key()),
				        				proxyCredentials.getCredential(ProxyCredentialsKeys.PASSWORD.key()));
					      LOGGER.debug("Authenticator: returning proxy credentials");
			        return response.request().newBuilder()
			            .header("Proxy-Authorization", credential)
			            .build();
			      }
			    };
		}
		// Null for any type other than BASIC or NTLM.
		return auth;
	}
}
