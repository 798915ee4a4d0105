/*
 * Adds no members; the static mainHandler and executor it exposes are those of AppExecutors.
 */
package app.exec.impl;

public final class MainExecutors extends app.exec.AppExecutors {
}
