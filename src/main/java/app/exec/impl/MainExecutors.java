package app.exec.impl;

public final class MainExecutors extends AbstractExecutors {
}
