/*
 * Robolectric tests that drive the launcher list and the Facebook67756 web screen through their
 * shadows. Each test builds a fresh activity, then checks the intents it starts, the URLs its
 * WebView loads and the toasts or dialogs it shows. The two helpers reach the screen's public
 * webView field and the WebViewClient it installed, so tests can call the client's callbacks
 * directly instead of loading real pages.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * JUnit makes a new instance for every test, so this is the application Robolectric set up for
     * the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The shadow records the last loaded URL and the number of goBack calls, and lets a test set
     * canGoBack.
     */
    private static ShadowWebView web(Facebook67756 screen) {
        return shadowOf(screen.webView);
    }

    private static WebViewClient client(Facebook67756 screen) {
        return web(screen).getWebViewClient();
    }

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        // The intent comes from the manifest's launcher entry, so the cast fails if
        // DashboardActivity is not the launcher.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DashboardActivity launcher = (DashboardActivity) Robolectric.buildActivity(DashboardActivity.class, main).setup().get();
        assertEquals("Kirk Franklin Music", launcher.getSupportActionBar().getTitle());
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        assertEquals("Facebook", list.getItemAtPosition(3));
        // If the click starts nothing, getNextStartedActivity returns null and the test fails with
        // a NullPointerException.
        shadowOf(list).performItemClick(3);
        assertEquals(Facebook67756.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webScreenLoadsItsPage() {
        Facebook67756 screen = Robolectric.setupActivity(Facebook67756.class);
        assertEquals("Facebook", screen.getSupportActionBar().getTitle());
        // The expected URL is read from the string resource, so the test follows whatever that
        // resource holds.
        assertEquals(app.getString(R.string.Facebook67756_webview_content), web(screen).getLastLoadedUrl());
    }

    @Test
    public void linksGoToExternalAppsOrToast() {
        Facebook67756 screen = Robolectric.setupActivity(Facebook67756.class);
        // Each pair is a link and the action it must start: tel uses ACTION_DIAL and the others
        // use ACTION_VIEW, and the link must reach the intent's data unchanged.
        String[][] links = {{"tel:555", Intent.ACTION_DIAL}, {"mailto:a@b.c", Intent.ACTION_VIEW},
                {"geo:1,2", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW},
                {"sms:555", Intent.ACTION_VIEW}, {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            // Returning true means the screen handled the link and the WebView does not load it.
            assertTrue(client(screen).shouldOverrideUrlLoading(screen.webView, link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // From here startActivity throws when no activity resolves the intent, so each link falls
        // back to its toast.
        shadowOf(app).checkActivities(true);
        String[][] toasts = {{"tel:555", "No dialer is available."}, {"mailto:a@b.c", "No email app is set up."},
                {"geo:1,2", "No app found to open the map location."}, {"market://details?id=x", "No app found to open the store link."},
                {"sms:555", "No app found to open the link."}, {"vnd.youtube:abc", "No app found to open the link."}};
        for (String[] link : toasts) {
            client(screen).shouldOverrideUrlLoading(screen.webView, link[0]);
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
        // Plain http links are not overridden, so the WebView loads them in place.
        assertTrue(!client(screen).shouldOverrideUrlLoading(screen.webView, "http://127.0.0.1/page"));
    }

    @Test
    public void failedMainPageOffersRetry() {
        Facebook67756 screen = Robolectric.setupActivity(Facebook67756.class);
        String page = "http://127.0.0.1:9/news";
        WebViewClient client = client(screen);
        // The page is reported as started before the error, so the failing URL is the page being
        // loaded.
        client.onPageStarted(screen.webView, page, null);
        client.onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", web(screen).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The retry reload is posted to the main looper and only runs once the looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(page, web(screen).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebHistoryFirst() {
        Facebook67756 screen = Robolectric.setupActivity(Facebook67756.class);
        // With history available, the back key should step back in the WebView instead of closing
        // the screen.
        web(screen).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(screen).getGoBackInvocations());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void upReturnsToTheLauncherAndAboutOpensAbout() {
        Facebook67756 screen = Robolectric.setupActivity(Facebook67756.class);
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts DashboardActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

}
