/* Stands in for TapTap's compliance (anti-addiction) check: it lets every signed-in player play (code 500), later, on the main thread. */
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class TapTapCompliance {
    private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();

    public static void registerComplianceCallback(TapTapComplianceCallback callback) { callbacks.add(callback); }

    public static void unregisterComplianceCallback(TapTapComplianceCallback callback) { callbacks.remove(callback); }

    public static void startup(Activity activity, String userId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TapTapComplianceCallback callback : new ArrayList<>(callbacks)) callback.onComplianceResult(500, null);
        });
    }
}
