/*
 * The app's start (README): launches KitchenActivity under Robolectric as a device would and reads
 * lines on standard input that stand for a person and the page:
 *   tap TEXT        taps the view, list item or consent link with that text (a dialog's first)
 *   back            presses back
 *   pause, resume   the host leaves or returns to the foreground
 *   relaunch        closes the app and launches it again (preferences stay)
 *   destroy         closes the app
 *   load            serves the page through the activity's own WebViewClient, as a WebView would
 *   fail            reports a main-frame load error
 *   send NAME DATA  the page sends DATA to the bridge NAME
 *   account NAME    signs the TapTap stand-in in as NAME from now on
 * After each line it prints what changed: the screen's texts, dialogs, toasts, started activities
 * and their intents, and each message or script that reaches the page. It is not run as a test.
 */
package com.ralverel.wdwmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Config shadow makes every WebView in this run print what reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PageWebView.class)
public class Start {
    /**
     * The activity's loaded URL, and the one request its client is expected to serve from assets.
     */
    static final String GAME_URL = "https://appassets.androidplatform.net/game/index.html";

    private ActivityController<KitchenActivity> kitchen;
    /**
     * The policy screen on top, if any; while it is set, taps and back go to it and the kitchen
     * stays paused.
     */
    private ActivityController<PolicyActivity> policy;
    /**
     * The last printed screen, compared so that an unchanged screen is not printed again.
     */
    private String screen = "";
    /**
     * pageReplies counts the answers already printed from ports[1]; it restarts at 0 with each
     * load, since each load brings new ports.
     */
    private int toasts, pageReplies;
    /**
     * Null until a load opens a channel; send refuses to post until then.
     */
    private RoboWebMessagePort[] ports;

    public static void main(String[] args) {
        // Runs run() through JUnitCore so the Robolectric runner sets up Android; the exit code is
        // 0 only when it passed.
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's WebView, which also prints each script and message that reaches the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page <- " + script);
            super.evaluateJavascript(script, callback);
        }

        /**
         * Prints the message and its target origin; unlike evaluateJavascript, it does not go on
         * to the parent shadow.
         */
        @Implementation protected void postWebMessage(WebMessage message, Uri origin) {
            System.out.println("page <- " + message.getData() + " with a port, for " + origin);
        }
    }

    @Test public void run() throws Exception {
        // With -Dtaptap.client=true, a package named com.taptap is installed before launch, which
        // the update check looks for.
        if (Boolean.getBoolean("taptap.client")) {
            PackageInfo client = new PackageInfo();
            client.packageName = "com.taptap";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(client);
        }
        // Sends Robolectric's log output, including the TapTapEvent lines, to standard output
        // among the printed steps.
        ShadowLog.stream = System.out;
        launch();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            // A limit of three keeps DATA's spaces in "send NAME DATA"; the two-way split in step
            // keeps them for tap and account. Example: "send KitchenAds {"a": 1}" gives [send,
            // KitchenAds, {"a": 1}].
            String[] words = line.trim().split(" ", 3);
            // A blank line splits into [""] and is skipped.
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            step(words, line.trim().split(" ", 2));
            // Three seconds of clock after each line let delayed work, such as the 2000 ms grace,
            // fire before report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            report();
        }
    }

    private void step(String[] words, String[] rest) {
        String argument = rest.length > 1 ? rest[1] : "";
        KitchenActivity activity = kitchen == null ? null : kitchen.get();
        switch (words[0]) {
            case "tap": tap(argument); break;
            case "back":
                // Back goes to the showing dialog first, then the policy screen, then the kitchen.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.cancel();
                else if (policy != null) policy.get().onBackPressed();
                else if (activity != null) activity.onBackPressed();
                break;
            // Focus is lost before pause and regained after resume, in a device's order.
            case "pause": kitchen.windowFocusChanged(false).pause(); break;
            case "resume": kitchen.resume().windowFocusChanged(true); break;
            case "relaunch": close(); launch(); break;
            case "destroy": close(); break;
            case "load": load(activity); break;
            // Reports the error for a main-frame GAME_URL request with a null error.
            case "fail": client(activity).onReceivedError(find(activity.getWindow().getDecorView()), request(GAME_URL), null); break;
            case "send": send(words[1], words.length > 2 ? words[2] : ""); break;
            // Later sign-ins use this name, as the tests' property does.
            case "account": System.setProperty("taptap.account", argument); break;
            default: System.out.println("? tap TEXT | back | pause | resume | relaunch | destroy | load | fail | send NAME DATA | account NAME");
        }
    }

    private void launch() {
        kitchen = Robolectric.buildActivity(KitchenActivity.class).setup().windowFocusChanged(true);
        // A new instance has no channel and no printed replies until it is loaded.
        ports = null;
        pageReplies = 0;
    }

    private void close() {
        closePolicy();
        // Skips the teardown when the activity is already destroyed.
        if (kitchen != null && !kitchen.get().isDestroyed()) kitchen.windowFocusChanged(false).pause().stop().destroy();
        kitchen = null;
    }

    private void closePolicy() {
        if (policy == null) return;
        policy.pause().stop().destroy();
        policy = null;
        // Closing a policy returns the kitchen to the foreground unless it is finishing.
        if (kitchen != null && !kitchen.get().isFinishing()) kitchen.resume().windowFocusChanged(true);
    }

    /**
     * Depth-first and returns the first WebView found; null while only the consent screen is
     * shown.
     */
    static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebViewClient client(KitchenActivity activity) {
        return shadowOf(find(activity.getWindow().getDecorView())).getWebViewClient();
    }

    /** Serves the URL the activity loaded as a WebView would: intercept, then page started and finished. */
    private void load(KitchenActivity activity) {
        WebView view = find(activity.getWindow().getDecorView());
        String url = view.getUrl();
        // Intercepting first shows how the URL would be served; null prints "not served".
        WebResourceResponse response = client(activity).shouldInterceptRequest(view, request(url));
        System.out.println("load " + url + ": " + (response == null ? "not served"
                : response.getStatusCode() + " " + response.getMimeType()));
        ports = loadPage(view);
        pageReplies = 0;
    }

    /** What a WebView does on each load: page started, then finished; returns the channel that the activity opened, if any. */
    static RoboWebMessagePort[] loadPage(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Started, then finished, as a WebView reports them; the activity opens its channel during
        // these calls.
        client.onPageStarted(view, view.getUrl(), null);
        client.onPageFinished(view, view.getUrl());
        List<RoboWebMessagePort[]> created = shadowOf(view).getCreatedPorts();
        // The last created pair is the newest channel; null when the activity opened none.
        return created.isEmpty() ? null : created.get(created.size() - 1);
    }

    /** The page's end: a named listener is not available under Robolectric, so the fallback port. */
    private void send(String name, String data) {
        if (ports == null) System.out.println("the page has no bridge yet (load it)");
        else ports[1].postMessage(new WebMessage(new org.json.JSONArray().put(name).put(data).toString()));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Main frame, so fail counts as an error of the page itself.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the tap first, then the policy screen, then the kitchen.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : (policy != null ? policy.get() : kitchen.get()).getWindow().getDecorView();
        if (!tap(root, text)) System.out.println("nothing to tap: " + text);
    }

    private static boolean tap(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                // List items match by their String.valueOf text and are clicked through the
                // AdapterView.
                if (text.equals(String.valueOf(list.getItemAtPosition(i))))
                    return list.performItemClick(view, i, list.getItemIdAtPosition(i));
            }
        }
        // Hidden views never match. A whole-text match clicks the view; otherwise a link whose
        // covered text matches gets its onClick.
        if (view instanceof TextView && view.isShown()) {
            CharSequence shown = ((TextView) view).getText();
            if (text.contentEquals(shown)) return view.performClick();
            if (shown instanceof Spanned) {
                Spanned spanned = (Spanned) shown;
                for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (!text.contentEquals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)))) continue;
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first; stops at the first view that took the tap.
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Prints what changed since the last line. */
    private void report() {
        Application application = RuntimeEnvironment.getApplication();
        // Drains every started intent. A PolicyActivity intent becomes a real screen on top of a
        // paused kitchen, and any earlier policy is closed first.
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started + " " + (started.getExtras() == null ? "" : started.getExtras()));
            if (started.getComponent() != null && PolicyActivity.class.getName().equals(started.getComponent().getClassName())) {
                closePolicy();
                kitchen.windowFocusChanged(false).pause();
                policy = Robolectric.buildActivity(PolicyActivity.class, started).setup();
            }
        }
        // A policy that finished, through back or the up arrow, hands the screen back to the
        // kitchen.
        if (policy != null && policy.get().isFinishing()) closePolicy();
        // Only the latest toast is printed, even when one step shows several.
        if (toasts < ShadowToast.shownToastCount()) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        if (ports != null) {
            List<String> replies = ports[1].getReceivedMessages();
            // Prints only the answers not yet printed for this channel.
            for (; pageReplies < replies.size(); pageReplies++) System.out.println("page <- " + replies.get(pageReplies));
        }
        Activity top = policy != null ? policy.get() : kitchen == null ? null : kitchen.get();
        List<String> texts = new ArrayList<>();
        if (top == null || top.isFinishing()) texts.add("(the app is closed)");
        else {
            texts.add("[" + top.getClass().getSimpleName() + "] " + top.getTitle());
            texts(top.getWindow().getDecorView(), texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                texts.add("dialog:");
                texts(dialog.getWindow().getDecorView(), texts);
            }
        }
        String now = String.join("\n  ", texts);
        // Lines are joined with a newline and two spaces, and printed only when they differ from
        // the last screen.
        if (!now.equals(screen)) System.out.println("screen:\n  " + now);
        screen = now;
    }

    static void texts(View view, List<String> texts) {
        // Invisible subtrees are skipped and a WebView is listed by its URL. AdapterView items are
        // listed from the adapter, and its child views are not walked so items are not listed
        // twice.
        if (!view.isShown()) return;
        if (view instanceof WebView) texts.add("(web page " + ((WebView) view).getUrl() + ")");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) texts.add("- " + list.getItemAtPosition(i));
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
