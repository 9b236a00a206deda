/*
 * Signs the player in with TapTap for KitchenActivity, then runs TapTap's compliance
 * (anti-addiction) check for that player, publishing each step through activity.updateLogin:
 * "waiting", "checking", then "allowed", or "retry" with a readable message. Only "allowed" gives
 * access. The SDK is initialised on first use, never in the constructor, which runs before consent.
 * SDK callbacks are handed to the UI thread and dropped once the session or activity is destroyed.
 */
package com.ralverel.wdwmd;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.update.TapTapUpdate;

final class TapSession {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";
    /** The compliance result that lets the player play. */
    private static final int COMPLIANCE_PASSED = 500;

    private static boolean sdkReady;

    private final KitchenActivity activity;
    private final KitchenAnalytics analytics;
    private String openId;
    private boolean allowed;
    private boolean destroyed;
    private TapTapComplianceCallback compliance;

    TapSession(KitchenActivity activity, KitchenAnalytics analytics) {
        this.activity = activity;
        this.analytics = analytics;
    }

    void start() {
        if (destroyed) return;
        initSdk();
        allowed = false;
        activity.updateLogin("waiting", "正在登录 TapTap");
        TapTapLogin.loginWithScopes(activity, new String[] {"public_profile"}, new TapTapCallback<TapTapAccount>() {
            @Override public void onSuccess(TapTapAccount account) { onUi(() -> checkCompliance(account.getOpenId())); }

            @Override public void onCancel() { onUi(() -> activity.updateLogin("retry", "登录已取消，请重试")); }

            @Override public void onFail(TapTapException error) {
                onUi(() -> activity.updateLogin("retry", "登录失败：" + error.getMessage()));
            }
        });
    }

    private void checkCompliance(String player) {
        openId = player;
        analytics.setUser(player);
        if (compliance == null) {
            compliance = (code, extra) -> onUi(() -> {
                allowed = code == COMPLIANCE_PASSED;
                if (allowed) activity.updateLogin("allowed", "");
                else activity.updateLogin("retry", "防沉迷检查未通过（" + code + "），请稍后重试");
            });
            TapTapCompliance.registerComplianceCallback(compliance);
        }
        activity.updateLogin("checking", "正在进行防沉迷检查");
        TapTapCompliance.startup(activity, player);
    }

    boolean hasAccess() {
        return allowed && !destroyed;
    }

    /** The same for a player and id on every launch. */
    String receiptKey(String id) {
        return openId + ":" + id;
    }

    void checkForUpdateIfAvailable() {
        if (destroyed || !activity.canCheckTapTapUpdate()) return;
        initSdk();
        TapTapUpdate.updateGame(activity, () -> {});
    }

    void destroy() {
        destroyed = true;
        if (compliance != null) TapTapCompliance.unregisterComplianceCallback(compliance);
        compliance = null;
    }

    private void initSdk() {
        if (sdkReady) return;
        TapTapSdk.init(activity.getApplicationContext(), new TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN));
        sdkReady = true;
    }

    private void onUi(Runnable step) {
        activity.runOnUiThread(() -> {
            if (!destroyed && !activity.isDestroyed()) step.run();
        });
    }
}
