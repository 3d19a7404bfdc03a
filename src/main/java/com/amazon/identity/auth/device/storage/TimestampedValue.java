/*
 * Pairs a value with a UTC timestamp and dirty and deleted flags, so sync code can tell which
 * entries still need sending and which one is newer. The timestamp Date is cloned on the way in,
 * on the way out and in deepCopy, so no caller shares it. Only the dirty flag can change after
 * construction.
 */
package com.amazon.identity.auth.device.storage;

import com.amazon.identity.auth.device.utils.ObjectUtils;
import com.amazon.identity.auth.device.utils.SelfCopyable;
import com.amazon.identity.auth.device.utils.ValidationUtils;

import java.util.Date;
import java.util.Locale;

public class TimestampedValue<T> implements SelfCopyable {
    private final Date mDateTimeUTC;
    private boolean mDeleted;
    private boolean mDirty;
    private final T mValue;

    @Override
    public SelfCopyable copy() {
        return deepCopy();
    }

    /**
     * A null timestamp is rejected here, so every other method can use mDateTimeUTC without a null
     * check.
     */
    TimestampedValue(T value, Date dateTimeUTC, boolean dirty, boolean deleted) {
        ValidationUtils.checkNotNull(dateTimeUTC, "dateTime");
        this.mValue = value;
        this.mDateTimeUTC = (Date) dateTimeUTC.clone();
        this.mDirty = dirty;
        this.mDeleted = deleted;
    }

    T getValue() {
        return this.mValue;
    }

    Date getTimestamp() {
        return (Date) this.mDateTimeUTC.clone();
    }

    boolean isDirty() {
        return this.mDirty;
    }

    boolean isDeleted() {
        return this.mDeleted;
    }

    /**
     * Clears dirty only on an exact timestamp match, so a value rewritten after the sync started
     * stays dirty.
     */
    void markSynced(Date syncedTimestamp) {
        if (this.mDateTimeUTC.equals(syncedTimestamp)) {
            this.mDirty = false;
        }
    }

    /**
     * Clears dirty when the timestamp is at or before the synced time: a value stamped 100 becomes
     * clean for 100 or 150, but stays dirty for 90.
     */
    void markSyncedUpTo(Date syncedTimestamp) {
        if (!this.mDateTimeUTC.after(syncedTimestamp)) {
            this.mDirty = false;
        }
    }

    boolean isNewerThan(Date timestamp) {
        // A null timestamp means there is nothing to compare against, so this value counts as
        // newer.
        return timestamp == null || this.mDateTimeUTC.after(timestamp);
    }

    public int hashCode() {
        int result = this.mDateTimeUTC == null ? 0 : this.mDateTimeUTC.hashCode();
        int valueHash = 0;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        int hash = ((((((result + 31) * 31) + (this.mDeleted ? 1231 : 1237)) * 31) + (this.mDirty ? 1231 : 1237)) * 31);
        if (this.mValue != null) {
            valueHash = this.mValue.hashCode();
        }
        return hash + valueHash;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TimestampedValue<?> other = (TimestampedValue) obj;
        return this.mDeleted == other.mDeleted && this.mDirty == other.mDirty && getTimestamp().equals(other.getTimestamp()) && ObjectUtils.equals(getValue(), other.getValue());
    }

    public String toString() {
        long time = this.mDateTimeUTC.getTime();
        return String.format(Locale.US, "Value: %s, TimeStamp: %d, Deleted: %s, Dirty: %s", this.mValue != null ? this.mValue.toString() : "None", Long.valueOf(time), Boolean.toString(this.mDeleted), Boolean.toString(this.mDirty));
    }

    public TimestampedValue<T> deepCopy() {
        try {
            // The checked CloneNotSupportedException is rethrown unchecked, so copy() and
            // deepCopy() declare no exceptions.
            return new TimestampedValue<>(ObjectUtils.cloneValue(this.mValue), (Date) this.mDateTimeUTC.clone(), this.mDirty, this.mDeleted);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
