/*
 * Opens each app's web screen through its launcher and drives it by calling its WebViewClient,
 * WebChromeClient and JavaScript bridge directly, as a WebView would, then checks views, dialogs,
 * toasts and started intents. A fresh screen is opened before every test and the shared progress
 * dialog is closed after it. Time-dependent cases shorten the load timeout by reflection, sleep in
 * real time and then drain the main looper, because the timeout runs on its own thread. Older and
 * newer file-chooser paths are both exercised, each with an OK and a cancelled result.
 */
package com.alrodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alrodor.jialian.CustomProgressUtil;
import com.alrodor.jialian.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

/** What each app's WebViewActivity does, reached through its launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.ShadowFileChooserParams.class)
public class WebViewActivityTest {
    /** Stands in for the WebView provider, which Robolectric lacks: the picked Uri of an OK result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // An OK result with data yields a one-element array of its Uri; a cancel or a missing
            // Intent yields null, as the page callback expects.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** Keeps what the page's callback was given. */
    static class Answer<T> implements ValueCallback<T> {
        /**
         * Counting calls lets a test tell a callback answered with null apart from one never
         * called at all.
         */
        int calls;
        T value;

        @Override
        public void onReceiveValue(T value) {
            calls++;
            this.value = value;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> apps() {
        // Reusing StartTest's rows keeps both suites on the same apps and home URLs.
        return StartTest.apps();
    }

    private final String app;
    private final String home;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    public WebViewActivityTest(String app, String home) {
        this.app = app;
        this.home = home;
    }

    @Before
    public void open() throws Exception {
        controller = StartTest.open(app);
        screen = controller.get();
        webView = screen.findViewById(R.id.webview_webview);
        // These are the clients the screen installed; calling them directly stands in for WebView
        // events Robolectric never fires.
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    /** The dialog of a screen that is gone can't be closed in a later test. */
    @After
    public void closeLoadingDialog() {
        CustomProgressUtil.dismissProgressDialog();
    }

    private boolean shows(int id) {
        // Unlike isShown in StartTest, this checks only the view's own visibility flag, not its
        // parents.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void idleAfter(long ms) throws InterruptedException {
        // The sleep gives the timeout thread real time to fire; idling then runs whatever it left
        // waiting on the main looper.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setWebLoadingTimeout(long ms) throws Exception {
        // Each app has its own screen class, so the method is looked up by name on whichever class
        // was opened.
        screen.getClass().getMethod("setWebLoadingTimeout", long.class).invoke(screen, ms);
    }

    @Test
    public void progressShowsTheBarThenFinishesTheLoad() throws Exception {
        Dialog loading = ShadowDialog.getLatestDialog();
        // Partial progress must move the bar to 40 and make it visible.
        chrome.onProgressChanged(webView, 40);
        ProgressBar pb = screen.findViewById(R.id.pb);
        assertEquals(40, pb.getProgress());
        assertTrue(shows(R.id.pb));

        // With a 200 ms timeout, waiting 500 ms after a finished load proves completion stops the
        // timeout from showing the error page.
        setWebLoadingTimeout(200);
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, pb.getVisibility());
        assertFalse(loading.isShowing());
        idleAfter(500);
        assertFalse(shows(R.id.web_loading_error_page));
    }

    @Test
    public void backButtonHidesOnTopLevelPagesOnly() {
        // The empty string is the home URL itself; every listed page must hide the back button.
        String[] topLevel = {"", "index.php?c=index", "index.php?c=index&m=get_category_list",
                "index.php?c=score_search", "index.php?c=cart", "index.php?c=orderlist"};
        for (String page : topLevel) {
            webView.loadUrl(home + page);
            // The back button is updated when a page reports 100, so each load must report it
            // before the check.
            chrome.onProgressChanged(webView, 100);
            assertFalse(page, shows(R.id.account_btn_back));
        }
        // A goods page is not top-level, so the back button must show.
        webView.loadUrl(home + "index.php?c=goods&id=7");
        chrome.onProgressChanged(webView, 100);
        assertTrue(shows(R.id.account_btn_back));
    }

    @Test
    public void linkTapsDialLoadOrIgnore() {
        ShadowActivity shadow = shadowOf(screen);
        // Cleared first so the next started activity is the dial intent and nothing older.
        shadow.clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        // After this, Robolectric throws when no activity resolves an intent, which mimics a
        // device without a dialer; the tap must still be consumed and a toast shown.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals("Cannot open dialer", ShadowToast.getTextOfLatestToast());

        // Putting the screen in the error state first shows that tapping a web link also brings
        // the WebView back.
        client.onReceivedError(webView, -2, "offline", home);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/a"));
        assertEquals("https://www.example.org/a", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shows(R.id.webview_webview));
        assertFalse(shows(R.id.web_loading_error_page));

        // A mailto link is consumed, yet nothing loads and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:shop@example.org"));
        assertEquals("https://www.example.org/a", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void failedLoadShowsErrorPageAndReloadRetries() {
        Dialog loading = ShadowDialog.getLatestDialog();
        // Error code -2 with the home URL as the failing page must swap the WebView for the error
        // page.
        client.onReceivedError(webView, -2, "offline", home);
        assertFalse(shows(R.id.webview_webview));
        assertTrue(shows(R.id.web_loading_error_page));

        screen.findViewById(R.id.btn_reload).performClick();
        assertTrue(shows(R.id.webview_webview));
        assertFalse(shows(R.id.web_loading_error_page));
        // Retry reloads the current page exactly once and opens a fresh loading dialog instead of
        // reusing the old one.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertNotSame(loading, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unfinishedLoadTimesOutToErrorPage() throws Exception {
        // No progress is ever reported, so once 200 ms pass the timeout must show the error page.
        setWebLoadingTimeout(200);
        idleAfter(500);
        assertTrue(shows(R.id.web_loading_error_page));
        assertFalse(shows(R.id.webview_webview));
    }

    @Test
    public void closingTheScreenEndsItsTimeoutThread() throws Exception {
        long before = timeoutThreads();
        // Destroying the screen must end exactly one timeout thread within 300 ms.
        controller.pause().stop().destroy();
        Thread.sleep(300);
        assertEquals(before - 1, timeoutThreads());
    }

    private static long timeoutThreads() {
        // Matched by name suffix because the thread class is nested inside each app's own screen
        // class.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().endsWith("$WebLoadingTimeoutTask")).count();
    }

    @Test
    public void backGoesBackInHistoryElseAsksToLeave() {
        // Kept to show that going back in history opens no new loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Three history entries allow two steps back before reaching the first page.
        shadowOf(webView).pushEntryToHistory(home);
        shadowOf(webView).pushEntryToHistory(home + "index.php?c=cart");
        shadowOf(webView).pushEntryToHistory(home + "index.php?c=orderlist");
        screen.findViewById(R.id.account_btn_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        pressBack();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertSame(loading, ShadowDialog.getLatestDialog());

        // After two steps back the history sits on its first entry, so Back now asks whether to
        // leave.
        pressBack();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's dismissal run before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(screen.isFinishing());

        shadowOf(screen).clearNextStartedActivities();
        pressBack();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming must send the user to the home screen with exactly the NEW_TASK flag, while
        // the screen itself is not required to finish.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        Intent homeScreen = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, homeScreen.getAction());
        assertTrue(homeScreen.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, homeScreen.getFlags());
    }

    private void pressBack() {
        // Both down and up are sent so the key is handled whichever event the screen acts on.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void fileChooserHandsThePickedFilesToThePage() {
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // createIntent returns the same pick instance so the started intent can be compared to it
        // directly.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return pick; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        Answer<Uri[]> first = new Answer<>();
        Answer<Uri[]> second = new Answer<>();
        assertTrue(chrome.onShowFileChooser(webView, first, params));
        // A second request while one is pending must answer the first callback once with null, so
        // the page is not left waiting.
        assertTrue(chrome.onShowFileChooser(webView, second, params));
        assertEquals(1, first.calls);
        assertNull(first.value);

        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Request code 20 marks this path; the older openFileChooser path uses 19.
        assertEquals(20, started.requestCode);
        assertEquals(pick, started.intent);
        Uri photo = Uri.parse("content://media/photo/1");
        // receiveResult routes to the screen's onActivityResult, and the shadowed parseResult
        // turns the OK result into the picked Uri array.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, second.value);

        Answer<Uri[]> cancelled = new Answer<>();
        chrome.onShowFileChooser(webView, cancelled, params);
        // A cancel must answer the callback exactly once, with null.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.calls);
        assertNull(cancelled.value);

        shadowOf(screen.getApplication()).checkActivities(true);
        // With no activity able to pick, the chooser must decline by returning false and show a
        // toast.
        assertFalse(chrome.onShowFileChooser(webView, new Answer<>(), params));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderFileChoosersHandThePickedFileToThePage() throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        Uri file = Uri.parse("content://downloads/file/2");
        // The older openFileChooser overloads differ in parameter count; each is invoked with the
        // callback first and null for the rest.
        for (Method form : chrome.getClass().getMethods()) {
            if (!form.getName().equals("openFileChooser")) continue;
            form.setAccessible(true);
            Object[] args = new Object[form.getParameterCount()];
            Answer<Uri> picked = new Answer<>();
            args[0] = picked;
            form.invoke(chrome, args);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(19, started.requestCode);
            // The started intent is a chooser wrapping the real GET_CONTENT request in
            // EXTRA_INTENT.
            Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
            shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
            assertEquals(file, picked.value);

            Answer<Uri> cancelled = new Answer<>();
            args[0] = cancelled;
            form.invoke(chrome, args);
            // Reusing the earlier started intent is enough to route the cancel to the same request
            // code.
            shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            assertEquals(1, cancelled.calls);
            assertNull(cancelled.value);
        }
    }

    @Test
    public void pageShareOpensTheShareSheetOnTheMainThread() throws Exception {
        // The bridge is found under the name the page uses, androidInterface.
        Object bridge = shadowOf(webView).getJavascriptInterface("androidInterface");
        Method share = bridge.getClass().getMethod("share", String.class, String.class, String.class, String.class);
        share.setAccessible(true);
        shadowOf(screen).clearNextStartedActivities();
        // The call is made from another thread, as JavaScript bridge calls arrive off the main
        // thread.
        Thread page = new Thread(() -> {
            try {
                share.invoke(bridge, "Good tea", home + "tea.png", "Tea", home + "index.php?c=goods&id=7");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        page.start();
        page.join();
        // Nothing may start until the main looper runs, showing share is handed to the main thread
        // rather than run on the caller's.
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title and the subject both come from the share title.
        assertEquals("Tea", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Tea", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only that all three parts appear is checked, not their order or separators.
        assertTrue(text, text.contains("Good tea") && text.contains(home + "index.php?c=goods&id=7")
                && text.contains(home + "tea.png"));
    }
}
