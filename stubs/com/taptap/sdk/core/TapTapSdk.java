/* Stands in for the TapTap SDK: its initialisation, whose options the stand-in does not read. */
package com.taptap.sdk.core;

import android.content.Context;

public final class TapTapSdk {
    public static void init(Context context, TapTapSdkOptions sdkOptions) {}
}
