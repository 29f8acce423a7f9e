/*
 * Implements the LDAP authentication service over the UnboundID SDK: it binds users to check
 * passwords, changes and resets passwords, enables or disables accounts, looks up users and probes
 * the pool. Public operations validate their requests, then hand off to private helpers that
 * borrow connections from one shared connection pool and map LDAP result codes onto the service's
 * response types. Most operations reject calls until start() has run, and stop() tears down the
 * pool and the helper so that a later start() rebuilds them. A configuration flag chooses the
 * password write path: the RFC 3062 extended operation or a direct replace of the password
 * attribute. Some failures go out as notification events, and pool reachability is recorded in a
 * process-wide health report.
 */
package com.talvalor.ldc.auth;

import com.talvalor.ldc.common.lifecycle.LifecycleException;
import com.talvalor.ldc.config.ConfigurationException;
import com.talvalor.ldc.connector.MutableLdapConnectorStatus;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.ldap.LdapClientException;
import com.talvalor.ldc.ldap.UnboundIdLdapClientConfig;
import com.talvalor.ldc.ldap.UnboundIdLdapConnectionPool;
import com.talvalor.ldc.ldap.UnboundIdLdapUtils;
import com.talvalor.ldc.model.AccountStatus;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.util.EncodingUtils;
import com.talvalor.ldc.util.StringUtils;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.extensions.PasswordModifyExtendedRequest;
import com.unboundid.ldap.sdk.unboundidds.extensions.PasswordPolicyStateExtendedRequest;
import com.unboundid.ldap.sdk.unboundidds.extensions.PasswordPolicyStateExtendedResult;
import com.unboundid.ldap.sdk.unboundidds.extensions.PasswordPolicyStateOperation;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnboundidLdapAuthService implements LdapAuthService {

  private static final Logger LOGGER = LoggerFactory.getLogger(UnboundidLdapAuthService.class);
  /**
   * One health report instance is shared by every service instance; testLdapPool() writes its
   * reachability flag.
   */
  private static final HealthReport healthReport = HealthReport.getInstance();

  private final UnboundIdLdapClientConfig config;
  private final MutableLdapConnectorStatus mutableLdapConnectorStatus;
  private final UnboundIdLdapConnectionPool connectionPool;
  private final NotificationServiceManager notificationServiceManager;
  /**
   * Lifecycle flag checked by assertStarted(); start() sets it, stop() clears it, and repeated
   * calls to either are no-ops.
   */
  private boolean started;
  /**
   * Not final because stop() drops it and start() rebuilds it over the same pool, so it must not
   * be used while the service is stopped.
   */
  private UnboundIdLdapUtils ldapUtils;

  /**
   * Rejects any null collaborator with a ConfigurationException before building anything. The pool
   * is created here but not started; connections only become available after start().
   */
  public UnboundidLdapAuthService(
    UnboundIdLdapClientConfig config,
    MutableLdapConnectorStatus mutableLdapConnectorStatus,
    NotificationServiceManager notificationServiceManager) throws ConfigurationException {

    if (config == null) {
      throw new ConfigurationException("null UnboundIdLdapClientConfig");
    }
    if (mutableLdapConnectorStatus == null) {
      throw new ConfigurationException("null MutableLdapConnectorStatus");
    }
    if (notificationServiceManager == null) {
      throw new ConfigurationException("null NotificationServiceManager");
    }

    this.config = config;
    this.mutableLdapConnectorStatus = mutableLdapConnectorStatus;
    this.started = false;
    this.notificationServiceManager = notificationServiceManager;
    this.connectionPool = new UnboundIdLdapConnectionPool(config.getPoolConfig());
    this.ldapUtils = new UnboundIdLdapUtils(this.connectionPool);

  }

  /**
   * Starts the pool, restores the utilities if stop() cleared them, then publishes the connected
   * flag and the server host to the shared connector status. The first configured host is
   * reported, so at least one host must be configured; an empty host array makes the index lookup
   * throw.
   */
  @Override
  public void start() throws LifecycleException {
    if (this.started) {
      return;
    }

    connectionPool.start();
    if (this.ldapUtils == null) {
      this.ldapUtils = new UnboundIdLdapUtils(this.connectionPool);
    }

    String[] ldapHosts = config.getPoolConfig().getConnectionHosts();
    String ldapServerHost = ldapHosts[0];

    LOGGER.debug("Setting LdapConnectorStatus: connected=" + connectionPool.isStarted() + ", ldapServerHost=" + ldapServerHost);
    // Records the pool's actual started state after start() returned, not an assumed true.
    mutableLdapConnectorStatus.setConnected(connectionPool.isStarted());
    mutableLdapConnectorStatus.setLdapServerIPAddress(ldapServerHost);

    this.started = true;
  }

  /**
   * Stops the pool only if it is running and clears the utilities and the flag, so a later start()
   * can bring the service back.
   */
  @Override
  public void stop() throws LifecycleException {
    if (!this.started) {
      LOGGER.warn("stop(): ignoring request: not started");
      return;
    }

    LOGGER.info("stopping UnboundidLdapAuthService");

    if (connectionPool.isStarted()) {
      connectionPool.stop();
    }

    ldapUtils = null;

    this.started = false;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  /**
   * Healthy only when both the pool and the notification manager report alive; either one failing
   * makes the service not alive.
   */
  @Override
  public boolean isAlive() {
    return this.connectionPool.isAlive() && notificationServiceManager.isAlive();
  }

  public String getUuidAttribute() {
    return config.getUuidAttributeName();
  }

  /**
   * Checks for null request, DN and password, then binds as the user; an empty password string
   * passes these checks and reaches the bind unchanged.
   */
  @Override
  public LdapAuthnResponse authenticate(LdapAuthRequest authReq) throws LdapAuthServiceException {
    assertStarted();
    if (authReq == null) {
      throw new LdapAuthServiceException("Invalid authenticate: null LdapAuthRequest");
    }
    if (authReq.getUserDN() == null) {
      throw new LdapAuthServiceException("Invalid authenticate: null username");
    }
    if (authReq.getPassword() == null) {
      throw new LdapAuthServiceException("Invalid authenticate: null password");
    }
    return authenticateByUserBind(authReq.getUserDN(), authReq.getPassword());
  }

  /**
   * Admin-style reset: no old password is required. The target comes from the DN when present,
   * otherwise from a lookup by mail attribute, and then the configured write path sets the new
   * password.
   */
  @Override
  public LdapPasswordResetResponse resetPassword(LdapPasswordResetRequest resetReq) throws LdapAuthServiceException {
    assertStarted();
    if (resetReq == null) {
      throw new LdapAuthServiceException("Invalid resetPassword: null LdapPasswordResetRequest");
    }
    if (resetReq.getDn() == null && resetReq.getEmail() == null) {
      throw new LdapAuthServiceException("Invalid resetPassword: missing required User DN or email address");
    }
    if (resetReq.getNewPassword() == null) {
      throw new LdapAuthServiceException("Invalid resetPassword: null new password");
    }

    LdapPasswordResetResponse response = null;
    String dn = null;
    // The DN takes precedence; the email lookup runs only when no DN was given, and a missing user
    // returns a FAILED response instead of throwing.
    if (resetReq.getDn() == null) {
      LOGGER.debug("resetPassword: Using smart Password for email:" +resetReq.getEmail());
      User u = this.getUser(User.StaticField.MAIL.getFieldName(), resetReq.getEmail());
      if (u == null) {
        return new LdapPasswordResetResponse(AuthStatusResponse.FAILED, LdapPasswordResetResponse.Reason.USER_NOT_EXIST, "User with email: " + resetReq.getEmail() + " not found");
      }
      dn = u.get(User.StaticField.DN);
    } else {
      dn = resetReq.getDn();
    }

    LdapChangePasswordResponse resp = null;
    if (config.isUserPasswordModifyRfc3062Enabled()) {
      // A null old password makes the extended request a reset rather than a verified change.
      resp = this.changePasswordExtended(dn, null, resetReq.getNewPassword());
    } else {
      resp = this.changePasswordByDN(dn, resetReq.getNewPassword());
    }

    if (AuthStatusResponse.SUCCESS.equals(resp.getStatus())) {
      response = new LdapPasswordResetResponse(AuthStatusResponse.SUCCESS, null, null);
    } else {
      // Translates the change-password reason into the reset reason by enum constant name. For
      // example, INVALID_REQUEST maps across only if the reset enum defines a constant with that
      // same name; otherwise the reason becomes null while the status and message still pass
      // through.
      LdapPasswordResetResponse.Reason ldapPassResetReason = EnumUtils.isValidEnum(LdapPasswordResetResponse.Reason.class, resp.getReason().name()) ? LdapPasswordResetResponse.Reason.valueOf(resp.getReason().name()) : null;
      response = new LdapPasswordResetResponse(resp.getStatus(), ldapPassResetReason, resp.getMessage());
    }
    return response;
  }

  /**
   * Unlike the other public operations this one does not call assertStarted() itself; the private
   * helpers it calls do. With RFC 3062 the old password travels inside the extended request,
   * otherwise it is checked by a user bind before the attribute is replaced.
   */
  @Override
  public LdapChangePasswordResponse changePassword(LdapChangePasswordRequest changeReq) throws LdapAuthServiceException {
    if (changeReq == null) {
      throw new LdapAuthServiceException("Invalid authenticate: null LdapChangePasswordRequest");
    }
    if (changeReq.getUserDN() == null) {
      throw new LdapAuthServiceException("Invalid authenticate: null userDN");
    }
    if (changeReq.getPassword() == null) {
      throw new LdapAuthServiceException("Invalid authenticate: null password");
    }
    if (changeReq.getNewPassword() == null) {
      throw new LdapAuthServiceException("Invalid resetPassword: null new password");
    }

      LdapChangePasswordResponse response = null;
      if (config.isUserPasswordModifyRfc3062Enabled()) {
        response = this.changePasswordExtended(changeReq.getUserDN(), changeReq.getPassword(), changeReq.getNewPassword());
      } else {
        response = this
            .changePassword(changeReq.getUserDN(), changeReq.getPassword(), changeReq.getNewPassword());
      }
      return response;
  }


  @Override
  public LdapSetUserStatusResponse setUserSatus(LdapSetUserStatusRequest setUserStatusReq) throws LdapAuthServiceException {
    assertStarted();
    if (setUserStatusReq == null) {
      throw new LdapAuthServiceException("Invalid setUserSatus: null LdapAuthRequest");
    }
    if (setUserStatusReq.getDn() == null && setUserStatusReq.getUuidAttributeName() == null) {
      throw new LdapAuthServiceException("Invalid setUserSatus: null dn and externalId");
    }
    if (setUserStatusReq.getStatus() == null) {
      throw new LdapAuthServiceException("Invalid setUserSatus: null status");
    }
    LdapSetUserStatusResponse response = null;

    if (setUserStatusReq.getDn() == null) {
        response =  this.changeUserStatus(setUserStatusReq.getUuidAttributeName(), setUserStatusReq.getExternalId(), setUserStatusReq.getStatus());
    } else {
        // The literal "dn" makes getUser() fetch the entry directly by DN instead of searching.
        response = this.changeUserStatus("dn", setUserStatusReq.getDn(), setUserStatusReq.getStatus());
    }
    return response;
  }

  /**
   * Health probe: returns false without throwing when the service is stopped, and otherwise
   * borrows a connection to see whether it is connected.
   */
  @Override
  public boolean testLdapPool() {

    try {
      assertStarted();
    } catch (LdapAuthServiceException e1) {
      return false;
    }
    boolean canReachLdap = false;
    LDAPConnection c = null;
    // Starts true so that only an LDAPException can mark the connection for discard; this same
    // pattern recurs in every method that borrows a connection.
    boolean connectionIsUsable = true;
    try {
      c = connectionPool.getConnection();
      canReachLdap = c.isConnected();
      LOGGER.debug("LDAP conection tested connected: " + canReachLdap);
      healthReport.setCanReachLDAP(canReachLdap);
    } catch (LDAPException e) {
      connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
      healthReport.setCanReachLDAP(false);
      // The health report is set false only on LDAPException; a LifecycleException returns false
      // but leaves the report as it was.
      return canReachLdap;
    } catch (LifecycleException e) {
      LOGGER.debug("A LifecycleException happens; " +e.getMessage());
      return canReachLdap;
    } finally {
      // c is still null if getConnection() threw, so nothing is returned to the pool in that case.
      // A usable connection goes back to the pool; one left unusable by the error is discarded so
      // that the pool can replace it.
      if (c != null) {
        if (connectionIsUsable) {
          this.ldapUtils.releaseConnection(c);
        } else {
          LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
          this.ldapUtils.releaseUnusableConnection(c);
        }
        c = null;
      }
    }
    return canReachLdap;
  }

  /**
   * Confirms the entry exists, then binds as the user. A missing user yields USER_NOT_EXIST
   * without any bind attempt.
   */
  private LdapAuthnResponse authenticateByUserBind(String userDN, String password)  throws LdapAuthServiceException {
    assertStarted();
    LdapAuthnResponse response = null;

    SearchResultEntry userEntry = null;
    try {
       userEntry = this.ldapUtils.getEntityByDN(userDN);
    } catch (LdapClientException e) {
     throw new LdapAuthServiceException("Error on authenticateByUserBind(userDN, password)", e);
    }
    if (userEntry == null) {
      response = new LdapAuthnResponse(AuthStatusResponse.FAILED, LdapAuthResponseCode.Reason.USER_NOT_EXIST, userDN + " not found");
    } else {
      try {
        LDAPConnectionPool unboundIdPool = connectionPool.getLDAPConnectionPool();

        LOGGER.debug("Attempting LDAP bind: userDN=" + userDN);
        BindRequest bindRequest = new SimpleBindRequest(userDN, password);
        // bindAndRevertAuthentication binds a pooled connection as the user and then restores that
        // connection's pool identity, so other borrowers do not inherit the user's authentication.
        BindResult bindResult = unboundIdPool.bindAndRevertAuthentication(bindRequest);
        ResultCode resultCode = bindResult.getResultCode();

        if (ResultCode.SUCCESS.equals(resultCode)) {
          response = new LdapAuthnResponse(AuthStatusResponse.SUCCESS, null, null);
        } else if (ResultCode.INVALID_CREDENTIALS.equals(resultCode)) {
          // Result codes map as follows: INVALID_CREDENTIALS keeps its reason,
          // AUTHORIZATION_DENIED becomes INVALID_REQUEST, and any other non-success code is
          // reported as INVALID_CREDENTIALS.
          response = new LdapAuthnResponse(AuthStatusResponse.FAILED, LdapAuthResponseCode.Reason.INVALID_CREDENTIALS, bindResult.getDiagnosticMessage());
        } else if (ResultCode.AUTHORIZATION_DENIED.equals(resultCode)) {
          response = new LdapAuthnResponse(AuthStatusResponse.FAILED, LdapAuthResponseCode.Reason.INVALID_REQUEST, bindResult.getDiagnosticMessage());
        } else {
          response = new LdapAuthnResponse(AuthStatusResponse.FAILED, LdapAuthResponseCode.Reason.INVALID_CREDENTIALS, bindResult.getDiagnosticMessage());
        }
      } catch (LDAPException e) {
        // A failed bind often arrives as an exception from the SDK, so the same code mapping is
        // repeated here.
        ResultCode resultCode = e.getResultCode();
        String message = String.format("Unable to authenticate for user %s due to error '%s'", userDN, e.getExceptionMessage());
        if (ResultCode.INVALID_CREDENTIALS.equals(resultCode)) {
          // Reads the server message to find a more specific response code, such as an expired
          // password. When the result is more specific than plain invalid credentials, the
          // notification message carries that code's description instead of the raw server text.
          LdapAuthResponseCode ldapAuthResponse = LdapAuthResponseCode.getByErrorMessage(e.getExceptionMessage());
          response = new LdapAuthnResponse(AuthStatusResponse.FAILED, ldapAuthResponse.getReason(), ldapAuthResponse.getDescription());
          if (ldapAuthResponse != LdapAuthResponseCode.LDAP_INVALID_CREDENTIALS) {
            message = String.format("Unable to authenticate for user %s due to error '%s'", userDN, ldapAuthResponse.getDescription());
          }
        } else if ( ResultCode.AUTHORIZATION_DENIED.equals(resultCode)) {
          response = new LdapAuthnResponse(AuthStatusResponse.FAILED, LdapAuthResponseCode.Reason.INVALID_REQUEST, e.getExceptionMessage());
        } else {
          // Any other result code is treated as an infrastructure error and propagates without a
          // notification event.
          throw new LdapAuthServiceException("Error on authenticateByUserBind "+e.getMessage(), e);
        }
        // Sent only for the two handled credential and authorization outcomes, after the response
        // has been built.
        this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_EXCEPTION, message, userDN));
      } catch (LifecycleException e) {
        throw new LdapAuthServiceException("Error on authenticateByUserBind "+e.getMessage(), e);
      }
    }
    return response;
  }

  /**
   * Writes the new password by replacing the password attribute directly, using the pool's own
   * bound identity, so no old password is checked here. Callers that need verification bind the
   * user first.
   */
  private LdapChangePasswordResponse changePasswordByDN(String userDn, String newPassword) throws LdapAuthServiceException {
    assertStarted();
    LdapChangePasswordResponse response = null;
    LDAPConnection c = null;
    boolean connectionIsUsable = true;
    try {
      c = connectionPool.getConnection();
      SearchResultEntry entry = this.ldapUtils.getEntityByDN(userDn);
      if (entry == null) {
        response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.INVALID_REQUEST, "User with DN: " + userDn + " not exist");
      } else {

        // The configured hash algorithm decides both the encoding and the attribute name:
        // UNICODEPWD writes unicodePwd, and every other encoding writes userPassword.
        LdapPasswordEncoding encoding = LdapPasswordEncoding.getAlgorithm(config.getUserPasswordHashAlgorithm());
        String passwordAttrName = "userPassword";
        if (LdapPasswordEncoding.UNICODEPWD.equals(encoding)) {
          passwordAttrName = "unicodePwd";
        }

        LOGGER.debug(String.format("Using LDAP password encoding: '%s', password attribute name: '%s', userDN=%s", encoding.getName(), passwordAttrName, userDn));

        String encodedPassword = EncodingUtils.encodePassword(newPassword, encoding);
        // An empty encoding result stops the change with INVALID_REQUEST before any modify is
        // sent.
        if (StringUtils.isEmpty(encodedPassword)) {
          LOGGER.debug("encodedPassword is null: aborting change password attempt: userDN=" +userDn);
          response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.INVALID_REQUEST, "Password encoding failed for user with DN: " + userDn);
        } else {
          // The unicodePwd value holds its UTF-16LE bytes one per char, so it is sent as those bytes.
          Modification modification = LdapPasswordEncoding.UNICODEPWD.equals(encoding)
              ? new Modification(ModificationType.REPLACE, passwordAttrName, encodedPassword.getBytes(StandardCharsets.ISO_8859_1))
              : new Modification(ModificationType.REPLACE, passwordAttrName, encodedPassword);
          LOGGER.debug("change password attempt: userDN=" + userDn);
          // A single REPLACE modification means the attribute ends up holding only the new value,
          // whatever values it held before.
          LDAPResult result = c.modify(userDn, modification);
          ResultCode resultCode = result.getResultCode();
          if (ResultCode.SUCCESS.equals(resultCode)) {
            LOGGER.debug("SUCCESS on change password attempt: userDN=" +userDn);
            response = new LdapChangePasswordResponse(AuthStatusResponse.SUCCESS, null, null);
          } else {
            LOGGER.debug("FAILED on change password attempt: userDN=" + userDn);
            response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.UNDEFINED, result.getDiagnosticMessage());
          }
      }
      }

    } catch (LDAPException e) {
      // Decides before rethrowing whether the finally block returns the connection to the pool or
      // discards it.
      connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
      throw new LdapAuthServiceException("Error on changePasswordByDN "+e.getMessage(), e);
    } catch (LifecycleException e) {
      throw new LdapAuthServiceException("Error on changePasswordByDN "+e.getMessage(), e);
    } catch (LdapClientException e) {
      throw new LdapAuthServiceException("Error on changePasswordByDN "+e.getMessage(), e);
    } catch (UnsupportedEncodingException e) {
      throw new LdapAuthServiceException("Error on changePasswordByDN "+e.getMessage(), e);
    } finally {
      if (c != null) {
        if (connectionIsUsable) {
          this.ldapUtils.releaseConnection(c);
        } else {
          LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
          this.ldapUtils.releaseUnusableConnection(c);
        }
        c = null;
      }
    }
    return response;
  }

  /**
   * Self-service change: checks that the entry exists and that the new password is non-empty, then
   * verifies the old password by binding and writes the new one through changePasswordByDN.
   */
  private LdapChangePasswordResponse changePassword(String userDN, String password, String newPassword) throws LdapAuthServiceException {
    assertStarted();
    boolean authenticated = false;
    LdapChangePasswordResponse response = null;
    SearchResultEntry userEntry = null;
    try {
      userEntry = this.ldapUtils.getEntityByDN(userDN);
    } catch (LdapClientException e) {
      throw new LdapAuthServiceException("Error on authenticateByUserBind(userDN, password)", e);
    }

    if (userEntry == null) {
      response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.INVALID_REQUEST, "User "+userDN+" not found");
      return response;
    }
    if (StringUtils.isEmpty(newPassword)) {
      response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.INVALID_REQUEST, "User "+userDN+", new password is empty :"+newPassword);
      return response;
    }
      LdapAuthnResponse resp = this.authenticateByUserBind(userDN, password);

      // Besides a successful bind, EXPIRED_PASSWORD and PASSWORD_MUST_CHANGE also allow the write,
      // so a user whose password has expired or must be changed can still set a new one.
      if (AuthStatusResponse.SUCCESS.equals(resp.getStatus()) || LdapAuthResponseCode.Reason.EXPIRED_PASSWORD.equals(resp.getReason()) ||
          LdapAuthResponseCode.Reason.PASSWORD_MUST_CHANGE.equals(resp.getReason())) {
        response = this.changePasswordByDN(userDN, newPassword);
      } else {
        // Any other bind failure is converted into a change-password response and nothing is
        // written.
        response = new LdapChangePasswordResponse(resp);
        return response;
      }

      return response;
  }

  /**
   * Sets the password through the RFC 3062 extended operation, sending the new password
   * and the old one when given. Failures raise a notification event.
   */
  private LdapChangePasswordResponse changePasswordExtended(String userDn, String oldPassword, String newPassword) throws LdapAuthServiceException {
    assertStarted();
    LdapChangePasswordResponse response = null;

    // Catches both null and empty DNs before a connection is borrowed, returning a FAILED response
    // instead of throwing.
    if (StringUtils.isEmpty(userDn)) {
      response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.INVALID_REQUEST , "User DN is empty :"+userDn);
      return response;
    }

    LDAPConnection c = null;
    boolean connectionIsUsable = true;
    try {
      c = connectionPool.getConnection();
      SearchResultEntry entry = this.ldapUtils.getEntityByDN(userDn);
      if (entry == null) {
        response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.INVALID_REQUEST, "User with DN: " + userDn + " not exist");
      } else {

        LdapPasswordEncoding encoding = LdapPasswordEncoding.getAlgorithm(config.getUserPasswordHashAlgorithm());

        LOGGER.debug(String.format("Using LDAP password encoding: '%s'", encoding.getName()));

        // The encoding result only decides whether to go on; the extended request below is built
        // from newPassword itself.
        String encodedPassword = EncodingUtils.encodePassword(newPassword, encoding);
        if (StringUtils.isEmpty(encodedPassword)) {
          String message = String.format("Password encoding failed for user with DN: %s", userDn);
          response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.INVALID_REQUEST, message);
          this.notificationServiceManager.sendEvent(
              new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION, message, userDn));
        } else {
          // RFC 3062 password modify extended operation
          PasswordModifyExtendedRequest passwordModifyRequest =
              new PasswordModifyExtendedRequest(entry.getDN(), oldPassword, newPassword);
          LDAPResult result = c.processExtendedOperation(passwordModifyRequest);

          ResultCode resultCode = result.getResultCode();
          if (ResultCode.SUCCESS.equals(resultCode)) {
            response = new LdapChangePasswordResponse(AuthStatusResponse.SUCCESS, null, null);
          } else {
            String message = String.format("Unable to change password for user %s due to error '%s'", userDn, result.getDiagnosticMessage());
            response = new LdapChangePasswordResponse(AuthStatusResponse.FAILED, LdapChangePasswordResponse.Reason.UNDEFINED, message);
            this.notificationServiceManager.sendEvent(
                new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_NOTIFICATION, message, userDn));
          }
        }
      }

    } catch (LDAPException e) {
      // Also emits an exception event before rethrowing, so the failure is reported even when the
      // caller only sees the thrown exception.
      connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
      String message = String.format("Unable to change password for user %s due to error '%s'", userDn, e.getExceptionMessage());
      this.notificationServiceManager.sendEvent(
          new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_EXCEPTION, message));
      throw new LdapAuthServiceException("Error on changePasswordByDN "+message, e);
    } catch (LifecycleException e) {
      throw new LdapAuthServiceException("Error on changePasswordByDN "+e.getMessage(), e);
    } catch (LdapClientException e) {
      throw new LdapAuthServiceException("Error on changePasswordByDN "+e.getMessage(), e);
    } catch (UnsupportedEncodingException e) {
      throw new LdapAuthServiceException("Error on changePasswordByDN "+e.getMessage(), e);
    } finally {
      if (c != null) {
        if (connectionIsUsable) {
          this.ldapUtils.releaseConnection(c);
        } else {
          LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
          this.ldapUtils.releaseUnusableConnection(c);
        }
        c = null;
      }
    }
    return response;
  }

  /**
   * Resolves the user to a DN with getUser(), then sets the account-disabled state through the
   * password policy state extended operation. A missing user or a null status returns FAILED
   * rather than throwing.
   */
  private LdapSetUserStatusResponse changeUserStatus(String fieldName, String fieldValue, AccountStatus status) throws LdapAuthServiceException {
    assertStarted();
    LdapSetUserStatusResponse response = null;
    User u = this.getUser(fieldName, fieldValue);
    if (u == null) {
      response = new LdapSetUserStatusResponse(LdapSetUserStatusResponse.Status.FAILED, LdapSetUserStatusResponse.Reason.USER_NOT_EXIST, "User not found");

    } else if (status == null) {
      response = new LdapSetUserStatusResponse(LdapSetUserStatusResponse.Status.FAILED, LdapSetUserStatusResponse.Reason.UNKNOWN_STATUS, "Status not supported");
    } else {
      String dn = u.get(User.StaticField.DN);
      PasswordPolicyStateOperation stateOperation = null;
      // Only ACTIVE enables the account; every other AccountStatus value disables it.
      if (AccountStatus.ACTIVE.equals(status)) {
        stateOperation = PasswordPolicyStateOperation.createSetAccountDisabledStateOperation(false);
      } else {
        stateOperation = PasswordPolicyStateOperation.createSetAccountDisabledStateOperation(true);
      }
      LDAPConnection c = null;
      boolean connectionIsUsable = true;
      try {
        c = connectionPool.getConnection();
        PasswordPolicyStateExtendedRequest pwpStateRequest = new PasswordPolicyStateExtendedRequest(dn, stateOperation);

        // The cast relies on the SDK returning the password policy state result type for this
        // request.
        PasswordPolicyStateExtendedResult pwpStateResult =
            (PasswordPolicyStateExtendedResult) c.processExtendedOperation(pwpStateRequest);

        if (pwpStateResult.getResultCode() == ResultCode.SUCCESS) {
          // The returned disabled state is only logged; success is decided by the result code
          // alone.
          boolean isDisabled = pwpStateResult.getBooleanValue(1);

          if (isDisabled) {
            LOGGER.debug("The user account has been disabled: " + dn);
          } else {
            LOGGER.debug("The user account is not disabled: " + dn);
          }
          response = new LdapSetUserStatusResponse(LdapSetUserStatusResponse.Status.SUCCESS, null, null);
        } else {
          LOGGER.debug("FAILED: " + pwpStateResult.getDiagnosticMessage());
          // On failure the message field carries the result code's name, not the diagnostic
          // message, which only goes to the debug log.
          response = new LdapSetUserStatusResponse(LdapSetUserStatusResponse.Status.FAILED,
              LdapSetUserStatusResponse.Reason.UNKNOWN, pwpStateResult.getResultCode().getName());
        }
      } catch (LDAPException e) {
        connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
        throw new LdapAuthServiceException("changeUserStatus LDAP Error: " + e.getExceptionMessage(), e);
      } catch (LifecycleException e) {
        throw new LdapAuthServiceException("Error on changeUserStatus(field, value, Status)", e);
      } finally {
        if (c != null) {
          if (connectionIsUsable) {
            this.ldapUtils.releaseConnection(c);
          } else {
            LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
            this.ldapUtils.releaseUnusableConnection(c);
          }
          c = null;
        }
      }
    }
    return response;
  }

  /**
   * Rejects a null or whitespace-only field or value before borrowing a connection, then returns
   * the user built from the matched entry, or null when nothing matched.
   */
  public User getUser(String field, String value) throws LdapAuthServiceException {
    assertStarted();
    if (field == null) {
      throw new LdapAuthServiceException("Invalid getUser request: null field user");
    }
    if ("".equals(field.trim())) {
      throw new LdapAuthServiceException("Invalid getUser request: zero length field");
    }
    if (value == null) {
      throw new LdapAuthServiceException("Invalid getUser request: null User value");
    }
    if ("".equals(value.trim())) {
      throw new LdapAuthServiceException("Invalid getUser request: zero length value");
    }
    // Only these attributes are requested on the search path; the direct DN path does not use this
    // list.
    String[] attrNames = {"dn", "userPassword"};
    User u = null;
    LDAPConnection c = null;
    boolean connectionIsUsable = true;
    try {
      c = connectionPool.getConnection();
      SearchResultEntry entry = null;
      // The field name is compared ignoring case, so "DN" and "dn" both take the direct lookup.
      if ("dn".equalsIgnoreCase(field)) {
        entry = this.ldapUtils.getEntityByDN(value);
      } else {
        String baseDN = config.getBaseDN();
        Filter filter = this.ldapUtils.createUserSearchFilter(field, value);
        LOGGER.debug("Searching for get user by field with filter: " + filter.toNormalizedString());
        // Subtree search under the configured base DN. searchForEntry yields null when nothing
        // matches and throws an LDAPException when more than one entry matches, so a non-unique
        // value becomes an error, not a pick.
        entry = c.searchForEntry(baseDN, SearchScope.SUB, filter, attrNames);
      }
      if (entry != null) {
        u = this.ldapUtils.createUserforAuthentication(entry.getDN(), entry);
      }
    } catch (LDAPException e) {
      connectionIsUsable = ResultCode.isConnectionUsable(e.getResultCode());
      throw new LdapAuthServiceException("Error on getUser(field, value)", e);
    } catch (LifecycleException e) {
      throw new LdapAuthServiceException("Error on getUser(field, value)", e);
    } catch (LdapClientException e) {
      throw new LdapAuthServiceException("Error on getUser(field, value)", e);
    } finally {
      if (c != null) {
        if (connectionIsUsable) {
          this.ldapUtils.releaseConnection(c);
        } else {
          LOGGER.debug("Releasing unusable LDAPConnection from pool: replacing with a new connection");
          this.ldapUtils.releaseUnusableConnection(c);
        }
        c = null;
      }
    }
    return u;
  }

  /**
   * Guard called at the top of most operations and helpers; it throws while the flag is false,
   * including after stop().
   */
  private void assertStarted() throws LdapAuthServiceException {
    if (!started) {
      throw new LdapAuthServiceException("UnboundidLdapAuthService is not started");
    }
  }

}
