/* Stands in for the TapTap SDK: the game's client id and token. */
package com.taptap.sdk.core;

public final class TapTapSdkOptions {
    final String clientId;
    final String clientToken;

    public TapTapSdkOptions(String clientId, String clientToken) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }
}
