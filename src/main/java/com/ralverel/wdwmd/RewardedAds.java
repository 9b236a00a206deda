/*
 * Runs rewarded video ads for KitchenActivity through the Dirichlet mediation SDK. It initializes
 * the SDK once per process, preloads an ad while gameplay is in the foreground, and plays it when
 * show is called, reporting a status and message pair through Result. A single Request in current
 * holds the loaded ad, the caller's reply and callbacks, and three main-thread timers. Every SDK
 * callback is re-posted to the UI thread and ignored unless its Request is still current. Outcomes
 * after play starts are decided by RewardedAdCompletion, whose finish hook releases the request
 * and may start the next preload.
 */
package com.ralverel.wdwmd;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

// Keeps at most one Dirichlet rewarded-ad request alive at a time.
final class RewardedAds {
	/**
	 * Armed while loading and again when play starts; if it fires before a show is counted, the
	 * request ends as unavailable/timeout.
	 */
	private static final long LOAD_OR_SHOW_TIMEOUT_MS = 30_000L;
	/**
	 * Passed to RewardedAdCompletion only through the start-post-show hook, so the completion
	 * decides when this timer runs.
	 */
	private static final long POST_SHOW_TIMEOUT_MS = 120_000L;

	private final KitchenActivity activity;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Static so the SDK is initialized once per process even if the activity builds a new
	 * RewardedAds; written only on the UI thread.
	 */
	private static boolean sdkReady;
	/**
	 * Null when idle; a null reply marks a preload, while a non-null reply means a caller is
	 * waiting for a result.
	 */
	private Request current;
	private boolean gameEntered;

	RewardedAds(KitchenActivity activity) {
		this.activity = activity;
	}

	// Preloads once gameplay has started; leaving gameplay drops a request nobody is waiting on.
	void setGameEntered(boolean entered) {
		gameEntered = entered;
		if (entered) preload();
		else if (current != null && current.reply == null) current.release();
	}

	void preload() {
		// An existing request, whether preload or playing, blocks a new one, so repeated
		// foreground changes never stack loads.
		if (current != null || !canUseAds()) return;
		current = new Request();
		Log.d("KitchenAds", "Preloading rewarded ad");
		activity.recordRuntimeLog("log", "激励广告：开始预加载");
		current.load();
	}

	private boolean canUseAds() {
		return gameEntered && activity.isAdHostForeground() && !activity.isFinishing() && !activity.isDestroyed();
	}

	void onHostPaused() {
		// Only a request with a waiting caller forwards host lifecycle to the completion; a
		// preload is rechecked later by canUseAds in loadVideo and play.
		if (current != null && current.reply != null) current.completion.onHostPaused();
	}

	void setHostForeground(boolean active) {
		if (current != null && current.reply != null && active) current.completion.onHostForeground();
		if (active) preload();
	}

	void show(String purpose, Result reply, Runnable displayCallback, Runnable verifiedCallback) {
		// A request that already holds a reply is in use, so a second caller gets unavailable at
		// once instead of taking over the first reply.
		if (!canUseAds() || (current != null && current.reply != null)) {
			activity.recordRuntimeLog("warn", "激励广告：当前不可播放");
			reply.send("unavailable", "unavailable");
			return;
		}
		// Drop a cached ad that is no longer valid before pairing it with a reply.
		if (current != null && current.ad != null && !current.ready()) current.release();
		// Reuses a pending preload; if its ad is still loading, onRewardVideoAdLoad sees the reply
		// and calls play.
		if (current != null) {
			current.reply = reply;
			current.onDisplayed = displayCallback;
			current.onVerified = verifiedCallback;
			if (current.ad != null) {
				Log.d("KitchenAds", "Playing cached rewarded ad");
				current.play();
			}
			return;
		}
		Request request = new Request();
		request.reply = reply;
		request.onDisplayed = displayCallback;
		request.onVerified = verifiedCallback;
		current = request;
		request.load();
	}

	void destroy() {
		gameEntered = false;
		if (current == null) return;
		// A preload is dropped silently, but a waiting caller goes through the completion so it
		// can still receive a result.
		if (current.reply == null) {
			current.release();
			return;
		}
		current.completion.onHostDestroyed();
	}

	private void destroyAd(DirichletRewardVideoAd ad) {
		if (ad == null) return;
		try {
			// The listener is cleared before destroy so late callbacks do not reach the Request;
			// errors are only logged so teardown does not throw.
			ad.setRewardAdInteractionListener(null);
			ad.destroy();
		} catch (RuntimeException | LinkageError error) {
			Log.w("KitchenAds", "Cannot release rewarded ad", error);
		}
	}

	private final class Request implements DirichletAdNative.RewardVideoAdListener, DirichletRewardVideoAd.RewardAdInteractionListener {
		Result reply;
		DirichletRewardVideoAd ad;
		AlertDialog dialog;
		Runnable onDisplayed;
		Runnable onVerified;
		/**
		 * Each timer is kept as one Runnable instance so removeCallbacks matches exactly what
		 * postDelayed queued.
		 */
		final Runnable timeout = this::onLoadOrShowTimeout;
		final Runnable terminalGrace = this::onGraceExpired;
		final Runnable postShowTimeout = this::onPostShowTimeout;
		/**
		 * Hooks in order: schedule grace, cancel grace, start post-show timer, cancel post-show
		 * timer, and finish.
		 */
		final RewardedAdCompletion completion = new RewardedAdCompletion(
				delay -> main.postDelayed(terminalGrace, delay),
				() -> main.removeCallbacks(terminalGrace),
				() -> main.postDelayed(postShowTimeout, POST_SHOW_TIMEOUT_MS),
				() -> main.removeCallbacks(postShowTimeout),
				this::finish);

		void onLoadOrShowTimeout() {
			// A timer from a released request does nothing, and while the completion reports it is
			// waiting for the ad activity, the outcome is left to it.
			if (current != this) return;
			if (completion.waitingForAdActivity()) return;
			finish("unavailable", "timeout");
		}

		void onGraceExpired() {
			if (current == this) completion.onGraceExpired();
		}

		void onPostShowTimeout() {
			if (current == this) completion.onPostShowTimeout();
		}

		void load() {
				// Posted before init, so a hung SDK initialization also ends as a timeout.
				main.postDelayed(timeout, LOAD_OR_SHOW_TIMEOUT_MS);
				if (sdkReady) {
					loadVideo();
					return;
				}
				try {
					System.loadLibrary("dirichlet");
					DirichletAdConfig config = new DirichletAdConfig.Builder()
							.withMediaId(1116837L)
							.withMediaName("我的外卖店：再炒一下")
							.withMediaKey("YOUR_MEDIA_KEY")
							.withCustomController(new LimitedController())
							.shakeEnabled(false)
							.enableDebug(false)
							.build();
					DirichletSdk.init(activity.getApplicationContext(), config, new DirichletSdk.InitListener() {
						@Override
						public void onInitSuccess() {
							// Init may report on another thread; if this request was replaced
							// meanwhile, sdkReady is still set and the next request loads
							// directly.
							activity.runOnUiThread(() -> {
								sdkReady = true;
								if (current == Request.this) loadVideo();
							});
						}

						@Override
						public void onInitFail(int code, String message) {
							Request.this.onError(code, message);
						}
					});
				} catch (RuntimeException | LinkageError error) {
					fail("initialize", error);
				}
		}

		void loadVideo() {
			// Rechecked because gameplay or foreground state may have changed during
			// initialization.
			if (!canUseAds()) {
				finish("unavailable", "unavailable");
				return;
			}
			try {
				DirichletAdRequest request = new DirichletAdRequest.Builder()
						.withSpaceId(1079413L)
						.withRewardName("游戏奖励")
						.withRewardAmount(1)
						.build();
				DirichletAdManager.get().createAdNative(activity).loadRewardVideoAd(request, this);
			} catch (RuntimeException | LinkageError error) {
				fail("load", error);
			}
		}

		void fail(String stage, Throwable error) {
			Log.w("KitchenAds", "Dirichlet mediation " + stage + " failed", error);
			activity.recordRuntimeLog("warn", "激励广告：" + stage + " 失败（" + error.getClass().getSimpleName() + "）");
			// A failure from a request that is no longer current is logged only.
			if (current == this) handleError();
		}

		void handleError() {
			main.removeCallbacks(timeout);
			// The foreground flag lets the completion choose how to end the request.
			completion.onError(activity.isAdHostForeground());
		}

		@Override
		public void onError(int code, String message) {
			Log.w("KitchenAds", "Dirichlet mediation error " + code);
			activity.runOnUiThread(() -> {
				if (current != this) return;
				activity.recordRuntimeLog("warn", "激励广告：SDK 回调错误 " + code);
				handleError();
			});
		}

		@Override
		public void onRewardVideoAdLoad(DirichletRewardVideoAd loaded) {
			activity.runOnUiThread(() -> {
				// Late or duplicate loads are destroyed unless the ad is the one already held.
				if (current != this || ad != null) {
					if (loaded != ad) destroyAd(loaded);
					return;
				}
				ad = loaded;
				main.removeCallbacks(timeout);
				// With no reply, finish only releases; no result is sent.
				if (!ready()) {
					finish("unavailable", "load_error");
					return;
				}
				// A caller waiting since show plays at once; otherwise the ad stays cached for the
				// next show.
				if (reply != null) play();
				else Log.d("KitchenAds", "Rewarded ad preload ready");
			});
		}

		boolean ready() {
			try {
				return ad != null && ad.isValid();
			} catch (RuntimeException | LinkageError error) {
				Log.w("KitchenAds", "Cannot check rewarded ad", error);
				return false;
			}
		}

		void play() {
			if (!canUseAds() || !ready()) {
				finish("unavailable", "unavailable");
				return;
			}
			try {
				// The completion is told before showRewardVideoAd, so callbacks fired during the
				// show see the play as started.
				completion.onPlayStarted();
				main.postDelayed(timeout, LOAD_OR_SHOW_TIMEOUT_MS);
				ad.setRewardAdInteractionListener(this);
				ad.showRewardVideoAd(activity);
			} catch (RuntimeException | LinkageError error) {
				fail("show", error);
			}
		}

		@Override
		public void onAdShow() {
			activity.runOnUiThread(() -> {
				// The displayed callback is cleared before running, so it runs at most once per
				// request.
				if (current == this && completion.onShow()) {
					main.removeCallbacks(timeout);
					Runnable displayed = onDisplayed;
					if (displayed != null) {
						onDisplayed = null;
						displayed.run();
					}
				}
			});
		}

		@Override
		public void onAdClick() {}

		@Override
		public void onRewardVerify(boolean verified, int amount, String name, int code, String message) {
			activity.runOnUiThread(() -> {
				if (current != this) return;
				main.removeCallbacks(timeout);
				// The reward callback is cleared after running, so a repeated verify does not
				// grant twice.
				if (verified) {
					Runnable verifiedCallback = onVerified;
					if (verifiedCallback != null) {
						verifiedCallback.run();
						onVerified = null;
					}
				}
				completion.onVerify(verified);
			});
		}

		@Override
		public void onAdClose() {
			activity.runOnUiThread(() -> {
				if (current != this) return;
				main.removeCallbacks(timeout);
				completion.onClose();
			});
		}

		void finish(String status, String message) {
			// Release clears current, so a second terminal call from a timer or the completion
			// does nothing.
			if (current != this) return;
			activity.recordRuntimeLog("unavailable".equals(status) ? "warn" : "log", "激励广告结果：" + status + " (" + message + ")");
			release();
			try {
				// No result is sent to a destroyed activity; the finally block still lets a
				// preload start even if send throws.
				if (reply != null && !activity.isDestroyed()) reply.send(status, message);
			} finally {
				// Preload the next ad once this one was displayed or closed.
				if (completion.wasDisplayedOrClosed()) preload();
			}
		}

		void release() {
			// Clearing current first turns every pending callback and timer for this Request into
			// a no-op.
			current = null;
			main.removeCallbacks(timeout);
			main.removeCallbacks(terminalGrace);
			main.removeCallbacks(postShowTimeout);
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
			destroyAd(ad);
		}
	}

	interface Result {
		void send(String status, String message);
	}

	/**
	 * Answers false to each device-data query the SDK makes through its custom controller.
	 */
	private static final class LimitedController extends DirichletAdCustomController {
		@Override public boolean isCanUseLocation() { return false; }
		@Override public boolean isCanUsePhoneState() { return false; }
		@Override public boolean isCanUseWriteExternal() { return false; }
		@Override public boolean isCanUseOaid() { return false; }
		@Override public boolean isCanUseBssid() { return false; }
		@Override public boolean isCanUseAndroidId() { return false; }
		@Override public boolean isCanUseSensor() { return false; }
		@Override public boolean isCanUseWifiState() { return false; }
		@Override public boolean isCanUseSsid() { return false; }
		@Override public boolean alist() { return false; }
		@Override public boolean isCanUsePhoneMacAddress() { return false; }
	}
}
