/* Stands in for the TapTap SDK: its initialisation, which the stand-in only records. */
package com.taptap.sdk.core;

import android.content.Context;

public final class TapTapSdk {
    static TapTapSdkOptions options;

    public static void init(Context context, TapTapSdkOptions sdkOptions) { options = sdkOptions; }
}
