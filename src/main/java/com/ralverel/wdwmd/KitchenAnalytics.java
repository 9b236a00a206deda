/*
 * Reports KitchenActivity's events through TapTap's event service: one kitchen_loaded result per
 * page load, with its duration, the page's own game events and the rewarded-ad events. Events
 * carry the player once TapSession has signed one in.
 */
package com.ralverel.wdwmd;

import android.content.Context;
import android.os.SystemClock;

import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KitchenAnalytics {
    private String userAgent;
    private long pageStartMillis;
    /** True until pageStarted opens a load, and again once that load's result is sent. */
    private boolean pageReported = true;

    KitchenAnalytics(Context context) {}

    void setUser(String openId) {
        TapTapEvent.setUserID(openId);
    }

    void pageStarted(String agent) {
        userAgent = agent;
        pageStartMillis = SystemClock.elapsedRealtime();
        pageReported = false;
    }

    void kitchenResult(String status) {
        if (pageReported) return;
        pageReported = true;
        try {
            send("kitchen_loaded", new JSONObject().put("status", status).put("user_agent", userAgent)
                    .put("duration_ms", SystemClock.elapsedRealtime() - pageStartMillis));
        } catch (JSONException ignored) {}
    }

    void trackGameEvent(JSONArray event) throws JSONException {
        JSONObject properties = event.optJSONObject(1);
        send(event.getString(0), properties != null ? properties : new JSONObject());
    }

    void trackAd(String name, String id, String purpose, String source, String status, String reason) {
        trackAd(name, id, purpose, source, status, reason, null);
    }

    void trackAd(String name, String id, String purpose, String source, String status, String reason, Long duration) {
        try {
            // put with a null value removes the key, so missing fields are left out.
            send(name, new JSONObject().put("id", id).put("purpose", purpose).put("source", source)
                    .put("status", status).put("reason", reason).put("duration_ms", duration));
        } catch (JSONException ignored) {}
    }

    private static void send(String name, JSONObject properties) {
        TapTapEvent.logEvent(name, properties);
    }
}
