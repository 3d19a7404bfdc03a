/*
 * Pairs a treatment assignment with an invalidation flag, so the repository can mark cached
 * assignments stale while keeping them. Nothing here clears the flag once setInvalidated has set
 * it. Equality and hashing cover both the wrapped assignment and the flag.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

class TreatmentAssignmentWithInvalidation implements Cloneable {
    private TreatmentAssignment mTreatmentAssignment;
    private boolean mInvalidated;

    TreatmentAssignmentWithInvalidation(final TreatmentAssignment treatmentAssignment, boolean invalidated) {
        mTreatmentAssignment = treatmentAssignment;
        mInvalidated = invalidated;
    }

    @Override
    public TreatmentAssignmentWithInvalidation clone()  {
        return new TreatmentAssignmentWithInvalidation((TreatmentAssignment)mTreatmentAssignment.clone(), mInvalidated);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mTreatmentAssignment.hashCode();
        // The flag adds one of two fixed constants, so objects with equal assignments and the same
        // flag hash alike, matching equals.
        result = prime * result + (mInvalidated ? 8419 : 3317);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if(o instanceof TreatmentAssignmentWithInvalidation) {
            TreatmentAssignmentWithInvalidation other = (TreatmentAssignmentWithInvalidation) o;
            result = other.mInvalidated == mInvalidated
                    &&  other.mTreatmentAssignment.equals(mTreatmentAssignment);
        } else {
            // Here o is null or of another type, so Object identity equality always yields false.
            result = super.equals(o);
        }

        return result;
    }

    public TreatmentAssignment getTreatmentAssignment() {
        return mTreatmentAssignment;
    }

    boolean isInvalidated() {
        return mInvalidated;
    }

    void setInvalidated() {
        this.mInvalidated = true;
    }
}
