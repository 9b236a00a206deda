/* Stands in for TapTap's game update check: it finds no newer version, so nothing is shown and nothing answers. */
package com.taptap.sdk.update;

import android.app.Activity;
import android.util.Log;

public final class TapTapUpdate {
    public static void updateGame(Activity activity, TapTapUpdateCallback callback) {
        Log.i("TapTapUpdate", "no newer version");
    }
}
