/*
 * Runs one sync pass for a single organizational unit. It searches all matching users under the
 * OU, drops entries that lie in excluded OUs, and batches the rest into queues of
 * maxEntriesPerWorker. Each batch is submitted as a GetUsersWorker to a fixed-size thread pool.
 * The receiver is initialised with this manager, gets users from the worker threads, and gets
 * onCompleted only when neither a search error nor an interrupt occurred. cancel sets both a local
 * flag, which the manager's loops check, and a CancelFlag shared by every worker it created. The
 * pool is shut down at the end of run, so each instance serves a single run.
 */
package com.talvalor.ldc.ldap;

import com.talvalor.ldc.config.FieldsConfiguration;
import com.talvalor.ldc.event.NotificationEvent;
import com.talvalor.ldc.event.NotificationEventService;
import com.talvalor.ldc.event.NotificationServiceManager;
import com.talvalor.ldc.model.Cancelable;
import com.talvalor.ldc.model.UserReceiver;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.service.ServiceProviderException;
import com.talvalor.ldc.util.JvmUtil;
import com.talvalor.ldc.util.StringUtils;
import com.talvalor.ldc.util.UserUtils;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gets an LDAP structure (Organization Unit DN) and
 * starts threads to build Users using the local LDAP Utilities class.
 */
public class GetUsersWorkerManager implements Runnable, Cancelable {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetUsersWorkerManager.class);

    private final UnboundIdLdapClientConfig ldapClientConfig;
    private final UserReceiver userReceiver;
    private final String ouDN;
    private final List<String> ouExcludedList;
    private final FieldsConfiguration fieldsConfig;
    private final UnboundIdLdapClient ldapClient;
    /**
     * Filter applied to the OU search; only entries it matches reach the workers.
     */
    private final Filter usersSearchFilter;

    /**
     * Pool size and batch size after the defaults in the constructor are applied, so both are
     * always at least 2.
     */
    private final int maxWorkerThreads;
    private final int maxEntriesPerWorker;
    /**
     * Created in the constructor and shut down by run; all workers of this manager share it.
     */
    private final ExecutorService executorService;

    private NotificationServiceManager notificationServiceManager;

    private final UnboundIdUserHelper userHelper;  // for buildUserFromEntry

    // run and cancel state
    private boolean running;
    /**
     * Checked by run before the search, while entries are queued, and while waiting for workers;
     * set only by cancel.
     */
    private boolean cancelled;
    /**
     * One instance handed to every worker, so a single cancel reaches all of them.
     */
    private CancelFlag cancelFlag;

    /**
     * Class Constructor.
     *
     * @param ldapClientConfig
     * @param userReceiver
     * @param ouDN
     * @param ouExcludedList
     * @param fieldsConfig
     * @param connectionPool
     * @param ldapClient
     * @param usersSearchFilter
     * @param groupService
     * @param maxWorkerThreads
     * @param maxEntriesPerWorker
     * @throws LdapClientException
     */
    public GetUsersWorkerManager(final UnboundIdLdapClientConfig ldapClientConfig,
                                 final UserReceiver userReceiver,
                                 final String ouDN,
                                 final List<String> ouExcludedList,
                                 final FieldsConfiguration fieldsConfig,
                                 final UnboundIdLdapConnectionPool connectionPool,
                                 final UnboundIdLdapClient ldapClient,
                                 final Filter usersSearchFilter,
                                 final GroupService groupService,
                                 final int maxWorkerThreads,
                                 final int maxEntriesPerWorker)
            throws LdapClientException {

        // check parms
        if (ldapClientConfig == null) {
            // ouExcludedList, maxWorkerThreads and maxEntriesPerWorker are not checked here; the
            // two numbers get defaults below.
            throw new LdapClientException("null ldapClientConfig");
        }
        if (userReceiver == null) {
            throw new LdapClientException("null UserReceiver");
        }
        if (ouDN == null) {
            throw new LdapClientException("null Organization Unit DN");
        }
        if (fieldsConfig == null) {
            throw new LdapClientException("null FieldsConfiguration");
        }
        if (connectionPool == null) {
            throw new LdapClientException("null LDAP Connection Pool");
        }
        if (ldapClient == null) {
            throw new LdapClientException("null LDAP Utilities");
        }
        if(usersSearchFilter == null) {
            throw new LdapClientException("null LDAP Users Search Filter");
        }
        if(groupService == null) {
            throw new LdapClientException("null LDAP Group Service");
        }
        try {
            // The notification manager is fetched at construction, so a lookup failure surfaces as
            // an LdapClientException before any search or thread starts.
            this.notificationServiceManager = NotificationEventService.getInstance().getNotificationServiceManager();
        } catch (ServiceProviderException e) {
            LOGGER.error("Error on obtain  notificationServiceManager", e);
            throw new LdapClientException("Error on get notificationServiceManager", e);
        }
        this.ldapClientConfig = ldapClientConfig;
        this.userReceiver = userReceiver;
        this.ouDN = ouDN;
        this.ouExcludedList=ouExcludedList;
        this.fieldsConfig = fieldsConfig;
        this.ldapClient = ldapClient;
        this.usersSearchFilter = usersSearchFilter;

        // Values of 1 or less are replaced: maxWorkerThreads=1 or 0 becomes 5, and
        // maxEntriesPerWorker=1 becomes 1000, so a value of exactly 1 cannot be configured.
        this.maxWorkerThreads = maxWorkerThreads>1 ? maxWorkerThreads : 5;
        this.maxEntriesPerWorker = maxEntriesPerWorker>1 ? maxEntriesPerWorker : 1000;

        LinkedBlockingQueue<Runnable> workerQueue = new LinkedBlockingQueue<>();
        // Core and maximum size are equal and the queue is unbounded. Every submit is accepted, at
        // most maxWorkerThreads workers run at once, and extra workers wait in workerQueue.
        this.executorService = new ThreadPoolExecutor(this.maxWorkerThreads, this.maxWorkerThreads, 2, TimeUnit.SECONDS, workerQueue);

        this.running = false;
        this.cancelFlag = new CancelFlag();
        this.cancelled = false;

        // A single helper is shared by all workers of this run, so buildUserFromEntry is called
        // from several threads at once.
        this.userHelper = new UnboundIdUserHelper(groupService);
    }

    /**
     * This method:
     *  Gets all the LDAP entries under Organization Unit DN
     *  Spawns threads to handle each entry
     */
    @Override
    public void run() {
        // set current status running
        if (this.cancelled) {        // if already cancelled, do not start
            LOGGER.debug("NOT starting GetUsersWorkerManager: run has been canceled.");
            this.running = false;
            return;
        }
        LOGGER.debug("Starting new GetUsersWorkerManager");
        this.running = true;

        // get search fields array : start with the configuration fields and add the UUID attribute
        String uuidAttrName = this.ldapClientConfig.getUuidAttributeName();
        String[] fieldNames = this.fieldsConfig.getFieldNameArray();
        ArrayList<String> searchFieldsList = new ArrayList<>();
        Collections.addAll(searchFieldsList, fieldNames);
        // The UUID attribute must come back from the search even when it is not a configured
        // field. Example: fields {mail, cn} with UUID attribute objectGUID requests mail, cn and
        // objectGUID. The workers still get only the configured fieldNames plus the UUID name
        // separately.
        if (!StringUtils.containsString(fieldNames, uuidAttrName, true)) {
            searchFieldsList.add(uuidAttrName);
        }
        LOGGER.debug("run(): uuidAttrName=" + uuidAttrName);
        String[] searchFields = searchFieldsList.toArray(new String[searchFieldsList.size()]);
        if (searchFields != null) {
            for (String field : searchFields) {
                LOGGER.debug("run(): searchField=" + field);
            }
        }

        // set error flag
        boolean errorFlag = false;

        // init the user receiver
        this.userReceiver.init(this);

        // start processing OU DN
        LOGGER.debug("Processing ouDN=" + this.ouDN);
        // A cancel before the search skips it, but run still goes on to the shutdown and wait
        // below and, with no error set, still calls onCompleted.
        if (this.cancelled) {  // check for cancel
            LOGGER.debug("canceling GetUsersWorkerManager");
        } else {
            int numOUEntries = 0;
            int ouTotal = 0;
            try {
                LOGGER.info("Starting search on OU DN=" + this.ouDN);
                // The whole result list is held in memory before any worker is submitted, which is
                // why the memory footprint is logged right after.
                List<SearchResultEntry> searchResultEntryList = this.ldapClient.searchUsersByOU(this.ouDN, this.usersSearchFilter,searchFields);
                LOGGER.info("After searchUsersByOU(): " + JvmUtil.getCurrentMemoryFootprintMessage());
                if (searchResultEntryList != null) {
                    numOUEntries = searchResultEntryList.size();
                }
                LOGGER.info("Search on OU DN=" + this.ouDN + " returned " + numOUEntries + " Entries");

                LOGGER.debug("Starting workers to sift " + numOUEntries + " Entries for OU DN=" + this.ouDN);
                // The health count uses the raw search size, so it includes entries that are later
                // skipped as excluded.
                HealthReport.getInstance().addDirectoryUserCount(numOUEntries);

                // Only this OU counts as selected, so an entry is kept unless isUserOUSelected
                // rejects it against ouExcludedList.
                List<String> ouSelected = Arrays.asList(new String[]{this.ouDN});  // list with a single OU  (this OU) presently passed to UserUtils.isUserOUSelected()
                // setup the initial worker queue
                int counter = 0;
                Queue<SearchResultEntry> sreQueue = new ConcurrentLinkedQueue<>();
                for (SearchResultEntry entry : searchResultEntryList) {
                    if (this.cancelled) {  // check for cancel
                        LOGGER.debug("run(): canceling GetUsersWorkerManager");
                        break;
                    }
                    // Skipped entries do not advance counter, so batch boundaries count only
                    // accepted entries.
                    if (!UserUtils.isUserOUSelected(entry.getDN(), ouSelected,ouExcludedList)) {
                        continue; // skip entries in excluded OUs
                    }
                    sreQueue.add(entry);
                    counter++;
                    ouTotal++;

                    // when reached the maximum entries per worker, kick off the worker and reset the queue
                    if (counter % this.maxEntriesPerWorker == 0) {
                        GetUsersWorker worker = new GetUsersWorker(sreQueue, this.userReceiver, this.userHelper, fieldNames, this.ldapClientConfig.getUuidAttributeName(), this.cancelFlag);
                        this.executorService.submit(worker);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("run(): finished queueing worker for OU DN=" + this.ouDN + ", num entries=" + sreQueue.size() + ", " + JvmUtil.getCurrentMemoryFootprintMessage());
                        }
                        // reset the queue for next round
                        sreQueue = new ConcurrentLinkedQueue<>();
                    }
                }

                // check for remaining queued entries
                if (!this.cancelled && sreQueue.size() > 0) {
                    GetUsersWorker worker = new GetUsersWorker(sreQueue, this.userReceiver, this.userHelper, fieldNames, this.ldapClientConfig.getUuidAttributeName(), this.cancelFlag);
                    this.executorService.submit(worker);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("run(): finished queueing worker for OU DN=" + this.ouDN + ", num entries=" + sreQueue.size() + ", " + JvmUtil.getCurrentMemoryFootprintMessage());
                    }
                }
                if (numOUEntries > 0) {
                    LOGGER.info("Started workers to sift " + numOUEntries + " Entries for OU DN=" + this.ouDN);
                }
            } catch (LdapClientException e) {   // catch Exception from searching for Users under OU DN
                this.userReceiver.onError(new LdapClientException("LDAPClientException on LDAP sift", e)); // report the error
                errorFlag = true;
                String message = String.format("Canceling LDAP sift while searching for Users on OU DN=: %s, Caused by: %s", this.ouDN, e.getMessage());
                LOGGER.error(message);
                this.notificationServiceManager.sendEvent(new NotificationEvent(NotificationEvent.EventType.LDAP_CONNECTOR_EXCEPTION, message));
                this.cancel();
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("run(): finished queueing all workers for OU DN=" + this.ouDN + ", total for OU=" + ouTotal + ", " + JvmUtil.getCurrentMemoryFootprintMessage());
            }
        }

        // All entries for the OU DN have been queued for processing. The threads are processing them.

        // Now, we need to wait until all workers are finished
        this.executorService.shutdown();
        LOGGER.info("run(): waiting for workers to finish");
        boolean terminated = false;
        // The loop polls every 100 ms so that a cancel is noticed while waiting. On cancel,
        // shutdownNow removes workers that have not started and interrupts running ones. The break
        // means run does not wait for those running workers to end.
        do {
            try {
                // check for cancel
                if (this.cancelled) {
                    List<Runnable> workerRunnableList = this.executorService.shutdownNow();
                    int numCanceled = 0;
                    if (workerRunnableList != null) {
                        numCanceled = workerRunnableList.size();
                    }
                    LOGGER.info("run(): canceled with " + numCanceled + " Workers still queued");
                    break;  // break from do loop
                }
                terminated = executorService.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOGGER.warn("run(): stopped because InterruptedException " + e.getMessage());
                errorFlag = true;
            }
            LOGGER.debug("run(): workers terminated=" + terminated);
        } while (!terminated);   // end of while !terminated loop - end of worker setup and scheduling

        // finished processing all entries for the OU DN
        // if no error,  call onCompleted()
        if (!errorFlag) {
            this.userReceiver.onCompleted();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("run(): Exiting GetUsersWorkerManager: cancelled=" + cancelled + ", terminated=" + terminated + ", errorFlag=" + errorFlag + ", " + JvmUtil.getCurrentMemoryFootprintMessage());
        }
    }

    @Override
    public void cancel() {
        LOGGER.debug("GetUsersWorkerManager: cancel invoked");
        // The local flag stops the manager's own loops, and the shared flag makes every worker
        // stop before its next entry.
        this.cancelled = true;
        this.cancelFlag.cancel();
        LOGGER.debug("GetUsersWorkerManager: cancel flag set");
    }

    public boolean isRunning() {
        return this.running;
    }
}
