package com.amazon.edu.dialog.databases.base;

/**
 * An abstract listener which can be blocked on waiting for a value to be set.
 * <p />
 * Used to translate asynchronous calls to the managers into synchronous calls.
 *
 * @param <T> the type of object which is to be asynchronously retrieved.
 */
public abstract class BlockingListener<T> implements ManagerCallback {
    /**
     * Set by any of the three callbacks and never reset, so each listener serves one operation
     * only.
     */
    private boolean mIsDataSet = false;

    protected abstract T getValue();

    @Override
    public void onDataSaved() {
        unlock();
    }

    @Override
    public void onError() {
        unlock();
    }

    @Override
    public void onNetworkError() {
        unlock();
    }

    private void unlock() {
        synchronized (this) {
            mIsDataSet = true;
            this.notify();
        }
    }

    /**
     * Blocks the calling thread until a callback arrives. Calling this on the thread that delivers
     * the callbacks never returns. getValue is read after an error too.
     */
    public T get() {
        synchronized (this) {
            // The loop covers a callback that arrives before get() and any spurious wakeup.
            while (!mIsDataSet) {
                try {
                    wait();
                } catch (InterruptedException e) { /* Do nothing */ }
            }
        }
        return getValue();
    }
}
