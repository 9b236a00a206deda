/* Stands in for the TapTap SDK: the answer of the update check. */
package com.taptap.sdk.update;

public interface TapTapUpdateCallback {
    void onCancel();
}
