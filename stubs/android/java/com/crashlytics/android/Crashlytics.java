package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of Fabric (not served by any registry). It is only handed to
 * Fabric.with and does nothing.
 */
public class Crashlytics {
}
