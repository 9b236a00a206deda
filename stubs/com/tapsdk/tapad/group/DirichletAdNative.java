/* Stands in for the ad SDK (com.tapsdk.tapad.group): a load delivers one valid ad, later, on the main thread. */
package com.tapsdk.tapad.group;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

public final class DirichletAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> listener.onRewardVideoAdLoad(new DirichletRewardVideoAd(request)), 200);
    }
}
