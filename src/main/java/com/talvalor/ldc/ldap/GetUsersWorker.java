/*
 * Processes one queue of LDAP search entries on a single thread. Each entry is turned into a User
 * by UnboundIdUserHelper and passed to UserReceiver.onNext. Each entry gets up to MAX_TRIES
 * attempts. If every attempt fails, the receiver's onError gets the last exception and the worker
 * stops, leaving any later entries in the queue unprocessed. The shared CancelFlag is checked
 * before starting and before each entry, so a cancel takes effect between entries and never part
 * way through one.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.UserReceiver;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gets a Queue of LDAP Entries and constructs
 * User objects within a dedicated thread.
 */
public class GetUsersWorker implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetUsersWorker.class);

    /**
     * Attempts per entry; with 3, an entry that fails three times in a row ends the whole worker
     * rather than only being skipped.
     */
    private static final int MAX_TRIES = 3; // max number of attempts to process users (circuit breaker)

    private final Queue<SearchResultEntry> sreQueue;
    private final UserReceiver userReceiver;
    private final String[] fieldNames;
    private final String uuidAttrName;
    private final CancelFlag cancelFlag;
    private final UnboundIdUserHelper userHelper;
    /**
     * Volatile so that other threads calling isRunning see the value most recently written by the
     * worker thread.
     */
    private volatile boolean running;

    /**
     * Class Constructor
     *
     * @param sreQueue
     * @param userReceiver
     * @param userHelper
     * @param fieldNames
     * @param uuidAttrName
     * @param cancelFlag
     * @throws LdapClientException
     */
    public GetUsersWorker(Queue<SearchResultEntry> sreQueue, final UserReceiver userReceiver, final UnboundIdUserHelper userHelper, String[] fieldNames, String uuidAttrName, final CancelFlag cancelFlag) throws LdapClientException {
        // check params
        if (sreQueue == null) {
            // Every dependency is checked here, so run can use them without null checks.
            throw new LdapClientException("null SearchResultEntry Queue");
        }
        if (userReceiver == null) {
            throw new LdapClientException("null UserReceiver");
        }
        if (fieldNames == null) {
            throw new LdapClientException("null fieldNames");
        }
        if (cancelFlag == null) {
            throw new LdapClientException("null CancelFlag");
        }
        if (userHelper == null) {
            throw new LdapClientException("null user Helper");
        }
        if (uuidAttrName == null) {
            throw new LdapClientException("null uuidAttrName");
        }
        this.sreQueue = sreQueue;
        this.userReceiver = userReceiver;
        this.fieldNames = fieldNames;
        this.cancelFlag = cancelFlag;
        this.userHelper = userHelper;
        this.uuidAttrName = uuidAttrName;
        this.running = false;
    }

    /**
     * This method:
     *  Takes the LDAP entries from the queue
     *  reads each entry, creates a User object and passes it to the UserReceiver
     */
    @Override
    public void run() {
        // A worker that is already cancelled when the executor starts it does no work and reports
        // nothing to the receiver.
        if (cancelFlag.isCancelled()) {
            LOGGER.warn("Not starting GetUsersWorker: it has been cancelled.");
            this.running = false;
            return;
        }
        LOGGER.debug("Starting new GetUsersWorker: Queue size=" + sreQueue.size());
        this.running = true;
        // The size check guarantees that remove() below has an element, so it does not throw
        // NoSuchElementException.
        while (sreQueue.size() > 0) {
            if (cancelFlag.isCancelled()) {
                LOGGER.debug("Canceling GetUsersWorker");
                break;
            }
            SearchResultEntry sre = sreQueue.remove();
            String userDN = sre.getDN();
            LOGGER.debug("Handle user with DN=" + userDN + ", Remaining queue size=" + sreQueue.size());
            Exception lastException=null;
            boolean success=false;
            // Example: if the first attempt throws and the second succeeds, onNext is called once,
            // lastException is cleared and the third attempt never runs.
            for (int tryCount=1; !success && tryCount<=MAX_TRIES; tryCount++) {
                try {
                    if (tryCount > 1) {
                        LOGGER.debug("Retry creating user with DN=" + userDN + ", try=" + tryCount);
                    }
                    User u = userHelper.buildUserFromEntry(userDN, this.fieldNames, sre, this.uuidAttrName);
                    // An exception thrown by onNext also counts as a failed attempt, so the same
                    // entry is rebuilt and passed to the receiver again on the next try.
                    userReceiver.onNext(u);
                    success = true;
                    lastException = null;
                    break; // break out of retry loop
                } catch (LdapClientException e) {
                    LOGGER.warn("Error creating user with DN=" + userDN + ", msg=" + e.getMessage());
                    lastException = e;
                    // continue to next attempt
                } catch (Exception e) {
                    LOGGER.warn(" Error during processing user with DN=" + userDN + ", msg=" + e.getMessage());
                    lastException = e;
                    // continue to next attempt
                }
            }
            // Reached only after MAX_TRIES failures. The receiver gets the last failure, and the
            // break abandons the rest of this worker's queue.
            if (!success) {
                LOGGER.error("GetUsersWorker: circuit breaker: exiting after " + MAX_TRIES + " tries to create and process User with DN=" + userDN, lastException);
                this.userReceiver.onError(lastException);
                break;
            }
        }

        // Also reached after a cancel or an abandoned entry, so running is false whenever run
        // returns.
        LOGGER.debug("Exiting GetUsersWorker");
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }
}
