/*
 * Collects the connector's runtime health in one process-wide object and renders it as a
 * plain-text report. Callers get the single instance from getInstance and choose the active or
 * passive profile with init or setProfile. They then feed it sync lifecycle events
 * (registerStartSync, registerFinishSift), counters and error reports, most of which are forwarded
 * to the nested SuperMuxHealth, SyncUserHealth, DirectoryHealth and base health objects. A static
 * read-write lock guards most of the report's own fields: their setters take the write lock, and
 * toString holds the read lock while the private build helpers append each section. The user
 * queue, directory and next-full-sync sections appear only under the ACTIVE profile.
 */
package com.talvalor.ldc.model.health;

import com.talvalor.ldc.connector.LdapConnectorProfile;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthReport {

    /**
     * Threshold for the per-error user list. When an error's unique user count is at most 10, the
     * report says it lists all of that error's users. Above 10, it says it lists the top users out
     * of the total.
     */
    public static final int SYNC_USER_HEALTH_ERROR_MAX_USER_COUNT = 10;
    public static final int SYNC_USER_HEALTH_ERROR_MAX_COUNT_FOR_EACH_CATEGORY = 20;
    /**
     * Both separators are 75 characters wide. They are written after every section and after each
     * error entry to keep blocks visually aligned.
     */
    public static final String SEPARATOR_ASTERISK = StringUtils.repeat("*", 75);
    public static final String SEPARATOR_LINE = StringUtils.repeat("-", 75);
    /**
     * "hh" together with "a" gives a 12-hour clock with an AM/PM marker, so 14:05:09 prints as
     * 02:05:09 PM. The pattern carries no time zone.
     */
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd hh:mm:ss a";
    /**
     * Built once and shared. DateTimeFormatter is immutable, so concurrent report builds can use
     * it without the lock.
     */
    public static final DateTimeFormatter LDT_FOMATTER = DateTimeFormatter.ofPattern(TIMESTAMP_PATTERN);

    private static final Logger LOGGER = LoggerFactory.getLogger(HealthReport.class);
    private HealthBase connectorHealth;
    private SuperMuxHealth superMuxHealth;
    private SyncUserHealth syncUserHealth;
    private UserHealthBase commandHandlerHealth;
    private DirectoryHealth directoryHealth;
    private LdapConnectorProfile profile;
    /**
     * Written by setState and read by isState. It is not printed anywhere in the report.
     */
    private boolean state;

    /**
     * Read and written without taking the lock, unlike most other scalar fields here.
     */
    private String token;

    private String machineName;

    /**
     * Stamped with the current time each time init runs.
     */
    private LocalDateTime lastFirstScan;

    /**
     * Null until the first ACTIVE registerStartSync or setLastUserSync call. The footer treats
     * null as "next sync shortly" and otherwise uses this time to estimate the next run.
     */
    private LocalDateTime lastUserSync;
    /**
     * Starts at zero, so until setSyncInterval runs any elapsed time makes the footer's
     * remaining-time estimate negative.
     */
    private Duration syncInterval;
    private boolean currentlySyncing;
    /**
     * Atomic so producers and consumers of the user queue can adjust it concurrently without the
     * read-write lock.
     */
    private AtomicInteger userQueueCount;
    private String directoryId;
    private String connectorId;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly constructed report.
     */
    private static volatile HealthReport instance;

    /**
     * Static, but only one instance ever exists, so it effectively guards that instance. Writers
     * are exclusive, while any number of report builds may read at once.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();


    private HealthReport() {
        connectorHealth = new HealthBase();
        superMuxHealth = new SuperMuxHealth();
        syncUserHealth = new SyncUserHealth();
        commandHandlerHealth = new UserHealthBase();
        directoryHealth = new DirectoryHealth();
        syncInterval = Duration.ZERO;
        userQueueCount = new AtomicInteger(0);
        try {
            // The host name is looked up once, at construction. On failure the field falls back to
            // "unknown", so getMachineName does not return null through this path.
            machineName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.debug("Hostname of local machine could not be obtained");
            machineName = "unknown";
        }
    }

    /**
     * Lazy initialized singleton obtaining
     * @return instance of a health report object
     */
    public static HealthReport getInstance() {
        // The outer check skips synchronization once the instance exists. The inner check stops
        // two threads that both saw null from each creating a report.
        if (instance == null) {
            synchronized (HealthReport.class) {
                if (instance == null) {
                    instance = new HealthReport();
                }
            }
        }
        return instance;
    }

    /**
     * Maps the flag to ACTIVE or PASSIVE, names the directory and stamps lastFirstScan. Until this
     * or setProfile runs, profile is null: registerStartSync then does nothing, and the
     * ACTIVE-only report sections are skipped. Unlike setProfile, this does not update the
     * SuperMux connection type.
     */
    public void init(boolean isActive, String directoryName) {
        lock.writeLock().lock();
        try {
            profile = isActive ? LdapConnectorProfile.ACTIVE : LdapConnectorProfile.PASSIVE;
            directoryHealth.setName(directoryName);
            lastFirstScan = LocalDateTime.now();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Resets the sync user, SuperMux, connector and command handler health objects.
     * DirectoryHealth, the queue count, lastUserSync and the other scalar fields keep their
     * values.
     */
    public void resetHealthMetrics() {
        lock.writeLock().lock();
        try {
            this.syncUserHealth.reset();
            this.superMuxHealth.reset();
            this.connectorHealth.reset();
            this.commandHandlerHealth.reset();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Sets the health metrics at the start of the sync
     */
    public void registerStartSync(Integer ousCount, Integer usersCount) {
        // Only the ACTIVE profile records a sync start. With PASSIVE or a still-null profile, the
        // whole call has no effect.
        if (profile == LdapConnectorProfile.ACTIVE) {
            LOGGER.debug("Registering Start sync on Health Report name: ");
            lock.writeLock().lock();
            try {
                currentlySyncing = true;
                // This timestamp feeds the footer's "Full Sync started at" line and its
                // remaining-time estimate.
                lastUserSync = LocalDateTime.now();
            } finally {
                lock.writeLock().unlock();
            }

            // The user and OU counts go into DirectoryHealth after the write lock is released.
            // They are printed in the directory section as the potential user count.
            directoryHealth.getSyncStatus().setPotentialUserCount(usersCount);
            directoryHealth.setOUCount(ousCount);
            LOGGER.debug("Registered start Sync");
        }
    }

    /**
     * Sets the health metrics at the end of the sift
     */
    public void registerFinishSift(boolean canReachLdap, Integer ldapUsersCount, Duration duration) {
        LOGGER.debug("Registering finish sift on Health Report");
        // Reachability is recorded first, before the sync flag is cleared under the lock.
        setCanReachLDAP(canReachLdap);
        lock.writeLock().lock();
        try {
            // Clearing the flag lets the footer print a time estimate instead of "shortly" while
            // time remains before the next sync.
            currentlySyncing = false;
            syncUserHealth.setUsersSyncCount(ldapUsersCount);
        } finally {
            lock.writeLock().unlock();
        }
        // The sync duration is handed to DirectoryHealth.successfulSync once the lock has been
        // released.
        directoryHealth.successfulSync(duration);
    }

    public void setState(boolean active) {
        lock.writeLock().lock();
        try {
            this.state = active;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setProfile(boolean active) {
        lock.writeLock().lock();
        try {
            this.profile = active ? LdapConnectorProfile.ACTIVE : LdapConnectorProfile.PASSIVE;
            // The connection type becomes the enum name, for example "ACTIVE". The SuperMux
            // section uses it both as its title and in its "is connected" sentence.
            superMuxHealth.setConnectionType(this.profile.name());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void reportSyncError(String msg) {

        // Forwards to DirectoryHealth.reportError with the second argument set to true. Resulting
        // messages show up under the directory section's unique error list.
        directoryHealth.reportError(msg, true);
    }

    public void setDirectoryId(String id) {
        lock.writeLock().lock();
        try {
            this.directoryId = id;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setConnectorId(String id) {
        lock.writeLock().lock();
        try {
            this.connectorId = id;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /* HealthReport updaters */

    /**
     * Set the sync interval
     * @param secondsOfInterval interval in seconds
     */
    public void setSyncInterval(long secondsOfInterval) {
        lock.writeLock().lock();
        try {
            // Stored as a Duration. For example, 1800 becomes 30 minutes, which the footer
            // compares with the time elapsed since lastUserSync.
            this.syncInterval = Duration.ofSeconds(secondsOfInterval);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Increment user processed count
     */
    public final void incrementUsersProcessed() {
        syncUserHealth.incrementUsersProcessedCount();
    }


    /**
     * Increments the user queue count by one
     * Does not require a Lock as it is atomic integer
     */
    public final void incrementUserQueueCount() {
        userQueueCount.incrementAndGet();
    }

    /**
     * Decrements the user queue count by one
     * Does not require a Lock as it is atomic integer
     */
    public final void decrementUserQueueCount() {
        userQueueCount.decrementAndGet();
    }

    /**
     * Adds value to user queue count.
     * Does not require a Lock as it is atomic integer
     */
    public final void addUserQueueCount(int usersCount) {
        // AtomicInteger.addAndGet also accepts a negative value, which lowers the count by that
        // amount.
        userQueueCount.addAndGet(usersCount);
    }


    /**
     * Increments the user count to DirectoryHealth Query Result
     */
    public final void addDirectoryUserCount(int usersCount) {
        // This and the following counter methods delegate to DirectoryHealth's query result. They
        // do not take this class's lock, and their values print only in the ACTIVE-only directory
        // section.
        directoryHealth.getDirectoryQueryResult().addDirectoryUserCount(usersCount);
    }

    /**
     * Increments createUpdateUserCount in DirectoryHealth Query Result
     */
    public final void incrementCreatedUpdatedUserCount() {
        directoryHealth.getDirectoryQueryResult().incrementCreatedUpdatedUserCount();
    }

    /**
     * Increments deletedDirectoryUserCount in DirectoryHealth Query Result
     */
    public final void incrementDeletedDirectoryUserCount() {
        directoryHealth.getDirectoryQueryResult().incrementDeletedDirectoryUserCount();
    }

    /**
     * Increments deletedOneLoginUserCount in DirectoryHealth Query Result
     */
    public final void incrementDeletedOneloginUserCount() {
        directoryHealth.getDirectoryQueryResult().incrementDeletedOneloginUserCount();
    }

    /**
     * Increments movedOrOutOfScopeUserCount in DirectoryHealth Query Result
     */
    public final void incrementMovedOrOutOfScopeUserCount() {
        directoryHealth.getDirectoryQueryResult().incrementMovedOrOutOfScopeUserCount();
    }

    /**
     * Sets UnAccountedOneLoginUserCount in DirectoryHealth Query Result
     * @param unaccountedOneLoginUserCount Count to set
     */
    public final void setUnAccountedOneLoginUserCount(int unaccountedOneLoginUserCount) {
        directoryHealth.getDirectoryQueryResult().setUnAccountedOneLoginUserCount(unaccountedOneLoginUserCount);
    }



    public void setToken(String token) {
        // Stored without taking the lock.
        this.token = token;
    }

    public void setLastUserSync(LocalDateTime lastUserSync) {
        lock.writeLock().lock();
        try {
            this.lastUserSync = lastUserSync;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public final void setCanReachLDAP(boolean canReach) {
        // Kept in DirectoryHealth rather than here. It is read back by getCanReachLDAP and by the
        // directory section.
        directoryHealth.setCanReachLDAP(canReach);
    }

    public final void setSmuxConnected(boolean isSmuxConnected) {
        superMuxHealth.setConnected(isSmuxConnected);
    }



    /**
     * Reports a SMUX Error
     */
    public void reportSmuxError(String errorMsg) {
        superMuxHealth.reportError(errorMsg);
    }

    public void reportSmuxWarning(String warningMsg) {
       superMuxHealth.reportWarning(warningMsg);
    }



    // Getters

    public final boolean getCanReachLDAP() {
        return directoryHealth.getCanReachLDAP();
    }

    public final String getDirectoryName() {
        return directoryHealth.getName();
    }

    public final int getOUCount() {
        return directoryHealth.getOUCount();
    }

    public String getProfile() {
        // Uses the enum's toString, which for an enum constant without an override is its name.
        return profile.toString();
    }

    public String getMachineName() {
        return machineName;
    }

    public String getToken() {
        return token;
    }

    public LocalDateTime getLastUserSync() {
        return lastUserSync;
    }

    public boolean isCurrentlySyncing() {
        return currentlySyncing;
    }

    public int getUserQueueCount() {
        // Returns a point-in-time snapshot, since other threads may change the count right after.
        return userQueueCount.get();
    }

    public HealthBase getConnectorHealth() {
        return connectorHealth;
    }

    public SuperMuxHealth getSuperMuxHealth() {
        return superMuxHealth;
    }

    public SyncUserHealth getSyncUserHealth() {
        return syncUserHealth;
    }

    public DirectoryHealth getDirectoryHealth() {
        return directoryHealth;
    }

    public UserHealthBase getCommandHandlerHealth() {
        return commandHandlerHealth;
    }

    public boolean isState() {
        return state;
    }

    public LocalDateTime getLastFirstScan() {
        return lastFirstScan;
    }

    public boolean isActive() {
        // Also false while the profile is still null.
        return this.profile == LdapConnectorProfile.ACTIVE;
    }

    public String getConnectorId() {
        return this.connectorId;
    }


    /*  Report Generation */

    public String toString() {
        // Builds a fresh report on every call, so the content reflects the state at that moment.
        return getHealthInfo();
    }

    private String getHealthInfo() {
        // Output begins with a line break, so the report starts on its own line.
        StringBuilder healthBuilder = new StringBuilder("\n");

        // The read lock is held for the whole build, so profile, ids, sync timing and the syncing
        // flag cannot change mid-report through the locked setters.
        lock.readLock().lock();
        try {
            buildHealthHeaderInfo(healthBuilder, this);
            // Section order: header, then (ACTIVE only) queue and directory, then SuperMux,
            // connector, command handler, and finally (ACTIVE only) the footer.
            if (profile == LdapConnectorProfile.ACTIVE) {
                buildSyncUserQueueHealthInfo(healthBuilder, this);
                healthBuilder.append("\n Directory Information:\n");
                buildDirectorySyncHealthInfo(healthBuilder,  directoryHealth);
            }
            buildSuperMuxHealthInfo(healthBuilder, superMuxHealth);
            buildConnectorHealthInfo(healthBuilder, connectorHealth);
            buildCommandHandlerHealthInfo(healthBuilder, commandHandlerHealth);
            if (profile == LdapConnectorProfile.ACTIVE) {
                buildHealthFooterInfo(healthBuilder, this);
            }
        } finally {
            lock.readLock().unlock();
        }
        return healthBuilder.toString();
    }

    private void buildHealthHeaderInfo(StringBuilder healthBuilder, HealthReport healthReport) {
        healthBuilder.append(SEPARATOR_ASTERISK).append("\n");
        healthBuilder.append("\n");
        // The profile is formatted with %s, so before init or setProfile it prints as "null".
        healthBuilder.append(String.format("Connector profile: [%s]\n", healthReport.profile));
        healthBuilder.append(String.format("\tDirectoryId: %s\n", healthReport.directoryId));
        healthBuilder.append(String.format("\tConnectorId: %s\n", healthReport.connectorId));
        healthBuilder.append("\n");
        healthBuilder.append(SEPARATOR_LINE).append("\n");
    }

    private void buildCommandHandlerHealthInfo(StringBuilder healthBuilder, UserHealthBase commandHandlerHealth) {
        healthBuilder.append("\nCommand Handler health information:\n");
        healthBuilder.append(SEPARATOR_LINE).append("\n");

        buildUserHealthBaseInfo(healthBuilder, commandHandlerHealth, "command handler");
    }

    private void buildSyncUserQueueHealthInfo(StringBuilder healthBuilder, HealthReport healthReport) {
        SyncUserHealth syncUserHealth = healthReport.syncUserHealth;

        healthBuilder.append("\nSync User Queue Information:\n");
        healthBuilder.append(SEPARATOR_LINE).append("\n");
        // %,d uses the default locale's grouping, so 12345 prints as 12,345 in English locales.
        healthBuilder.append(String.format("\tNumber of users currently in processing queue: %,d\n", healthReport.userQueueCount.get()));
        healthBuilder.append(String.format("\tNumber of users processed: %,d\n", syncUserHealth.getUsersProcessedCount()));
        healthBuilder.append(String.format("\tNumber of users synced: %,d\n", syncUserHealth.getUsersSyncCount()));
        healthBuilder.append("\n");

        buildUserHealthBaseInfo(healthBuilder, syncUserHealth, "user sync");
    }

    private void buildDirectorySyncHealthInfo(StringBuilder healthBuilder, DirectoryHealth directoryHealth) {
        healthBuilder.append(SEPARATOR_LINE).append("\n");
        healthBuilder.append(String.format("\tDomain name: %s\n", directoryHealth.getName()));
        healthBuilder.append(String.format("\tPotential user count: %,d\n", directoryHealth.getSyncStatus().getPotentialUserCount()));
        healthBuilder.append(String.format("\tIs Sync successful: %s\n", com.talvalor.ldc.util.StringUtils.toStringYesNo(directoryHealth.getSyncStatus().getSuccess())));
        // Prints DirectoryHealth's last-success time under the label "Sync started at".
        healthBuilder.append(String.format("\tSync started at: %s\n", directoryHealth.getLastSuccess().format(LDT_FOMATTER)));
        healthBuilder.append(String.format("\tCan reach LDAP Server: %s\n", com.talvalor.ldc.util.StringUtils.toStringYesNo(directoryHealth.getCanReachLDAP())));
        healthBuilder.append("\n");

        healthBuilder.append("\tDirectory User Query Results\n");
        healthBuilder.append(String.format("\t\tDirectory Users: %,d\n", directoryHealth.getDirectoryQueryResult().getDirectoryUserCount()));
        healthBuilder.append(String.format("\t\tCreated/Updated OneLogin Users: %,d\n", directoryHealth.getDirectoryQueryResult().getCreatedUpdatedUserCount()));
        healthBuilder.append(String.format("\t\tMoved/Out-of-Scope OneLogin Users: %,d\n", directoryHealth.getDirectoryQueryResult().getMovedOrOutOfScopeUserCount()));

        healthBuilder.append("\tDirectory User Delete Results\n");
        healthBuilder.append(String.format("\t\tDeleted Directory Users: %,d\n", directoryHealth.getDirectoryQueryResult().getDeletedDirectoryUserCount()));
        healthBuilder.append(String.format("\t\tDeleted OneLogin Users: %,d\n", directoryHealth.getDirectoryQueryResult().getDeletedOneloginUserCount()));

        healthBuilder.append("\tUnaccounted OneLogin User Results\n");
        healthBuilder.append(String.format("\t\tOneLogin Users:  %,d\n", directoryHealth.getDirectoryQueryResult().getUnAccountedOneLoginUserCount()));
        healthBuilder.append("\n");

        healthBuilder.append(String.format("\tTotal Directory sync failure count: %,d\n", directoryHealth.getSyncStatus().getTotalErrorCount()));
        // The first-failure line appears only when DirectoryHealth has recorded one.
        if (directoryHealth.getSyncStatus().getFirstFailure()  != null) {
            healthBuilder.append(String.format("\tFirst failure occured at: %s\n", directoryHealth.getSyncStatus().getFirstFailure().format(LDT_FOMATTER)));
        }

        if (directoryHealth.getErrorMessages().size() > 0) {
            healthBuilder.append(String.format("\tUnique Directory error counts: %,d\n", directoryHealth.getUniqueErrorCount()));
            int errorCount = 1;
            // The pad width comes from the message count. For example, 12 messages give 2 digits,
            // so the first entry prints as " 1." and lines up with "12.".
            int digits = Integer.toString((directoryHealth.getErrorMessages().size())).length();
            for (UniqueError error : directoryHealth.getErrorMessages()) {
                healthBuilder.append(String.format("\t\t%s. Error \"%s\" occured %,d times\n", getIndexIndent(errorCount++, digits), error.getMessage(), error.getCount()));
            }
        } else {
            healthBuilder.append("\tNo Directory errors found\n");
        }
    }

    private void buildConnectorHealthInfo(StringBuilder healthBuilder, HealthBase connectorHealth) {
        healthBuilder.append("\nConnector information:\n");
        healthBuilder.append(SEPARATOR_LINE).append("\n");
        buildHealthBaseInfo(healthBuilder, connectorHealth, "Connector");
    }

    private void buildSuperMuxHealthInfo(StringBuilder healthBuilder, SuperMuxHealth superMuxHealth) {
        // The section title is the connection type set by setProfile, for example "ACTIVE
        // information:".
        healthBuilder.append("\n").append(superMuxHealth.getConnectionType()).append(" information:\n");
        healthBuilder.append(SEPARATOR_LINE).append("\n");
        // Inserts either nothing or "not ", giving for example "ACTIVE is connected to the
        // portal." or "ACTIVE is not connected to the portal."
        healthBuilder.append(String.format("\t%s is %sconnected to the portal. \n", superMuxHealth.getConnectionType(), superMuxHealth.isConnected()? "": "not "));
        buildHealthBaseInfo(healthBuilder, superMuxHealth, superMuxHealth.getConnectionType());
    }

    private void buildHealthFooterInfo(StringBuilder healthBuilder, HealthReport healthReport) {
        healthBuilder.append("\nOther health information:\n");
        healthBuilder.append(SEPARATOR_LINE).append("\n");
        healthBuilder.append(String.format("Is Full Sync currently in progress: %s\n", com.talvalor.ldc.util.StringUtils.toStringYesNo(healthReport.currentlySyncing)));

        if (healthReport.lastUserSync == null) {
            healthBuilder.append("Next Full Sync will be executed shortly.\n");
        } else {
            healthBuilder.append(String.format("Full Sync started at: %s\n", healthReport.lastUserSync.format(LDT_FOMATTER)));
            // Remaining time is the interval minus the time elapsed since the last start. For
            // example, a 30-minute interval with a start 12 minutes ago gives 18 minutes. It goes
            // negative once the interval has passed.
            Duration nextUserSync = syncInterval.minus(Duration.between(lastUserSync, LocalDateTime.now()));
            // toMinutes truncates, so 59 seconds left gives 0 and falls through to "shortly", as
            // does any negative value or a sync still in progress.
            if (!healthReport.currentlySyncing && nextUserSync.toMinutes() > 0) {
                // Dividing milliseconds by 60000 as a double keeps fractions. For example, 18
                // minutes 30 seconds prints as "18.50 minutes".
                healthBuilder.append(String.format("Next Full Sync executes approximately in %.2f minutes.\n", nextUserSync.toMillis() / 60000d));
            } else {
                healthBuilder.append("Next Full Sync will be executed shortly.\n");
            }
        }
        healthBuilder.append("\n");
        healthBuilder.append(SEPARATOR_LINE).append("\n");
    }


    /**
     * User-level errors and warnings come first, each with its affected users. The plain errors
     * and warnings inherited from HealthBase follow under an "other" title, for example "other
     * user sync error".
     */
    private void buildUserHealthBaseInfo(StringBuilder healthBuilder, UserHealthBase userHealthBase, String healthType) {
        buildUserSyncErrors(healthBuilder, userHealthBase.getUniqueUserErrorCount(), userHealthBase.getUserErrors(), healthType + " error");
        buildUserSyncErrors(healthBuilder, userHealthBase.getUniqueUserWarningCount(), userHealthBase.getUserWarnings(), healthType + " warning");
        healthBuilder.append("\n");
        buildHealthBaseInfo(healthBuilder, userHealthBase, "other " + healthType);
    }

    private void buildHealthBaseInfo(StringBuilder healthBuilder, HealthBase userHealthBase, String healthType) {
        buildHealthErrors(healthBuilder, userHealthBase.getUniqueErrorCount(), userHealthBase.getErrors(), healthType + " error");
        buildHealthErrors(healthBuilder, userHealthBase.getUniqueWarningCount(), userHealthBase.getWarnings(), healthType + " warning");
        healthBuilder.append("\n");
    }

    /**
     * Lists each user-level error with its occurrence count and affected users, or a "No ...
     * found" line when the collection is empty. A separator closes the block in both cases.
     */
    private void buildUserSyncErrors(StringBuilder healthBuilder, int uniqueCount, Collection<UserHealthError> userErrors, String errorTitle) {
        if (userErrors.size() > 0) {
            healthBuilder.append(String.format("\tUnique %s counts: %,d\n", errorTitle, uniqueCount));

            int errorCount = 1;
            int maxNumbersForErrorCount = Integer.toString(userErrors.size()).length();
            // Chooses singular or plural wording from the number of listed errors: one error gives
            // "is", more give "are".
            String isOrAre = userErrors.size() > 1 ? "are" : "is";
            String topPrefix = "";
            // "top " marks a truncated list. For example, 25 unique errors with 20 listed prints
            // "Following are the top 20 unique ...".
            if (uniqueCount > userErrors.size()) {
                topPrefix = "top ";
            }
            healthBuilder.append(String.format("\tFollowing %s the %s%,d unique %s(s):\n", isOrAre, topPrefix, userErrors.size(), errorTitle));
            for (UserHealthError error : userErrors) {
                isOrAre = error.getUsers().size() > 1 ? "are" : "is";
                healthBuilder.append(SEPARATOR_LINE).append("\n");
                healthBuilder.append(String.format("\t\t%s. \"%s\" occured %,d times\n", getIndexIndent(errorCount++, maxNumbersForErrorCount), error.getName(), error.getCount()));
                // Compares the error's unique user count, not the size of the listed users, with
                // the cap. So 14 unique users with 10 listed prints "top 10 user(s) out of 14".
                if (error.getUniqueUserCount() <= SYNC_USER_HEALTH_ERROR_MAX_USER_COUNT) {
                    healthBuilder.append(String.format("\t\tFollowing %s the %,d user(s):\n", isOrAre, error.getUsers().size()));
                } else {
                    healthBuilder.append(String.format("\t\tFollowing %s the top %,d user(s) out of %,d:\n", isOrAre, error.getUsers().size(), error.getUniqueUserCount()));

                }
                for (HealthUserAccount user : error.getUsers()) {
                    // The missing-attribute suffix depends on the list. A null or empty list adds
                    // nothing. A single entry shows it as the first missing attribute. Several are
                    // joined with commas.
                    healthBuilder.append(String.format("\t\t\tUser DistinguishedName: %s, ExternalId: %s %s\n",
                            user.getDistinguishedName(), user.getExternalId(),
                            user.getMissingAttributes() == null || user.getMissingAttributes().size() == 0
                                    ? ""
                                    : user.getMissingAttributes().size() == 1
                                        ? String.format(",  First missing attribute: %s", user.getMissingAttributes().get(0))
                                        : String.format(", Missing one of the attributes: %s", String.join(", ", user.getMissingAttributes()))));
                }
            }
        } else {
            healthBuilder.append(String.format("\tNo %s found. \n", errorTitle));
        }
        healthBuilder.append(SEPARATOR_LINE).append("\n");
    }

    private void buildHealthErrors(StringBuilder healthBuilder, int uniqueCount, Collection<HealthError> healthBaseErrors, String errorTitle) {
        // Same layout as buildUserSyncErrors, but for errors without users: a count header, a
        // "top" prefix when truncated, and one padded, numbered line per error.
        int errorCount = healthBaseErrors.size();
        if (errorCount > 0) {
            healthBuilder.append(String.format("\tUnique %s counts: %,d\n", errorTitle, uniqueCount));
            int currentCount = 1;
            int maxNumbersForErrorCount = Integer.toString(errorCount).length();
            String isOrAre = errorCount > 1 ? "are" : "is";
            String topPrefix = "";
            if (uniqueCount > errorCount) {
                topPrefix = "top ";
            }
            // Uses plain %d here, so the listed count is not grouped the way the unique count
            // above is.
            healthBuilder.append(String.format("\tFollowing %s the %s%d unique %s(s):\n", isOrAre, topPrefix, errorCount, errorTitle));
            for (HealthError error : healthBaseErrors) {
                healthBuilder.append(String.format("\t%s. \"%s\" occured %d times\n", getIndexIndent(currentCount++, maxNumbersForErrorCount), error.getName(), error.getCount()));
            }
        } else {
            healthBuilder.append(String.format("\tNo %s found\n", errorTitle));
        }
        healthBuilder.append(SEPARATOR_LINE).append("\n");
    }

    // Left-pads the index with spaces so that indices line up up to maxDigits digits
    private static String getIndexIndent(int current, int maxDigits) {
        int currentDigits = Integer.toString(current).length();
        // Pads with one space per missing digit. For example, current 7 with maxDigits 3 gives "
        // 7". If current has more digits than maxDigits, repeat receives a negative count and
        // returns an empty pad.
        return String.format("%s%d", StringUtils.repeat(" ", maxDigits - currentDigits), current);
    }
}
