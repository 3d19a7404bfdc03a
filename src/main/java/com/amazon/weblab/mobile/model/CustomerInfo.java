package com.amazon.weblab.mobile.model;

/**
 * The customer the treatments are requested for; the directed id is null for an anonymous customer.
 */
public class CustomerInfo {
    private volatile String mDirectedId;

    public CustomerInfo(String directedId) {
        mDirectedId = directedId;
    }

    public String getDirectedId() {
        return mDirectedId;
    }

    public void setDirectedId(String directedId) {
        mDirectedId = directedId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomerInfo)) {
            return false;
        }
        String other = ((CustomerInfo) o).mDirectedId;
        return mDirectedId == null ? other == null : mDirectedId.equals(other);
    }

    @Override
    public int hashCode() {
        return mDirectedId == null ? 0 : mDirectedId.hashCode();
    }
}
