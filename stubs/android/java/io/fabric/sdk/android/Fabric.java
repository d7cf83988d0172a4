/*
 * Fabric.with in the library initializes each kit given.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served by any registry; the service has been shut down). Starting it
 * does nothing, and no report is sent anywhere.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
