package com.common.common.workmanager;

/** A named piece of background work, run by util.AsyncExecutor. */
public abstract class WorkTask implements Runnable {
    private final String name;

    public WorkTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
