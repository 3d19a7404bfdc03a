package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of the repository. As the name suggests, it is
 * responsible for keeping the weblab treatments in an internal repository.
 * Internally it uses a policy manager to provide the treatments according
 * to a given cache policy.
 */
class Repository implements IRepository{
    private final static String TAG = Repository.class.getSimpleName();
    private IStorage mStorage;
    private HashMap<String, TreatmentAssignmentWithInvalidation> mTreatments;
    private ICachePolicy mPolicy;
    private String mApplicationVersion;
    private SessionInfo mSessionInfo;
    private String mWeblabClientIdentifier;
    private CustomerInfo mLastSeenCustomerInfo;
    /**
     * Lock taken by clear(); no other method in this class synchronizes on it.
     */
    Object mRestoreObject = new Object();

    /**
     * 10 × 60 × 1000 = 600,000 ms. This is the window removeInconsistentAllocations uses to decide
     * whether a second allocation change came too soon.
     */
    private final long TEN_MIN_IN_MILLIS = 10l*60l*1000l;


    /**
     * Creates an instance of the {@link Repository} class
     * 
     * @param policy
     *            A {@link ICachePolicy} instance, cannot be null.
     * @param storage
     *            The {@link IStorage} used to persist the treatments, cannot be
     *            null.
     * @param weblabClientIdentifier 
     *          A string with the weblab client identifier
     */
    Repository(ICachePolicy policy, IStorage storage, String weblabClientIdentifier) {
        if (policy == null) {
            throw new IllegalArgumentException("policy can't be null");
        }

        if (storage == null) {
            throw new IllegalArgumentException("storage can't be null");
        }

        mPolicy = policy;
        mStorage = storage;
        mTreatments = new HashMap<String, TreatmentAssignmentWithInvalidation>();
        mWeblabClientIdentifier = weblabClientIdentifier;
        // Starts with a null directed id. pushAll updates this same instance in place rather than
        // replacing it.
        mLastSeenCustomerInfo = new CustomerInfo(null);
    }

    /**
     * Clear the Repository internal memory.
     */
    @Override
    public void clear() {
        // Besides this instance's state, this also clears the static state held by
        // PlatformWeblabsGlobalState.
        synchronized (mRestoreObject) {
            mApplicationVersion = null;
            mSessionInfo = null;
            mTreatments.clear();
            PlatformWeblabsGlobalState.clear();
        }
    }

    /**
     * Pushes all the treatment assignments into the repository. This overwrite
     * the existing weblabs and replace them by the received.
     */
    @Override
    public final void pushAll(Map<String, TreatmentAssignment> map, CustomerInfo customerInfo) {
        if(map == null) {
            throw new IllegalArgumentException("map can't be null");
        }

        // Runs on the full map before removeInconsistentAllocations drops entries. The global
        // platform state can therefore take an assignment that this repository then discards.
        updatePlatformSpecificWeblabs(map);

        //update actual user information
        if(customerInfo != null && !mLastSeenCustomerInfo.equals(customerInfo)) {
            mLastSeenCustomerInfo.setDirectedId(customerInfo.getDirectedId());
            resetAllocationChangedFlags();
        }

        // Must run before the loop. It compares against the entries still in mTreatments, and it
        // removes entries from the caller's map.
        removeInconsistentAllocations(map);

        // Only names present in map are overwritten. Weblabs absent from map stay in the
        // repository.
        for (Entry<String, TreatmentAssignment> entry : map.entrySet()) {
            String weblabName = entry.getKey();
            TreatmentAssignment treatment = entry.getValue();
            // Carries over the existing keep-in-cache date so a refresh does not restart the
            // expiry clock checked in filterAssignments.
            if(mTreatments.containsKey(weblabName)){
                treatment.setKeepInCacheDateInMillis(mTreatments.get(weblabName)
                        .getTreatmentAssignment().getKeepInCacheDateInMillis());

            }

            // Every pushed entry is stored as not invalidated, which clears any earlier
            // invalidateAllWeblabs for that weblab.
            mTreatments.put(weblabName, new TreatmentAssignmentWithInvalidation(treatment, false));
        }
    }

    @Override
    public void removeWeblab(String weblabName) {
        mTreatments.remove(weblabName);
    }

    /**
     * Drops a received assignment when the stored one for the same weblab changed
     * its allocation less than 10 minutes apart from it and is not invalidated.
     */
    private void removeInconsistentAllocations(Map<String, TreatmentAssignment> map) {
        Iterator<Map.Entry<String, TreatmentAssignment>> it = map.entrySet().iterator();
        while( it.hasNext()) {
            Map.Entry<String, TreatmentAssignment> newEntry = it.next();
            TreatmentAssignment newTreatment = newEntry.getValue();
            TreatmentAssignmentWithInvalidation oldTreatment = mTreatments.get(newEntry.getKey());

            // The flag is set before a possible removal, so a dropped entry is still marked.
            newTreatment.setAllocationChanged(isAllocationChange(oldTreatment, newTreatment));

            if(oldTreatment != null) {
                // Example: the stored entry changed allocation with date 12:00:00 and the new one
                // is dated 12:05:00. The gap is 300,000 < 600,000, so the new entry is dropped and
                // the stored one kept. Math.abs makes the order of the two dates irrelevant.
                if(        oldTreatment.getTreatmentAssignment().isAllocationChanged()
                        && Math.abs(oldTreatment.getTreatmentAssignment().getDateModified().getTime() - newTreatment.getDateModified().getTime())  < TEN_MIN_IN_MILLIS
                        && !oldTreatment.isInvalidated()
                        ) {
                    it.remove();
                }
            }
        }
    }

    /**
     * True only when a non-invalidated stored entry exists and either its treatment or its version
     * differs from the new one.
     */
    private boolean isAllocationChange(TreatmentAssignmentWithInvalidation oldTreatment, TreatmentAssignment newTreatment) {
        return oldTreatment != null && newTreatment != null
                && !oldTreatment.isInvalidated()
                && (!oldTreatment.getTreatmentAssignment().getTreatment().equals(newTreatment.getTreatment())
                || !oldTreatment.getTreatmentAssignment().getVersion().equals(newTreatment.getVersion()));
    }


    private void resetAllocationChangedFlags() {
        Collection<TreatmentAssignmentWithInvalidation> treatments = mTreatments.values();
        for(TreatmentAssignmentWithInvalidation t : treatments) {
            t.getTreatmentAssignment().setAllocationChanged(false);
        }
    }


    @Override
    public void updateKeepInCacheDateInMillis(final String weblabName){
        // Sets the keep-in-cache date to now, renewing the entry's expiry window in
        // filterAssignments.
        TreatmentAssignmentWithInvalidation treatmentAssignment = mTreatments.get(weblabName);
        treatmentAssignment.getTreatmentAssignment()
                .setKeepInCacheDateInMillis(Calendar.getInstance().getTimeInMillis());

    }

    /**
     * Gets all the weblabs currently known by the repository
     * 
     * @return {@link Set} of weblabs available in the repository
     */
    @Override
    public Set<String> getWeblabNames() {
        // Returns a copy; changes to the set do not affect the repository.
        return new HashSet<String>(mTreatments.keySet());
    }

    @Override
    public void invalidateAllWeblabs() {
        // Entries are only marked, not removed. With the DWR cache fix enabled they become
        // unreadable through getTreatmentAssignment and containsValidatedWeblab. Otherwise they
        // are dropped on the next restore.
        for(Entry<String, TreatmentAssignmentWithInvalidation> treatmentEntry : mTreatments.entrySet()) {
            treatmentEntry.getValue().setInvalidated();
        }
    }

    /**
     * Saves the current state of the repository using a IStorage instance
     * 
     * @throws MobileWeblabException
     *             if an error occurs when serializing or de-serializing the
     *             object.
     */
    @Override
    public void save() throws MobileWeblabException {
        // These checks mirror the StorageEntity constructor, so a missing field surfaces here as
        // IllegalStateException rather than IllegalArgumentException.
        if (mApplicationVersion == null || mApplicationVersion.isEmpty()) {
            throw new IllegalStateException("cannot save, the application version has not been set");
        }

        if (mSessionInfo == null) {
            throw new IllegalStateException("cannot save, the session info has not been set");
        }

        if (mTreatments.isEmpty()) {
            throw new IllegalStateException("cannot save, empty collection of weblabs");
        }

        // A new map, but it holds the same value objects as mTreatments.
        Map<String, TreatmentAssignmentWithInvalidation> map = new HashMap<String, TreatmentAssignmentWithInvalidation>(mTreatments);
        StorageEntity data = new StorageEntity(mApplicationVersion, new SessionInfo(mSessionInfo), map);

        try {
            // Only the writeBackup call is timed, in milliseconds.
            double timerValue =  System.currentTimeMillis();
            mStorage.writeBackup(data);
            timerValue =  System.currentTimeMillis()  - timerValue;
            MobileWeblabMetricTask.logTimerMetric("RepositorySaveWriteBackupTime", timerValue, mWeblabClientIdentifier);
            MobileWeblabMetricTask.logMetric("RepositorySaveWriteBackupSuccess", mWeblabClientIdentifier);

        } catch (IOException e) {
            MobileWeblabMetricTask.logErrorMetric("RepositorySaveWriteBackupIOError", e.getMessage(), mWeblabClientIdentifier);
            throw new MobileWeblabException(
                    "An error ocurred while trying to write to storage", e);
        } catch (RuntimeException e) {
            MobileWeblabMetricTask.logErrorMetric("RepositorySaveWriteBackupParseError", e.getMessage(), mWeblabClientIdentifier);
            throw new MobileWeblabException(
                    "An error ocurred while parsing the data before writing to storage", e);
        }
    }

    /**
     * Removes entries from the given map in place and returns that same map. Default-version and
     * expired entries are always removed. Invalidated entries are removed only while the DWR cache
     * fix is disabled. Expiry example: with 7 days the limit is 604,800,000 ms. Because of
     * Math.abs, a keep date that far in the future also counts as expired.
     */
    private Map<String, TreatmentAssignmentWithInvalidation> filterAssignments(
            Map<String, TreatmentAssignmentWithInvalidation> treatmentAssignments) {
        Iterator<Entry<String, TreatmentAssignmentWithInvalidation>> it = treatmentAssignments.entrySet().iterator();
        while (it.hasNext()) {
            // Logged once per cached entry, before any removal.
            MobileWeblabMetricTask.logMetric("CachedAssignments", mWeblabClientIdentifier);
            Entry<String, TreatmentAssignmentWithInvalidation> weblabNameTreatmentAssignmentEntry = it.next();
            TreatmentAssignmentWithInvalidation assignment = weblabNameTreatmentAssignmentEntry.getValue();
            int durationInDays = PlatformWeblabsGlobalState.getRepositoryCacheDurationInDays();
            boolean isDefaultVersion = assignment.getTreatmentAssignment().getVersion().equals("com.amazon.weblab.mobile.version.Default");
            boolean expired = Math.abs(assignment.getTreatmentAssignment().getKeepInCacheDateInMillis() - Calendar.getInstance().getTimeInMillis()) > TimeUnit.MILLISECONDS.convert(durationInDays, TimeUnit.DAYS);

            if (isDefaultVersion) {
                MobileWeblabMetricTask.logMetric("CleanUpDefaultAssignment", mWeblabClientIdentifier);
            }

            if (expired) {
                MobileWeblabMetricTask.logMetric("CleanUpExpiredAssignment", mWeblabClientIdentifier);
            }

            if (!PlatformWeblabsGlobalState.isDWRCacheFixEnabled() && assignment.isInvalidated()) {
                it.remove();
            } else if (isDefaultVersion || expired) {
                it.remove();
            }
        }
        return treatmentAssignments;
    }

    /**
     * Populates the repository with the data from the cached backup
     * 
     * @throws MobileWeblabException
     *             if an error occurs when serializing or de-serializing the
     *             object.
     */
    @Override
    public void restore() throws MobileWeblabException {
        try {
            double timerValue =  System.currentTimeMillis();
            StorageEntity data = mStorage.readBackup();
            timerValue =  System.currentTimeMillis()  - timerValue;

            // Must copy before filterAssignments, which removes entries from data.getTreatments()
            // itself. Platform weblabs are therefore fed from all stored entries, including those
            // about to be filtered out.
            Map<String, TreatmentAssignment> treatmentAssignmentMap = toTreatmentAssignment(data.getTreatments());

            updatePlatformSpecificWeblabs(treatmentAssignmentMap);

            Map<String, TreatmentAssignmentWithInvalidation> treatmentAssignmentWithInvalidationMap = filterAssignments(
                    data.getTreatments());

            mApplicationVersion = data.getApplicationVersion();
            mSessionInfo = data.getSessionInfo();
            // Merges rather than replaces: in-memory entries not in the backup remain, and backup
            // entries win on equal names.
            mTreatments.putAll(treatmentAssignmentWithInvalidationMap);

            MobileWeblabMetricTask.logMetric("RepositoryRestoreReadBackupSuccess", mWeblabClientIdentifier);
            MobileWeblabMetricTask.logTimerMetric("RepositoryRestoreReadBackupTime", timerValue, mWeblabClientIdentifier);

        } catch (IOException e) {
            MobileWeblabMetricTask.logErrorMetric("RepositoryRestoreReadBackupIOError", e.getMessage(), mWeblabClientIdentifier);
            throw new MobileWeblabException(
                    "An error ocurred while trying to read from", e);

        } catch (RuntimeException e) {
            MobileWeblabMetricTask.logErrorMetric("RepositoryRestoreReadBackupParseError", e.getMessage(), mWeblabClientIdentifier);
            throw new MobileWeblabException(
                    "An error ocurred while parsing the data from the storage", e);
        }
    }

    /**
     * Builds a new map holding the same TreatmentAssignment objects, not copies.
     */
    static Map<String, TreatmentAssignment> toTreatmentAssignment(
            Map<String, TreatmentAssignmentWithInvalidation> treatmentAssignmentWithInvalidationMap) {

        Map<String, TreatmentAssignment> treatmentAssignmentMap = new HashMap<String, TreatmentAssignment>();

        for (Entry<String, TreatmentAssignmentWithInvalidation> treatmentWithInvalidation : treatmentAssignmentWithInvalidationMap
                .entrySet()) {
            treatmentAssignmentMap.put(treatmentWithInvalidation.getKey(),
                    treatmentWithInvalidation.getValue().getTreatmentAssignment());
        }

        return treatmentAssignmentMap;
    }

    /**
     * Only names listed in PlatformWeblabs are forwarded. A name absent from treatments leaves its
     * global value unchanged.
     */
    private void updatePlatformSpecificWeblabs(Map<String, TreatmentAssignment> treatments) {
        PlatformWeblabs[] platformWeblabs = PlatformWeblabs.values();
        for (PlatformWeblabs weblab : platformWeblabs) {
            TreatmentAssignment newAssignment = treatments.get(weblab.getWeblabName());
            if (newAssignment != null) {
                PlatformWeblabsGlobalState.setWeblabTreatment(weblab, newAssignment);
            }
        }
    }

    /**
     * Gets a treatment assignment by weblab name
     * 
     * @param weblabName
     *            The weblab name from where to get the treatment
     * @return {@link TreatmentAssignment} from the given weblab.
     */
    @Override
    public final TreatmentAssignment getTreatmentAssignment(String weblabName) {
        TreatmentAssignmentWithInvalidation t = mTreatments.get(weblabName);

        // With the fix enabled, a missing or invalidated weblab throws IllegalStateException after
        // logging which case occurred.
        if(PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
            if (t == null || t.isInvalidated()) {
                if (t == null) {
                    MobileWeblabMetricTask.logErrorMetric("RepositoryGetTreatmentAssignmentNotInRepo", weblabName, mWeblabClientIdentifier);
                } else {
                    MobileWeblabMetricTask.logErrorMetric("RepositoryGetTreatmentAssignmentInvalidated", weblabName, mWeblabClientIdentifier);
                }
                throw new IllegalStateException("Weblab" + weblabName + "does not exist or it is invalidated");
            }
        }

        // The policy receives the stored instance, so whatever it changes stays in the repository.
        mPolicy.applyPolicy(t.getTreatmentAssignment());
        return t.getTreatmentAssignment();
    }

    /**
     * Returns the {@link SessionInfo} from the current saved state.
     * 
     * @return {@link SessionInfo} of the current instance. It may be null if no
     *         state has been loaded.
     */
    @Override
    public SessionInfo getSessionInfo() {
        return mSessionInfo;
    }

    /**
     * Sets the session info of the repository
     * 
     * @param info
     *            {@link SessionInfo} cannot be null
     */
    @Override
    public void setSessionInfo(SessionInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("info can't be null");
        }

        mSessionInfo = info;
    }

    /**
     * Gets the application version of the current saved state.
     * 
     * @return The application version. It may be null if no state has been
     *         loaded.
     */
    @Override
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    /**
     * Checks whether the repository holds the given weblab. When the DWR cache
     * fix is enabled, an invalidated weblab is not counted.
     * 
     * @return true if the weblab is held, otherwise false
     */
    @Override
    public boolean containsValidatedWeblab(String weblab) {
        boolean contains;

        // With the fix disabled, invalidated entries still count as contained.
        if(PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
            TreatmentAssignmentWithInvalidation treatmentAssignmentWithInvalidation = mTreatments.get(weblab);
            contains = (treatmentAssignmentWithInvalidation != null && !treatmentAssignmentWithInvalidation.isInvalidated());
        } else {
            contains = mTreatments.containsKey(weblab);
        }

        return contains;
    }

    /**
     * Sets the application version of the repository
     * 
     * @param applicationVersion
     *            Can't be null nor empty.
     */
    @Override
    public void setApplicationVersion(String applicationVersion) {
        if (applicationVersion == null || applicationVersion.isEmpty()) {
            throw new IllegalArgumentException("applicationVersion can't be null nor empty");
        }

        mApplicationVersion = applicationVersion;
    }

    /**
     * Gets if this repository has a backup or not
     * 
     * @return true if the repository has a backup, otherwise false
     */
    @Override
    public boolean hasBackup() {
        return mStorage.hasBackup();
    }
}
