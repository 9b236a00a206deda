/*
 * Decides how a rewarded-ad request of RewardedAds ends once its play has started. It ends each
 * request exactly once through finish, and a verified reward always ends it as rewarded/verified,
 * whatever comes after. Timers run through the hooks RewardedAds hands in: a grace for late
 * callbacks after a close without verification or after the host comes back, and the post-show
 * timer that a counted show starts and a close cancels.
 */
package com.ralverel.wdwmd;

import java.util.function.LongConsumer;

final class RewardedAdCompletion {
    /** Time late callbacks get after a close without verification or the host's return. */
    static final long GRACE_MS = 2_000L;

    private final LongConsumer scheduleGrace;
    private final Runnable cancelGrace;
    private final Runnable startPostShow;
    private final Runnable cancelPostShow;
    private final RewardedAds.Result finish;
    private boolean playStarted, shown, closed, verified, hostPaused, errored, done;

    RewardedAdCompletion(LongConsumer scheduleGrace, Runnable cancelGrace, Runnable startPostShow,
            Runnable cancelPostShow, RewardedAds.Result finish) {
        this.scheduleGrace = scheduleGrace;
        this.cancelGrace = cancelGrace;
        this.startPostShow = startPostShow;
        this.cancelPostShow = cancelPostShow;
        this.finish = finish;
    }

    void onPlayStarted() {
        playStarted = true;
    }

    /** True only for the first show of a started play, which starts the post-show timer. */
    boolean onShow() {
        if (done || !playStarted || shown) return false;
        shown = true;
        startPostShow.run();
        return true;
    }

    void onVerify(boolean success) {
        if (success) verified = true;
        // Before the close the verification waits for it; after it, it ends the grace at once.
        if (closed) end("failed", "not_verified");
    }

    void onClose() {
        if (done) return;
        closed = true;
        cancelPostShow.run();
        if (verified) end("rewarded", "verified");
        else grace();
    }

    void onError(boolean hostForeground) {
        if (verified || !playStarted) end("unavailable", "error");
        else if (hostForeground) end("failed", "error");
        // The ad's own screen may still cover the host; its return decides.
        else errored = true;
    }

    void onHostPaused() {
        if (playStarted) hostPaused = true;
    }

    void onHostForeground() {
        if (done || !hostPaused && !errored) return;
        hostPaused = false;
        grace();
    }

    void onGraceExpired() {
        if (errored) end("failed", "error");
        else if (shown || closed) end("failed", "not_verified");
        else end("unavailable", "not_shown");
    }

    void onPostShowTimeout() {
        end("failed", "timeout");
    }

    void onHostDestroyed() {
        end(playStarted ? "failed" : "unavailable", "destroyed");
    }

    /** While the ad's screen covers the host, the load-or-show timeout leaves the outcome here. */
    boolean waitingForAdActivity() {
        return !done && playStarted && hostPaused && !shown && !closed;
    }

    boolean wasDisplayedOrClosed() {
        return shown || closed;
    }

    private void grace() {
        cancelGrace.run();
        scheduleGrace.accept(GRACE_MS);
    }

    private void end(String status, String reason) {
        if (done) return;
        done = true;
        cancelGrace.run();
        cancelPostShow.run();
        if (verified) finish.send("rewarded", "verified");
        else finish.send(status, reason);
    }
}
