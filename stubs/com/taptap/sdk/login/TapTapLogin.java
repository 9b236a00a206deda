/*
 * Stands in for TapTap's sign-in: it signs in the account that the system property
 * taptap.account names, later, on the main thread, and fails when none is set.
 */
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public final class TapTapLogin {
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        String account = System.getProperty("taptap.account", "");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account.isEmpty()) callback.onFail(new TapTapException("no TapTap account is signed in"));
            else callback.onSuccess(new TapTapAccount(account));
        });
    }
}
