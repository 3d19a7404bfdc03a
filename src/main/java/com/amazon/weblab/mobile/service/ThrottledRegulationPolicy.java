package com.amazon.weblab.mobile.service;

import android.os.SystemClock;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;

import java.util.Collection;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Policy for when the last request was throttled by the service. This policy waits for a random
 * cooldown period before allowing the treatment assignments to be retrieved again.
 */
public class ThrottledRegulationPolicy implements RegulationPolicy {

    private final int mCooldownPeriod;

    ThrottledRegulationPolicy() {
        // Cooldown period in minutes
        Random random = new Random();

        mCooldownPeriod = getCooldownPeriod(random);
    }

    @Override
    public boolean allowRequest(SessionInfo sessionInfo, CustomerInfo customerInfo,
            Collection<String> weblabs,
            EvictingDeque<GetTreatmentAssignmentEntry> historyEntries) {
        GetTreatmentAssignmentEntry entry = historyEntries.getLast();
        long lastTrialInRealTimeMiliseconds = entry.getElapsedRealtime();
        return TimeUnit.MINUTES.toMillis(mCooldownPeriod) + lastTrialInRealTimeMiliseconds < SystemClock
                                                                                                 .elapsedRealtime();
    }

    @Override
    public boolean isPolicyAplicable(EvictingDeque<GetTreatmentAssignmentEntry> historyEntries) {
        GetTreatmentAssignmentEntry entry = historyEntries.getLast();
        return entry.getServiceCallStatus() == ServiceCallStatus.THROTTLED;
    }

    @Override
    public int historySizeRequired() {
        // Only the last call is needed.
        return 1;
    }

    // Returns between one and two hours, in minutes
    protected int getCooldownPeriod(Random random) {
        return random.nextInt(60) + 60;
    }

}
