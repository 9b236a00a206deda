/* Stands in for the ad SDK (com.tapsdk.tapad.group): hands out the ad loader. */
package com.tapsdk.tapad.group;

import android.app.Activity;

public final class DirichletAdManager {
    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    public static DirichletAdManager get() { return INSTANCE; }

    public DirichletAdNative createAdNative(Activity activity) { return new DirichletAdNative(); }
}
