/*
 * Hosts a game page, served from bundled assets inside a WebView, behind a consent screen tied to
 * a policy version. Once the stored consent matches, openMenu builds the WebView. It then wires
 * page messages into handleBridge, either through per-name message listeners or through one
 * fallback message port opened after each game page finishes loading. handleBridge routes five
 * kinds of message: login subscriptions, the policy menu, QQ group invites, analytics events and
 * rewarded-ad requests. Replies are tied to a page generation that resetPageBridge bumps on every
 * page start, so answers never reach a reloaded page. Auto-login waits for resume, a subscribed
 * page and the TapTap install advice to settle. Rewarded ads run one at a time, and the last
 * verified reward is kept in preferences so a reloaded page can resume it.
 */
package com.ralverel.wdwmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitchenActivity extends Activity {
    // Changing the consent version forces every user to re-read the active policy terms.
    private static final String POLICY_VERSION = "wdwmd-2026-11-30-ads-2";
    private static final String TAPTAP_DOWNLOAD_URL = "https://www.taptap.cn/download";
    /**
     * Default host of WebViewAssetLoader; also the only origin the message listeners accept and
     * the target origin of the fallback handshake.
     */
    private static final String GAME_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Compared by exact string equality in many checks, so any other URL, even one with an added
     * fragment, counts as not the game page.
     */
    private static final String GAME_URL = GAME_ORIGIN + "/game/index.html";

    private RewardedAds rewards;
    private TapSession session;
    private WebView kitchen;
    private KitchenAnalytics analytics;
    private AlertDialog tapTapInstallAdvice;
    /**
     * Set only on the fallback path, and closed and cleared on every page start.
     */
    private WebMessagePort legacyPort;
    /**
     * True between onResume and onPause; gates login, retries, QQ invites and the ad host's
     * foreground state.
     */
    private boolean resumed;
    /**
     * Set when the game is opened from launch or consent, and cleared only when
     * startLoginWhenReady actually starts the session.
     */
    private boolean autoLoginPending;
    /**
     * Set after the download page opens in another app, and cleared by the next onResume, so login
     * waits until the user comes back.
     */
    private boolean waitingForTapTapSite;
    /**
     * Captured by addBridge when a message arrives; resetPageBridge increments it on each page
     * start.
     */
    private int pageGeneration;
    /**
     * Published with loginMessage as a two-element JSON array, such as ["waiting", ...] before any
     * updateLogin call.
     */
    private String loginState = "waiting";
    private String loginMessage = "";
    /**
     * Reply callback of the page that sent "subscribe"; null after each page reset, which makes
     * publishLogin a no-op.
     */
    private Consumer<String> loginPage;
    /**
     * Ids of rewards granted on the current page that the page has not yet confirmed. Insertion
     * order lets handleAds evict the oldest entry, and the map is emptied on every page start.
     */
    private final Map<String, AdReceipt> adRewards = new LinkedHashMap<>();
    private AlertDialog privacyMenu;
    /**
     * Receipt key plus placement of the ad being shown; while non-null, new show requests are
     * refused.
     */
    private String activeAdKey;
    /**
     * Where the in-flight ad's result is sent; a matching resume request replaces it so a reloaded
     * page receives the result.
     */
    private RewardedAds.Result activeAdReply;
    /**
     * Holds "key" and "placement" of the last verified reward until the page reports it granted.
     */
    private SharedPreferences verifiedAd;
    /**
     * Last system bar plus cutout insets in pixels; converted to page units in
     * publishKitchenInsets.
     */
    private Insets kitchenInsets = Insets.NONE;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Lets content draw behind the system bars; the consent padding and the page insets then
        // compensate by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // API 30 and later always use the cutout area; API 28 and 29 use it only on short
            // edges.
            attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        analytics = new KitchenAnalytics(this);
        verifiedAd = getSharedPreferences("verified_ad", MODE_PRIVATE);
        session = new TapSession(this, analytics);
        // A missing or older stored version sends the user to the consent screen.
        if (hasConsent()) openMenuWithAutoLogin();
        else showConsent();
    }

    boolean hasConsent() {
        return POLICY_VERSION.equals(getPreferences(MODE_PRIVATE).getString("consentVersion", ""));
    }

    private void showConsent() {
        setContentView(R.layout.kitchen_consent);
        View root = findViewById(R.id.consent_root);
        // The layout's own padding is captured once, so each inset dispatch adds to it instead of
        // stacking. For example, a 16px top padding with a 24px status bar stays 40px however
        // often insets arrive.
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + systemBars.left, top + systemBars.top,
                    right + systemBars.right, bottom + systemBars.bottom);
            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });
        // Forces a fresh dispatch so the padding applies even if insets were delivered before the
        // listener was set.
        ViewCompat.requestApplyInsets(root);
        bindConsentLinks(R.id.consent_intro, R.string.privacy_intro);
        bindConsentLinks(R.id.consent_services, R.string.privacy_services);
        findViewById(R.id.consent_accept).setOnClickListener(view -> {
            // apply() updates the in-memory preferences at once, so the hasConsent check inside
            // openMenu already sees the new version.
            getPreferences(MODE_PRIVATE).edit().putString("consentVersion", POLICY_VERSION).apply();
            openMenuWithAutoLogin();
        });
        // Declining stores nothing, so the consent screen shows again on the next launch.
        findViewById(R.id.consent_decline).setOnClickListener(view -> finish());
    }

    /**
     * Overlays each Annotation with key "policy" with a ClickableSpan of the same range and flags,
     * which opens PolicyActivity using the annotation value as the policy type; other annotations
     * stay inert.
     */
    private void bindConsentLinks(int id, int text) {
        TextView view = findViewById(id);
        SpannableString value = new SpannableString(getText(text));
        for (Annotation link : value.getSpans(0, value.length(), Annotation.class)) {
            if (!"policy".equals(link.getKey())) continue;
            value.setSpan(new ClickableSpan() {
                @Override public void onClick(View clicked) { openPolicy(link.getValue()); }
            }, value.getSpanStart(link), value.getSpanEnd(link), value.getSpanFlags(link));
        }
        view.setText(value);
        // ClickableSpan receives taps only with LinkMovementMethod set.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void openMenuWithAutoLogin() {
        autoLoginPending = true;
        openMenu();
    }

    /**
     * Called from onResume, from a page's login subscription and from the advice dialog's
     * dismissal. Each guard only defers, because autoLoginPending stays true until every condition
     * holds. Only the final path clears the flag and starts the session.
     */
    private void startLoginWhenReady() {
        if (!autoLoginPending || !resumed || loginPage == null
                || waitingForTapTapSite || tapTapInstallAdvice != null
                || isFinishing() || isDestroyed()) return;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The shown flag is written as soon as the dialog appears, so the advice is offered at
        // most once; afterwards login proceeds even without the client.
        if (!hasTapTapClient() && !prefs.getBoolean("tapTapInstallAdviceShown", false)) {
            showTapTapInstallAdvice();
            return;
        }
        autoLoginPending = false;
        session.start();
    }

    /**
     * True only while resumed, not finishing or destroyed, consented and with an enabled TapTap
     * client installed.
     */
    boolean canCheckTapTapUpdate() {
        return resumed && !isFinishing() && !isDestroyed()
                && hasConsent() && hasTapTapClient();
    }

    private boolean hasTapTapClient() {
        // Reports false for an installed but disabled package, a missing package, or a lookup the
        // system refuses.
        try { return getPackageManager().getApplicationInfo("com.taptap", 0).enabled; }
        catch (PackageManager.NameNotFoundException | SecurityException ignored) { return false; }
    }

    /**
     * The dialog reference doubles as a guard in startLoginWhenReady. Any dismissal clears it and
     * retries login, while the "continue" button has no handler of its own and relies on that
     * dismissal.
     */
    private void showTapTapInstallAdvice() {
        tapTapInstallAdvice = new AlertDialog.Builder(this)
                .setTitle("通过 TapTap 更新游戏")
                .setMessage("当前设备未检测到可用的 TapTap 客户端。你可以前往 TapTap 官网安装，也可以继续登录。")
                .setPositiveButton("前往官网", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TAPTAP_DOWNLOAD_URL)));
                        // Set only after the browser launch succeeds; on failure a toast appears
                        // and login resumes when the dialog is dismissed.
                        waitingForTapTapSite = true;
                    } catch (ActivityNotFoundException | SecurityException error) {
                        Toast.makeText(this, "请在浏览器打开 taptap.cn/download", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("继续登录", null)
                .setOnDismissListener(dialog -> {
                    tapTapInstallAdvice = null;
                    // Runs after the positive-button handler, so a successful browser launch has
                    // already set waitingForTapTapSite and keeps login waiting.
                    startLoginWhenReady();
                })
                .show();
        getPreferences(MODE_PRIVATE).edit().putBoolean("tapTapInstallAdviceShown", true).apply();
    }

    /**
     * Logs "retry" states as warnings and replaces the message with fixed text for "allowed", then
     * republishes the state to any subscribed page.
     */
    void updateLogin(String state, String message) {
        loginState = state;
        loginMessage = message;
        recordRuntimeLog("retry".equals(state) ? "warn" : "log",
                "TapTap：" + ("allowed".equals(state) ? "登录和合规检查通过" : message));
        publishLogin();
    }

    void recordRuntimeLog(String level, String message) {
        // Runs only while the exact game page is loaded; both arguments pass through
        // JSONObject.quote into JavaScript string literals, and the leading && makes the call a
        // no-op until the page defines WdwmdLog.
        if (kitchen == null || !GAME_URL.equals(kitchen.getUrl())) return;
        kitchen.evaluateJavascript("window.WdwmdLog && window.WdwmdLog.native("
                + JSONObject.quote(level) + "," + JSONObject.quote(message) + ")", null);
    }

    private void publishLogin() {
        // For example, state "retry" with message "x" is sent as ["retry","x"].
        if (loginPage != null) loginPage.accept(
                new JSONArray().put(loginState).put(loginMessage).toString());
    }

    private void openPolicy(String type) {
        startActivity(new Intent(this, PolicyActivity.class).putExtra("policy", type));
    }

    private void showPrivacyMenu() {
        // && binds tighter than ||, so this returns when there is no WebView or when the menu is
        // already showing.
        if (kitchen == null || privacyMenu != null && privacyMenu.isShowing()) return;
        String[] labels = {getString(R.string.policy_terms), getString(R.string.policy_privacy),
                getString(R.string.policy_ads)};
        // Index-aligned with labels, so the tapped item's position picks the policy type.
        String[] types = {"terms", "privacy", "ads"};
        privacyMenu = new AlertDialog.Builder(this)
                .setTitle("隐私设置")
                .setItems(labels, (dialog, which) -> openPolicy(types[which]))
                .setNegativeButton("返回", null)
                .show();
    }

    private void joinQQGroup(String key) {
        // Requires a resumed activity, session access and a key of 1 to 128 letters, digits,
        // underscores or hyphens. It tries the QQ app deep link first, then the https page in any
        // browser, then shows a toast.
        if (!resumed || !session.hasAccess() || !key.matches("[A-Za-z0-9_-]{1,128}")) return;
        String path = "qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + Uri.encode(key);
        // The http form of the invite is encoded a second time to fit as the url parameter of the
        // deep link.
        Uri invite = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=" + Uri.encode("http://" + path));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, invite).setPackage("com.tencent.mobileqq"));
        } catch (ActivityNotFoundException | SecurityException error) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + path))); }
            catch (ActivityNotFoundException | SecurityException browserError) {
                Toast.makeText(this, "无法打开邀请，请在 QQ 搜索群号 123456789", Toast.LENGTH_LONG).show();
            }
        }
    }

    void openMenu() {
        // Returns at once if a WebView already exists, the activity is finishing or consent is not
        // current, so both onCreate and the consent button can call it.
        if (kitchen != null || isFinishing() || !hasConsent()) return;
        kitchen = new WebView(this);
        kitchen.getSettings().setJavaScriptEnabled(true);
        kitchen.getSettings().setDomStorageEnabled(true);
        // File and content URLs are disabled; game files come only through the asset loader below.
        kitchen.getSettings().setAllowFileAccess(false);
        kitchen.getSettings().setAllowContentAccess(false);
        kitchen.getSettings().setUseWideViewPort(true);
        // Fixes the page's text scale at 100 percent whatever the system font size.
        kitchen.getSettings().setTextZoom(100);
        rewards = new RewardedAds(this);
        // With listener support, the bridges are registered before the first load; otherwise
        // onPageFinished opens a message port for each loaded game page.
        boolean hasMessageChannel =
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (hasMessageChannel) {
            addBridge("KitchenLogin");
            addBridge("KitchenPrivacy");
            addBridge("KitchenQQ");
            addBridge("KitchenAnalytics");
            addBridge("KitchenAds");
        }
        // Requests under GAME_ORIGIN/game/ are served from the APK assets, with the part after the
        // prefix resolved from the assets root.
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/game/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        kitchen.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String address, Bitmap icon) {
                // Drops callbacks from a WebView that closeKitchen has already detached.
                if (view != kitchen) return;
                // Every navigation, reloads included, invalidates bridge replies, the login
                // subscription and pending rewards, and resets ad preloading before the new page
                // can send messages.
                resetPageBridge();
                rewards.setGameEntered(false);
                if (GAME_URL.equals(address)) analytics.pageStarted(view.getSettings().getUserAgentString());
            }

            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are counted; subresource errors are ignored.
                if (view == kitchen && request.isForMainFrame()) analytics.kitchenResult("error");
            }

            @Override public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (view == kitchen && request.isForMainFrame()) analytics.kitchenResult("error");
            }

            @Override public void onPageFinished(WebView view, String address) {
                // Both the reported address and the WebView's current URL must be the game page,
                // so finishes of any other document are skipped.
                if (view != kitchen || !GAME_URL.equals(address) || !GAME_URL.equals(view.getUrl())) return;
                publishKitchenInsets();
                // resetPageBridge closed the previous port at page start, so each game page load
                // gets a fresh channel.
                if (!hasMessageChannel) openLegacyBridge(view, "KitchenAds");
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every main-frame navigation except to GAME_URL; subframe
                // navigations proceed.
                return request.isForMainFrame() && !GAME_URL.equals(request.getUrl().toString());
            }

            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // URLs outside the /game/ handler return null and load normally.
                return assets.shouldInterceptRequest(request.getUrl());
            }
        });
        FrameLayout layout = new FrameLayout(this);
        layout.addView(kitchen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewCompat.setOnApplyWindowInsetsListener(layout, (view, windowInsets) -> {
            Insets visible = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // The page is told only when the insets actually change.
            if (!visible.equals(kitchenInsets)) {
                kitchenInsets = visible;
                publishKitchenInsets();
            }
            // Consumes the insets so the WebView itself adds no padding; the page learns them only
            // through publishKitchenInsets.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(layout);
        ViewCompat.requestApplyInsets(layout);
        kitchen.loadUrl(GAME_URL);
    }

    /**
     * Converts pixel insets to CSS pixels by dividing by density and rounding up; for example,
     * 24px at density 2.75 gives 8.73 and is sent as 9. Also called on page finish, since insets
     * may arrive before the page is ready.
     */
    private void publishKitchenInsets() {
        if (kitchen == null || !GAME_URL.equals(kitchen.getUrl())) return;
        float density = kitchen.getResources().getDisplayMetrics().density;
        int left = (int) Math.ceil(kitchenInsets.left / density);
        int top = (int) Math.ceil(kitchenInsets.top / density);
        int right = (int) Math.ceil(kitchenInsets.right / density);
        int bottom = (int) Math.ceil(kitchenInsets.bottom / density);
        kitchen.evaluateJavascript("window.WdwmdInsets && window.WdwmdInsets(" + left
                + "," + top + "," + right + "," + bottom + ")", null);
    }

    /**
     * Messages are accepted only from GAME_ORIGIN, from the main frame and from the current
     * WebView.
     */
    private void addBridge(String name) {
        WebViewCompat.addWebMessageListener(kitchen, name,
                Collections.singleton(GAME_ORIGIN),
                (view, message, origin, main, reply) -> {
                    if (!main || view != kitchen) return;
                    // Replies are dropped once the page has reloaded since the message arrived.
                    int generation = pageGeneration;
                    handleBridge(name, message.getData(), text -> {
                        if (view == kitchen && generation == pageGeneration) reply.postMessage(text);
                    });
                });
    }

    /**
     * Fallback channel: the page sends [name, data] JSON, names outside the bridge set are
     * ignored, and replies return as [name, text]. The handshake hands ports[1] to the page
     * together with the ad bridge name.
     */
    private void openLegacyBridge(WebView view, String adBridge) {
        if (legacyPort != null) return;
        WebMessagePort[] ports = view.createWebMessageChannel();
        legacyPort = ports[0];
        legacyPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                if (view != kitchen || port != legacyPort || message.getData() == null) return;
                try {
                    JSONArray envelope = new JSONArray(message.getData());
                    String name = envelope.getString(0);
                    if (!"KitchenLogin".equals(name) && !"KitchenPrivacy".equals(name)
                            && !"KitchenQQ".equals(name)
                            && !"KitchenAnalytics".equals(name)
                            && !adBridge.equals(name)) return;
                    handleBridge(name, envelope.getString(1), text -> {
                        if (view == kitchen && port == legacyPort) {
                            port.postMessage(new WebMessage(new JSONArray().put(name).put(text).toString()));
                        }
                    });
                } catch (JSONException ignored) {}
            }
        });
        JSONArray handshake = new JSONArray().put("wdwmd-native-port-v1").put(adBridge);
        // The target origin restricts delivery of the port to a page from GAME_ORIGIN.
        view.postWebMessage(new WebMessage(handshake.toString(), new WebMessagePort[] {ports[1]}),
                Uri.parse(GAME_ORIGIN));
    }

    /**
     * Bumping the generation mutes listener replies, and closing the port mutes fallback replies.
     * The stored verification in preferences survives, so a reloaded page can still resume a
     * reward.
     */
    private void resetPageBridge() {
        pageGeneration++;
        loginPage = null;
        adRewards.clear();
        if (legacyPort == null) return;
        legacyPort.close();
        legacyPort = null;
    }

    /**
     * Null data is ignored; any name besides the four listed falls to the ad handler, and only
     * registered or accepted names reach this method.
     */
    private void handleBridge(String name, String data, Consumer<String> reply) {
        if (data == null) return;
        if ("KitchenLogin".equals(name)) {
            if ("subscribe".equals(data)) {
                // The subscriber gets the current state at once, and auto-login may start now that
                // a page listens.
                loginPage = reply;
                publishLogin();
                startLoginWhenReady();
            } else if ("retry".equals(data) && resumed
                    && "retry".equals(loginState)) session.start();
        }
        else if ("KitchenPrivacy".equals(name)) {
            if ("open".equals(data)) showPrivacyMenu();
        }
        else if ("KitchenQQ".equals(name)) joinQQGroup(data);
        else if ("KitchenAnalytics".equals(name)) handleAnalytics(data);
        else handleAds(data, reply);
    }

    /**
     * Needs current consent and at most 256 characters. "kitchen_loaded" is accepted without
     * session access; every other event needs it. A grant removes the receipt and the matching
     * stored verification. A grant failure is tracked only for three listed statuses and keeps the
     * receipt so the page can report again.
     */
    private void handleAnalytics(String data) {
        if (!hasConsent() || data.length() > 256) return;
        try {
            JSONArray event = new JSONArray(data);
            String name = event.getString(0);
            if ("kitchen_loaded".equals(name)) {
                String status = event.optString(1);
                if ("success".equals(status) || "error".equals(status))
                    analytics.kitchenResult(status);
                return;
            }
            if (!session.hasAccess()) return;
            if ("rewarded_ad_granted".equals(name)) {
                String id = event.getString(1);
                // Removing the receipt means each granted id is tracked at most once.
                AdReceipt receipt = adRewards.remove(id);
                if (receipt != null) {
                    forgetVerifiedAd(id);
                    analytics.trackAd(name, id, receipt.purpose, receipt.source, null, null);
                }
            } else if ("rewarded_ad_grant_failed".equals(name)) {
                String id = event.getString(1), status = event.optString(2);
                AdReceipt receipt = adRewards.get(id);
                if (receipt != null && ("apply_error".equals(status)
                        || "save_error".equals(status) || "save_conflict".equals(status)))
                    analytics.trackAd(name, id, receipt.purpose, receipt.source, null, status);
            } else analytics.trackGameEvent(event);
        } catch (JSONException ignored) {}
    }

    /**
     * Clears the preferences only when they still hold this id's receipt key, so a newer
     * verification is not lost.
     */
    private void forgetVerifiedAd(String id) {
        if (session.receiptKey(id).equals(verifiedAd.getString("key", null)))
            verifiedAd.edit().clear().apply();
    }

    /**
     * Three message shapes: {preload}, {discard: id}, and a show or resume request carrying id or
     * resume, purpose and an optional source. Results go back as [id, status, reason].
     */
    private void handleAds(String data, Consumer<String> reply) {
        try {
            JSONObject message = new JSONObject(data);
            if (message.has("preload")) {
                if (session.hasAccess()) rewards.setGameEntered(message.getBoolean("preload"));
                return;
            }
            if (message.has("discard")) {
                if (session.hasAccess()) forgetVerifiedAd(message.getString("discard"));
                return;
            }
            boolean resume = message.has("resume");
            String id = message.getString(resume ? "resume" : "id");
            String purpose = message.getString("purpose");
            if (!isAllowedAdPurpose(purpose)) return;
            // Source applies only to "pass": "dish_recovery" stays as is and anything else becomes
            // "card_page". Other purposes get null, giving a placement such as "rescue:null".
            String source = "pass".equals(purpose)
                    ? ("dish_recovery".equals(message.optString("source"))
                    ? "dish_recovery" : "card_page") : null;
            RewardedAds.Result response = (status, placement) -> reply.accept(
                    new JSONArray().put(id).put(status).put(placement).toString());
            // Ids must be exactly 32 lowercase hex characters; otherwise the page is answered
            // "unavailable" and nothing starts.
            if (!session.hasAccess() || !id.matches("[0-9a-f]{32}")) {
                response.send("unavailable", "unavailable");
                return;
            }
            String receipt = session.receiptKey(id);
            String placement = purpose + ":" + source;
            if (resume) {
                // The same ad is still showing, so its eventual result is redirected to this newer
                // reply.
                if ((receipt + placement).equals(activeAdKey)) {
                    activeAdReply = response;
                } else if (receipt.equals(verifiedAd.getString("key", null))
                        && placement.equals(verifiedAd.getString("placement", null))) {
                    adRewards.put(id, new AdReceipt(purpose, source));
                    response.send("rewarded", "verified");
                } else response.send("unavailable", "verification_missing");
                return;
            }
            // Only one ad may be in flight; a second show request is refused.
            if (activeAdKey != null) {
                response.send("unavailable", "unavailable");
                return;
            }
            activeAdKey = receipt + placement;
            activeAdReply = response;
            long requestMillis = SystemClock.elapsedRealtime();
            analytics.trackAd("rewarded_ad_requested", id, purpose, source, null, null);
            rewards.show(purpose, (status, reason) -> {
                        // Reads the current reply rather than the captured one, so a resume
                        // request that arrived meanwhile receives the result.
                        RewardedAds.Result completion = activeAdReply;
                        activeAdKey = null;
                        activeAdReply = null;
                        analytics.trackAd("rewarded_ad_result", id, purpose, source,
                                status, reason, SystemClock.elapsedRealtime() - requestMillis);
                        if ("rewarded".equals(status)) {
                            // Caps pending rewards at 16 by evicting the oldest by insertion
                            // order; the 17th reward drops the first.
                            if (adRewards.size() >= 16) {
                                adRewards.remove(adRewards.keySet().iterator().next());
                            }
                            adRewards.put(id, new AdReceipt(purpose, source));
                        }
                        // Sent through the page's reply gate, so it is dropped if the page
                        // reloaded and no resume took it over.
                        completion.send(status, reason);
                    }, () -> analytics.trackAd("rewarded_ad_displayed",
                            id, purpose, source, null, null),
                    () -> verifiedAd.edit().putString("key", receipt)
                            .putString("placement", placement).apply());
        } catch (JSONException ignored) {}
    }

    /**
     * Requests with any other purpose are ignored without a reply.
     */
    private static boolean isAllowedAdPurpose(String purpose) {
        return "pass".equals(purpose) || "rescue".equals(purpose)
                || "shop_item".equals(purpose) || "shop_refresh".equals(purpose)
                || "day_rescue".equals(purpose);
    }

    boolean isAdHostForeground() {
        return resumed && hasWindowFocus();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Each regain of focus hides the system bars again; a swipe shows them only briefly.
        if (focused) {
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
        // rewards is null before openMenu and after closeKitchen.
        if (rewards != null) rewards.setHostForeground(focused && resumed);
    }

    @Override protected void onPause() {
        // Cleared before anything else, so login starts, retries and QQ invites stop at once.
        resumed = false;
        if (rewards != null) rewards.onHostPaused();
        super.onPause();
        if (kitchen != null) kitchen.onPause();
    }

    /**
     * The advice listener is removed before dismissal so closing does not restart login. kitchen
     * is nulled before teardown so late WebView callbacks fail their view == kitchen checks.
     */
    void closeKitchen() {
        if (privacyMenu != null) {
            privacyMenu.dismiss();
            privacyMenu = null;
        }
        if (tapTapInstallAdvice != null) {
            tapTapInstallAdvice.setOnDismissListener(null);
            tapTapInstallAdvice.dismiss();
            tapTapInstallAdvice = null;
        }
        if (kitchen == null) return;
        resetPageBridge();
        rewards.destroy();
        rewards = null;
        WebView exiting = kitchen;
        kitchen = null;
        exiting.onPause();
        exiting.stopLoading();
        // The WebView is detached from its parent before destroy().
        if (exiting.getParent() instanceof ViewGroup) {
            ((ViewGroup) exiting.getParent()).removeView(exiting);
        }
        exiting.destroy();
    }

    @Override protected void onDestroy() {
        session.destroy();
        closeKitchen();
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Returning from the download site lifts the wait, so the login check below can proceed.
        waitingForTapTapSite = false;
        if (kitchen != null) kitchen.onResume();
        if (rewards != null) rewards.setHostForeground(isAdHostForeground());
        session.checkForUpdateIfAvailable();
        startLoginWhenReady();
    }

    /**
     * Keeps purpose and source so the grant and failure analytics can report them when the page
     * answers.
     */
    private static final class AdReceipt {
        final String purpose;
        final String source;

        AdReceipt(String purpose, String source) {
            this.purpose = purpose;
            this.source = source;
        }
    }
}
