package com.amazon.mls;

/**
 * A unit of work run by the MLS executor or scheduler. Tasks with the same id are the same work:
 * the scheduler keeps only one of them pending.
 */
public abstract class Task implements Runnable {

    public abstract void executeTask();

    public abstract String taskId();

    @Override
    public void run() {
        executeTask();
    }
}
