/*
 * Contract for the store of one client's treatment assignments: it is filled with pushAll, read by
 * weblab name, and written to or read back from a backup with save and restore.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the treatments of a client, and persists them.
 */
public interface IRepository {

    void clear();

    /**
     * The assignments arrive keyed by weblab name, together with the customer they were fetched
     * for.
     */
    void pushAll(Map<String, TreatmentAssignment> map, CustomerInfo customerInfo);

    void removeWeblab(String weblabName);

    void updateKeepInCacheDateInMillis(String weblabName);

    Set<String> getWeblabNames();

    void invalidateAllWeblabs();

    /**
     * Both save and restore can fail with MobileWeblabException, so callers must handle a failed
     * backup write or read.
     */
    void save() throws MobileWeblabException;

    void restore() throws MobileWeblabException;

    TreatmentAssignment getTreatmentAssignment(String weblabName);

    SessionInfo getSessionInfo();

    void setSessionInfo(SessionInfo info);

    String getApplicationVersion();

    void setApplicationVersion(String applicationVersion);

    boolean containsValidatedWeblab(String weblab);

    boolean hasBackup();
}
