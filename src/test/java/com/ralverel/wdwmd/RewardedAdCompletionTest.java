/*
 * Runs RewardedAdCompletion without Android, with hooks that count grace schedules and post-show
 * starts and record each finish as status/reason. Each test then checks both the timers it asks
 * for and that a request ends exactly once.
 */
package com.ralverel.wdwmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RewardedAdCompletionTest {
    private final List<String> results = new ArrayList<>();
    private int graces, postShows;
    private final RewardedAdCompletion completion = new RewardedAdCompletion(
            delay -> graces++, () -> {}, () -> postShows++, () -> {},
            (status, reason) -> results.add(status + "/" + reason));

    /**
     * Close without verification only schedules grace. The late verify then ends the request, and
     * end turns it into rewarded/verified, so the later grace expiry and destroy find done set and
     * add nothing.
     */
    @Test public void lateVerifyWithinGraceIsRewardedOnce() {
        completion.onPlayStarted();
        assertTrue(completion.onShow());
        assertFalse(completion.onShow());
        assertEquals(1, postShows);
        completion.onClose();
        assertEquals(1, graces);
        assertTrue(results.isEmpty());
        completion.onVerify(true);
        completion.onGraceExpired();
        completion.onHostDestroyed();
        assertEquals(List.of("rewarded/verified"), results);
    }

    /**
     * With shown set, grace expiry gives failed/not_verified; the later verify reaches end, which
     * returns because done is already set.
     */
    @Test public void closeWithoutVerifyEndsUnrewardedAfterGrace() {
        completion.onPlayStarted();
        completion.onShow();
        completion.onClose();
        completion.onGraceExpired();
        completion.onVerify(true);
        assertEquals(List.of("failed/not_verified"), results);
        assertTrue(completion.wasDisplayedOrClosed());
    }

    /**
     * A background error only sets errored; the host's return schedules grace, and expiry then
     * picks failed/error. Without onPlayStarted, an error is unavailable at once.
     */
    @Test public void errorInBackgroundWaitsForHostReturnAndErrorBeforePlayIsUnavailable() {
        completion.onPlayStarted();
        completion.onHostPaused();
        completion.onError(false);
        assertTrue(results.isEmpty());
        completion.onHostForeground();
        assertEquals(1, graces);
        completion.onGraceExpired();
        assertEquals(List.of("failed/error"), results);

        RewardedAdCompletion beforePlay = new RewardedAdCompletion(
                delay -> {}, () -> {}, () -> {}, () -> {}, (status, reason) -> results.add(status));
        beforePlay.onError(true);
        assertEquals("unavailable", results.get(1));
    }

    /**
     * Waiting holds only after play started and the host paused; destroy sets done, which turns it
     * off.
     */
    @Test public void waitsForAdScreenWhilePausedAndDestroyEndsAtOnce() {
        completion.onPlayStarted();
        assertFalse(completion.waitingForAdActivity());
        completion.onHostPaused();
        assertTrue(completion.waitingForAdActivity());
        completion.onHostDestroyed();
        assertFalse(completion.waitingForAdActivity());
        assertEquals(List.of("failed/destroyed"), results);
    }

    /**
     * A verify before close still wins over the post-show timeout, because end checks verified
     * first.
     */
    @Test public void verifiedRewardSurvivesPostShowTimeout() {
        completion.onPlayStarted();
        completion.onShow();
        completion.onVerify(true);
        completion.onPostShowTimeout();
        assertEquals(List.of("rewarded/verified"), results);
    }
}
