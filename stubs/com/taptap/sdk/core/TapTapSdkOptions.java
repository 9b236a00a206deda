/* Stands in for the TapTap SDK: the game's client id and token, which the stand-in does not read. */
package com.taptap.sdk.core;

public final class TapTapSdkOptions {
    public TapTapSdkOptions(String clientId, String clientToken) {}
}
