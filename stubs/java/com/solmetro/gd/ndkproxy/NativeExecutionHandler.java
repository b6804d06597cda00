/*
 * Stands in for the GD runtime core's native execution handler, as part of the runtime stand-in
 * (com.solmetro.gd.runtime.GDRuntime): the lock under which the core's native functions run. The runtime
 * stand-in has no native functions to run, so executing one does nothing.
 */
package com.solmetro.gd.ndkproxy;

final class NativeExecutionHandler {

    static final Object executionLock = new Object();

    static void executeNDKFunction(long functionId) {
    }

    private NativeExecutionHandler() {
    }
}
