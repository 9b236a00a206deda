/*
 * Drives KitchenActivity under Robolectric through Start's helpers. Each test launches it, accepts
 * or declines consent, loads its WebView, then plays the page: it posts [name, data] messages on
 * the page's end of the channel and reads the answers posted back. The main looper is idled after
 * each message so answers land before the asserts. The system property taptap.account decides
 * whether login succeeds, and events are counted from log lines under the tag TapTapEvent.
 */
package com.ralverel.wdwmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KitchenActivityTest {
    /**
     * A well-formed ad request id; the rewarded test uses "bad" in its place and expects
     * unavailable for it.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    /**
     * A rewarded request for ID with purpose shop_item; the same request with purpose other gets
     * no answer at all.
     */
    private static final String AD = "{\"id\":\"" + ID + "\",\"purpose\":\"shop_item\"}";
    private ActivityController<KitchenActivity> controller;
    private KitchenActivity activity;
    /**
     * The page's end of the channel from the latest load; send and lastAnswer read answers from
     * it.
     */
    private RoboWebMessagePort page;

    /**
     * Runs before each test, so login succeeds as player1 unless a test clears the property;
     * events counts only log lines tagged with that player.
     */
    @Before public void signIn() {
        System.setProperty("taptap.account", "player1");
    }

    private void launch() {
        // Tears the previous instance down through pause, stop and destroy, so a second call acts
        // as a relaunch; the consent test shows an accepted consent surviving it.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(KitchenActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /**
     * Returns null while the consent screen is up, which tests use to tell the two screens apart.
     */
    private WebView web() {
        return Start.find(activity.getWindow().getDecorView());
    }

    private void load() {
        // Index 1 is the end this test posts on and whose received messages are the native side's
        // answers.
        page = Start.loadPage(web())[1];
    }

    /** The page sends [name, data]; returns the native side's answers [name, text]. */
    private List<String> send(String name, String data) {
        // Counting first and taking the sublist afterwards returns only the answers caused by this
        // message; an empty list means the bridge stayed silent.
        int before = page.getReceivedMessages().size();
        page.postMessage(new WebMessage(new JSONArray().put(name).put(data).toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return page.getReceivedMessages().subList(before, page.getReceivedMessages().size());
    }

    private static void idle() {
        // Advances the clock by three seconds so delayed work also runs, for example
        // RewardedAdCompletion's 2000 ms grace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String lastAnswer() {
        List<String> all = page.getReceivedMessages();
        // Throws IndexOutOfBoundsException when the page has received nothing yet.
        return all.get(all.size() - 1);
    }

    /** Launches with consent given, loads the page and lets login pass. */
    private void play() {
        launch();
        // Consent is asked only while no WebView exists; after an earlier accept the game opens
        // directly.
        if (web() == null) activity.findViewById(R.id.consent_accept).performClick();
        load();
        send("KitchenLogin", "subscribe");
        Dialog advice = ShadowDialog.getLatestDialog();
        // The advice dialog that login brings up is dismissed so it does not block the flow.
        if (advice != null && advice.isShowing()) advice.dismiss();
        idle();
        // The answer is a JSON array whose second element is itself JSON text, hence the double
        // escaping: ["allowed",""] inside ["KitchenLogin", ...].
        assertEquals("[\"KitchenLogin\",\"[\\\"allowed\\\",\\\"\\\"]\"]", lastAnswer());
    }

    private static int events(String name) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapTapEvent"))
            if (item.msg.startsWith(name + " user=player1 ")) count++;
        return count;
    }

    /**
     * Decline finishes the activity and stores nothing, so the next launch asks again; accept
     * opens the game and the following launch skips consent.
     */
    @Test public void consentAcceptOpensGameAndDeclineStoresNothing() {
        launch();
        assertNull(web());
        activity.findViewById(R.id.consent_decline).performClick();
        assertTrue(activity.isFinishing());
        launch();
        assertNotNull(activity.findViewById(R.id.consent_intro));
        activity.findViewById(R.id.consent_accept).performClick();
        assertNotNull(web());
        launch();
        assertNotNull(web());
    }

    @Test public void consentLinksAndPrivacyMenuOpenPolicies() {
        launch();
        TextView services = activity.findViewById(R.id.consent_services);
        Spanned text = (Spanned) services.getText();
        // The first link in the services text is expected to open the ads policy.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(services);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("ads", started.getStringExtra("policy"));
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, started).setup().get();
        List<String> texts = new ArrayList<>();
        Start.texts(policy.getWindow().getDecorView(), texts);
        assertEquals(policy.getString(R.string.policy_ads), policy.getTitle());
        assertTrue(texts.contains(policy.getString(R.string.policy_ads_text)));

        activity.findViewById(R.id.consent_accept).performClick();
        load();
        send("KitchenPrivacy", "open");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second open while the menu is showing must not stack a new dialog.
        send("KitchenPrivacy", "open");
        assertEquals(menu, ShadowDialog.getLatestDialog());
        // Item 1 of the privacy menu is the privacy policy.
        shadowOf(menu).clickOnItem(1);
        assertEquals("privacy", shadowOf(activity).getNextStartedActivity().getStringExtra("policy"));
    }

    @Test public void gamePageIsServedFromAssetsAndOtherPagesAreRefused() throws Exception {
        launch();
        activity.findViewById(R.id.consent_accept).performClick();
        WebView view = web();
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals(Start.GAME_URL, shadowOf(view).getLastLoadedUrl());
        WebResourceResponse response = client.shouldInterceptRequest(view, Start.request(Start.GAME_URL));
        assertEquals("text/html", response.getMimeType());
        assertTrue(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).contains("KitchenLogin"));
        // true means the client blocks the load, so other hosts are refused and GAME_URL alone is
        // let through.
        assertTrue(client.shouldOverrideUrlLoading(view, Start.request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(view, Start.request(Start.GAME_URL)));
        load();
        // After a load the activity passes the window insets to the page by script.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("window.WdwmdInsets && window.WdwmdInsets("));
    }

    @Test public void bridgeAnswersThroughPortUntilThePageReloads() {
        launch();
        activity.findViewById(R.id.consent_accept).performClick();
        load();
        assertEquals(List.of("[\"KitchenLogin\",\"[\\\"waiting\\\",\\\"\\\"]\"]"), send("KitchenLogin", "subscribe"));
        assertEquals(List.of(), send("Unknown", "subscribe"));
        RoboWebMessagePort old = page;
        load();
        // Reloading closes the old channel, and a message sent on it afterwards gets no answer.
        assertTrue(old.getConnectedPort().isClosed());
        page = old;
        assertEquals(List.of(), send("KitchenLogin", "subscribe"));
    }

    /**
     * Without the property login ends in retry; once it is set, retry reaches allowed, and a
     * further retry is ignored. The advice dialog is not shown again on relaunch. Update checks
     * are logged only after a package named com.taptap is installed and the activity resumes.
     */
    @Test public void loginFailsWithoutAccountThenRetryIsAllowedAndAdviceShowsOnce() {
        System.clearProperty("taptap.account");
        launch();
        activity.findViewById(R.id.consent_accept).performClick();
        load();
        send("KitchenLogin", "subscribe");
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(lastAnswer().startsWith("[\"KitchenLogin\",\"[\\\"retry\\\""));
        System.setProperty("taptap.account", "player1");
        send("KitchenLogin", "retry");
        idle();
        assertTrue(lastAnswer().contains("allowed"));
        assertEquals(List.of(), send("KitchenLogin", "retry"));
        Dialog advice = ShadowDialog.getLatestDialog();
        play();
        assertEquals(advice, ShadowDialog.getLatestDialog());
        assertTrue(ShadowLog.getLogsForTag("TapTapUpdate").isEmpty());
        PackageInfo client = new PackageInfo();
        client.packageName = "com.taptap";
        shadowOf(activity.getPackageManager()).installPackage(client);
        controller.pause().resume();
        assertEquals(1, ShadowLog.getLogsForTag("TapTapUpdate").size());
    }

    /**
     * Invites are refused before access and for a key with a space; "abc_123" opens QQ with a
     * URL-encoded group link.
     */
    @Test public void qqInviteNeedsAccessAndAValidKey() {
        launch();
        activity.findViewById(R.id.consent_accept).performClick();
        load();
        send("KitchenQQ", "abc_123");
        assertNull(shadowOf(activity).getNextStartedActivity());
        play();
        send("KitchenQQ", "abc 123");
        assertNull(shadowOf(activity).getNextStartedActivity());
        send("KitchenQQ", "abc_123");
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", invite.getPackage());
        assertTrue(invite.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com"));
    }

    /**
     * The load error is reported as kitchen_loaded with status error, and the page's later success
     * for that same load is dropped, because KitchenAnalytics reports one result per load. Only
     * the day:3 level_up counts after login; the one with a 250-character string does not.
     */
    @Test public void analyticsReportsOneLoadResultAndGameEventsOnlyAfterLogin() {
        launch();
        activity.findViewById(R.id.consent_accept).performClick();
        load();
        String levelUp = "[\"level_up\",{\"day\":3}]";
        send("KitchenAnalytics", levelUp);
        shadowOf(web()).getWebViewClient().onReceivedError(web(), Start.request(Start.GAME_URL), null);
        send("KitchenAnalytics", "[\"kitchen_loaded\",\"success\"]");
        assertEquals(0, events("level_up"));
        play();
        send("KitchenAnalytics", "[\"kitchen_loaded\",\"success\"]");
        send("KitchenAnalytics", levelUp);
        send("KitchenAnalytics", "[\"level_up\",\"" + "x".repeat(250) + "\"]");
        List<String> loaded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapTapEvent"))
            if (item.msg.startsWith("kitchen_loaded")) loaded.add(item.msg);
        assertEquals(2, loaded.size());
        assertTrue(loaded.get(0).contains("\"status\":\"error\""));
        assertTrue(loaded.get(1).contains("\"status\":\"success\""));
        assertEquals(1, events("level_up"));
        assertTrue(ShadowLog.getLogsForTag("TapTapEvent").stream().anyMatch(item -> item.msg.contains("{\"day\":3}")));
    }

    /**
     * Preload gets no check here. A bad id is answered unavailable, and a second request while one
     * is pending is answered unavailable. The grace idle delivers rewarded/verified with one event
     * of each kind. After relaunch, resume replays that answer until rewarded_ad_granted, then
     * answers verification_missing.
     */
    @Test public void rewardedAdIsGrantedOnceAtATimeAndResumedAfterRelaunch() {
        play();
        send("KitchenAds", "{\"preload\":true}");
        assertEquals(List.of(), send("KitchenAds", "{\"id\":\"" + ID + "\",\"purpose\":\"other\"}"));
        assertEquals(List.of("[\"KitchenAds\",\"[\\\"bad\\\",\\\"unavailable\\\",\\\"unavailable\\\"]\"]"),
                send("KitchenAds", "{\"id\":\"bad\",\"purpose\":\"shop_item\"}"));
        send("KitchenAds", AD);
        assertTrue(send("KitchenAds", AD).get(0).contains("unavailable"));
        idle();
        String rewarded = "[\"KitchenAds\",\"[\\\"" + ID + "\\\",\\\"rewarded\\\",\\\"verified\\\"]\"]";
        assertEquals(rewarded, lastAnswer());
        for (String event : new String[] {"rewarded_ad_requested", "rewarded_ad_displayed", "rewarded_ad_result"})
            assertEquals(event, 1, events(event));

        play();
        String resume = "{\"resume\":\"" + ID + "\",\"purpose\":\"shop_item\"}";
        assertEquals(List.of(rewarded), send("KitchenAds", resume));
        send("KitchenAnalytics", "[\"rewarded_ad_granted\",\"" + ID + "\"]");
        assertEquals(1, events("rewarded_ad_granted"));
        assertTrue(send("KitchenAds", resume).get(0).contains("verification_missing"));
    }
}
