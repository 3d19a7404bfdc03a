package com.amazon.weblab.mobile.model;

import java.util.Date;

/**
 * The treatment a weblab is assigned, with the allocation version it comes from, when it was
 * received, until when it is valid, whether the service expects a trigger for it, and until
 * when the repository keeps it.
 */
public class TreatmentAssignment implements Cloneable {
    private final String mWeblabName;
    private final String mTreatment;
    private final String mVersion;
    private final Date mDateModified;
    private final Date mExpirationDate;
    private final boolean mCanTrigger;
    private long mKeepInCacheDateInMillis;
    private boolean mLocked;
    private boolean mAllocationChanged;

    /**
     * @param weblabName the weblab
     * @param treatment the assigned treatment
     * @param version the allocation version
     * @param dateModified when the assignment was made
     * @param expirationDate when the assignment stops being valid; null when the service set no
     *        limit, the cache policy's TTL then applies
     * @param canTrigger whether the service expects a trigger for this treatment
     * @param keepInCacheDateInMillis the time the repository keeps the assignment from
     */
    public TreatmentAssignment(String weblabName, String treatment, String version, Date dateModified,
            Date expirationDate, boolean canTrigger, long keepInCacheDateInMillis) {
        if (weblabName == null || weblabName.isEmpty()) {
            throw new IllegalArgumentException("weblabName can't be null nor empty");
        }
        if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null");
        }
        mWeblabName = weblabName;
        mTreatment = treatment;
        mVersion = version == null ? "" : version;
        mDateModified = dateModified;
        mExpirationDate = expirationDate;
        mCanTrigger = canTrigger;
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    public String getWeblabName() {
        return mWeblabName;
    }

    public String getTreatment() {
        return mTreatment;
    }

    public String getVersion() {
        return mVersion;
    }

    public Date getDateModified() {
        return mDateModified;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public boolean canTrigger() {
        return mCanTrigger;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    public boolean isAllocationChanged() {
        return mAllocationChanged;
    }

    public void setAllocationChanged(boolean allocationChanged) {
        mAllocationChanged = allocationChanged;
    }

    public long getKeepInCacheDateInMillis() {
        return mKeepInCacheDateInMillis;
    }

    public void setKeepInCacheDateInMillis(long keepInCacheDateInMillis) {
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TreatmentAssignment)) {
            return false;
        }
        TreatmentAssignment other = (TreatmentAssignment) o;
        return mWeblabName.equals(other.mWeblabName) && mTreatment.equals(other.mTreatment)
                && mVersion.equals(other.mVersion) && mCanTrigger == other.mCanTrigger
                && mLocked == other.mLocked && mKeepInCacheDateInMillis == other.mKeepInCacheDateInMillis
                && equal(mDateModified, other.mDateModified) && equal(mExpirationDate, other.mExpirationDate);
    }

    private static boolean equal(Date a, Date b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (mWeblabName.hashCode() * 31 + mTreatment.hashCode()) * 31 + mVersion.hashCode();
    }
}
