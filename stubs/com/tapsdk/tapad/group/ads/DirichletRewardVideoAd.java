/*
 * Stands in for the ad SDK (com.tapsdk.tapad.group): a rewarded video that plays at once and, as
 * the real one does on its own, reports show, the request's reward as verified, then close; a
 * destroyed ad reports nothing more.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.DirichletAdRequest;

public final class DirichletRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdClick();
        void onRewardVerify(boolean verified, int amount, String name, int code, String message);
        void onAdClose();
    }

    private final DirichletAdRequest request;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener listener;
    private boolean shown, destroyed;

    public DirichletRewardVideoAd(DirichletAdRequest request) { this.request = request; }

    public boolean isValid() { return !shown && !destroyed; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

    public void showRewardVideoAd(Activity activity) {
        shown = true;
        main.postDelayed(() -> { if (listener != null) listener.onAdShow(); }, 100);
        main.postDelayed(() -> {
            if (listener != null) listener.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "");
        }, 200);
        main.postDelayed(() -> { if (listener != null) listener.onAdClose(); }, 300);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        main.removeCallbacksAndMessages(null);
    }
}
