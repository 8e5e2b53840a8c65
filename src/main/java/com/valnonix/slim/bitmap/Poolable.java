/*
 * Reference-counting contract for objects that a pool may reuse when eligible.
 */
package com.valnonix.slim.bitmap;

public interface Poolable {

    int getRefCount();

    void acquireReference();

    void releaseReference();

    boolean isEligibleForPooling();

}
