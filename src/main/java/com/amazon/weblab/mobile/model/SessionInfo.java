/*
 * Immutable pair of session and marketplace ids, both checked non-empty on construction. Because
 * of that check, equals and hashCode use them without null checks, and a copy compares equal to
 * its source.
 */
package com.amazon.weblab.mobile.model;

/**
 * Session and marketplace the treatments are requested for.
 */
public class SessionInfo {
    private final String mSessionId;
    private final String mMarketplaceId;

    public SessionInfo(String sessionId, String marketplaceId) throws IllegalArgumentException {
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IllegalArgumentException("sessionId can't be null nor empty");
        }
        if (marketplaceId == null || marketplaceId.isEmpty()) {
            throw new IllegalArgumentException("marketplaceId can't be null nor empty");
        }
        mSessionId = sessionId;
        mMarketplaceId = marketplaceId;
    }

    public SessionInfo(SessionInfo other) {
        // The copy goes through the checking constructor again, even though the source already
        // passed it.
        this(other.mSessionId, other.mMarketplaceId);
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getMarketplaceId() {
        return mMarketplaceId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SessionInfo)) {
            return false;
        }
        SessionInfo other = (SessionInfo) o;
        return mSessionId.equals(other.mSessionId) && mMarketplaceId.equals(other.mMarketplaceId);
    }

    @Override
    public int hashCode() {
        // Both ids feed the hash: for session "a" and marketplace "b" it is 31*97+98 = 3105.
        return 31 * mSessionId.hashCode() + mMarketplaceId.hashCode();
    }
}
