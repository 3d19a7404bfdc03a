package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;

/**
 * Called by a cache policy when treatments need to be fetched again.
 */
public interface ICacheRefresher {

    void refreshTreatment(TreatmentAssignment treatment);

    void refreshTreatment(Collection<TreatmentAssignment> treatments);

    void refresh();
}
