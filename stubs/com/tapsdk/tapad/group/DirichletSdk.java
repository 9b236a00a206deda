/* Stands in for the ad SDK (com.tapsdk.tapad.group): initialisation, which always succeeds, later. */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DirichletSdk {
    public interface InitListener {
        void onInitSuccess();
        void onInitFail(int code, String message);
    }

    public static void init(Context context, DirichletAdConfig config, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
