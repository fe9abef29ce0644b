/*
 * Starts each app from its launcher entry, follows the intent the launcher fires and checks the
 * web screen it opens: the home URL loaded, the loading dialog showing, the WebView visible and
 * the error page hidden. The launcher is found from the manifest, so the test names no activity
 * class, and the same open routine is reused by WebViewActivityTest to reach the screen under
 * test.
 */
package com.alrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.alrodor.jialian.CustomProgressUtil;
import com.alrodor.jialian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Starts each app the way the home screen does and prints what its screen shows. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {
    /**
     * Each row is a package name and the home URL its launcher must open; the package name becomes
     * the test label.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> apps() {
        return Arrays.asList(new Object[][] {
                {"com.alrodor.jialian", "http://www.shop.example/"},
                {"com.alrodor.zhiyue", "http://www.mall.example/"}});
    }

    private final String app;
    private final String home;

    public StartTest(String app, String home) {
        this.app = app;
        this.home = home;
    }

    /** Finds the app's launcher in the manifest, starts it and the screen that it starts. */
    static ActivityController<? extends Activity> open(String app) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            // Matching on the package plus a dot keeps one package from matching another that only
            // shares its prefix.
            if (info.activityInfo.name.startsWith(app + ".")) {
                Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // setup() runs create, start, resume and visible, so the launcher's onCreate has
                // already fired its intent by the time it returns.
                Activity start = Robolectric.buildActivity(launcher, main).setup().get();
                // The launcher must finish itself after handing off, which keeps it off the back
                // stack.
                assertTrue(start.isFinishing());
                Intent next = shadowOf(start).getNextStartedActivity();
                // The class comes from the fired intent's component, and that same intent, with
                // its url extra, builds the web screen.
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(screen, next).setup();
            }
        }
        throw new AssertionError("no launcher for " + app);
    }

    private static String shown(Activity screen, int id) {
        // isShown also needs every ancestor visible, so a view hidden through its parent reads as
        // hidden here.
        return screen.findViewById(id).isShown() ? "shown" : "hidden";
    }

    @Test
    public void opensTheShopHomePage() throws Exception {
        Activity screen = open(app).get();
        // The most recent dialog is the loading dialog the web screen opened while starting.
        Dialog loading = ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) screen.findViewById(R.id.webview_webview)).getLastLoadedUrl();
        // The cast fails the test at once if that latest dialog is not a ProgressDialog.
        String message = shadowOf((ProgressDialog) loading).getMessage().toString();
        System.out.println(app + ": " + screen.getTitle() + " loads " + url + ", dialog " + message
                + (loading.isShowing() ? " showing" : " closed")
                + "; back button " + shown(screen, R.id.account_btn_back) + ", progress bar " + shown(screen, R.id.pb)
                + ", WebView " + shown(screen, R.id.webview_webview) + ", error page " + shown(screen, R.id.web_loading_error_page));
        assertEquals(home, url);
        assertEquals("加载中", message);
        assertTrue(loading.isShowing());
        assertEquals("shown", shown(screen, R.id.webview_webview));
        assertEquals("hidden", shown(screen, R.id.web_loading_error_page));
        // The dialog lives in a static field, so it is closed here to keep it from carrying over
        // into the next parameter run.
        CustomProgressUtil.dismissProgressDialog();
    }
}
