package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.Interval;

import java.util.Date;

/**
 * Refreshes a treatment once it has expired: at its expiration date, or, when it has none, when it
 * is older than the TTL. Default treatments carry an expiration date in the past, so reading one
 * asks for the real assignment.
 */
class TtlCachePolicy implements ICachePolicy {
    private final long mTtlMillis;
    private volatile ICacheRefresher mListener;

    TtlCachePolicy(Interval ttl) {
        mTtlMillis = ttl.toMillis();
    }

    @Override
    public void setListener(ICacheRefresher listener) {
        mListener = listener;
    }

    @Override
    public void applyPolicy(TreatmentAssignment treatment) {
        ICacheRefresher listener = mListener;
        if (listener == null) {
            return;
        }
        if (treatment == null) {
            listener.refresh();
        } else if (isExpired(treatment)) {
            listener.refreshTreatment(treatment);
        }
    }

    private boolean isExpired(TreatmentAssignment treatment) {
        long now = System.currentTimeMillis();
        Date expiration = treatment.getExpirationDate();
        if (expiration != null) {
            return now >= expiration.getTime();
        }
        Date modified = treatment.getDateModified();
        return modified == null || now >= modified.getTime() + mTtlMillis;
    }
}
