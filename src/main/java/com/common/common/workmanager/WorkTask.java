package com.common.common.workmanager;

/** A named piece of background work, run by WorkTaskManager. */
public abstract class WorkTask implements Runnable {
    protected final String name;

    public WorkTask(String name) {
        this.name = name;
    }

    protected abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
