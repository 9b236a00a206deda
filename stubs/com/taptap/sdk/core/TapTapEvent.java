/* Stands in for the TapTap SDK's event service: each event, with its player and properties, becomes one log line. */
package com.taptap.sdk.core;

import android.util.Log;

import org.json.JSONObject;

public final class TapTapEvent {
    private static String userId;

    public static void setUserID(String id) { userId = id; }

    public static void logEvent(String name, JSONObject properties) {
        Log.i("TapTapEvent", name + " user=" + userId + " " + properties);
    }
}
