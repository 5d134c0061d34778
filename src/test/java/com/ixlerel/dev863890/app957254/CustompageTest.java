/*
 * Checks how the custom page screen's web view handles its bundled HTML, link clicks, downloads,
 * geolocation prompts, refresh, back and up. Each test opens the screen from the launcher and
 * takes the web view client the screen installed. It then calls the client's hooks directly, as
 * the web view would, and reads the started activities and the latest toast. Non-web schemes must
 * be claimed and turned into intents, and plain web links must stay in the view. When no app takes
 * an intent, a scheme-specific toast shows.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustompageTest {

    /**
     * Replaced before each test by a freshly opened screen.
     */
    private Custompage_1605046795_c053ec24b2 page;
    /**
     * The client the screen gave its web view, so its hooks are the screen's own link and page
     * handling.
     */
    private WebViewClient client;

    @Before
    public void openPage() {
        page = (Custompage_1605046795_c053ec24b2) StartApp.tap(StartApp.launch(), "Custom Page");
        client = shadowOf(page.webView).getWebViewClient();
    }

    /** Registers an app that takes the intent. */
    private static void appTakes(Intent intent) {
        // The package and class names only need to resolve; no such activity is ever run.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Intent nextStarted() {
        // Pops the oldest activity started and not yet read, or returns null, so each call
        // consumes one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private boolean click(String url) {
        // True means the screen claimed the URL and the web view will not load it itself.
        return client.shouldOverrideUrlLoading(page.webView, url);
    }

    @Test
    public void pageShowsItsHtml() {
        // The page loads its content string resource as a data: URL, so its links can be checked
        // in that string.
        String loaded = shadowOf(page.webView).getLastLoadedUrl();
        assertEquals(page.getString(R.string.Custompage_1605046795_c053ec24b2_webview_content), loaded);
        assertTrue(loaded.startsWith("data:text/html,<html>"));
        assertTrue(loaded.contains("href=\"https://www.example.com/\""));
        assertTrue(loaded.contains("href=\"tel:+1-555-0100\""));
        assertTrue(loaded.contains("href=\"mailto:info@example.com\""));
    }

    @Test
    public void webLinkStaysInThePage() {
        // False leaves the https page to the web view, and no intent may start.
        assertFalse(click("https://www.example.com/"));
        assertNull(nextStarted());
    }

    @Test
    public void specialLinksOpenTheirAppsThroughIntents() {
        // Each case gives the clicked URL, the expected action and the expected data. Dial drops
        // the dashes, so tel:+1-555-0100 becomes tel:+15550100, while the other cases pass the URL
        // through unchanged.
        String[][] cases = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4"},
                {"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
        };
        for (String[] c : cases) {
            // The URL serves as the assertion message, so a failure names its case.
            assertTrue(c[0], click(c[0]));
            Intent started = nextStarted();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], c[2], started.getDataString());
        }
    }

    @Test
    public void linkNoAppTakesShowsThePageToast() {
        // With activity checks on and no app registered, every start fails, which drives the
        // screen to its fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each scheme has its own message, except sms and the video link, which share the generic
        // one.
        Object[][] cases = {
                {"tel:5550100", R.string.dialer_not_available},
                {"sms:5550100", R.string.no_app_found_to_open_url},
                {"mailto:info@example.com", R.string.no_email_clients_configured},
                {"geo:52.5,13.4", R.string.no_app_found_to_open_map_location},
                {"market://details?id=com.example", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:abc123", R.string.no_app_found_to_open_url},
        };
        for (Object[] c : cases) {
            // The click is still claimed even though nothing opened.
            assertTrue(click((String) c[0]));
            assertEquals(page.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void storeLinkOpensTheStoreAppThenItsWebPageThenTheToast() {
        String web = "https://play.google.com/store/apps/details?id=com.example";
        // Without activity checks, the first attempt succeeds, and that attempt is the market:
        // form built from the part after /store/apps/.
        assertTrue(click(web));
        assertEquals("market://details?id=com.example", nextStarted().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Now only this exact web address has a handler, so the market form fails and the screen
        // falls back to the web page.
        appTakes(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        assertTrue(click(web));
        assertEquals(web, nextStarted().getDataString());

        // For an id with no handler, both attempts fail, nothing starts and the toast names the
        // URL.
        assertTrue(click("https://play.google.com/store/apps/details?id=other"));
        assertNull(nextStarted());
        assertEquals(page.getString(R.string.failed_to_open_url, "https://play.google.com/store/apps/details?id=other"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentLinkOpensItsDataUri() {
        assertTrue(click("intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("zxing://scan/", nextStarted().getDataString());
    }

    @Test
    public void refreshReloadsWithTheBusyIcon() {
        // onPageStarted expands the refresh item into a progress bar, and onPageFinished collapses
        // it again.
        client.onPageStarted(page.webView, "https://www.example.com/", null);
        assertTrue(page.refreshItem.isActionViewExpanded());
        assertTrue(page.refreshItem.getActionView() instanceof ProgressBar);

        // Refresh reloads the URL the page last started loading.
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals("https://www.example.com/", shadowOf(page.webView).getLastLoadedUrl());

        client.onPageFinished(page.webView, "https://www.example.com/");
        assertFalse(page.refreshItem.isActionViewExpanded());
    }

    @Test
    public void backGoesBackThroughThePageHistoryThenLeaves() {
        // Two history entries let the first back go back once.
        shadowOf(page.webView).pushEntryToHistory("data:text/html,<html></html>");
        shadowOf(page.webView).pushEntryToHistory("https://www.example.com/");
        pressBack();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // The second back finds no earlier entry and finishes the screen, so the goBack count
        // stays at 1.
        pressBack();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backLeavesOnceThePageRendererIsGone() {
        shadowOf(page.webView).pushEntryToHistory("data:text/html,<html></html>");
        shadowOf(page.webView).pushEntryToHistory("https://www.example.com/");
        // Once the renderer is gone, back finishes the screen even though history remains, and the
        // view is not asked to go back.
        client.onRenderProcessGone(page.webView, null);
        pressBack();
        assertTrue(page.isFinishing());
    }

    private void pressBack() {
        // Both the down and the up event are sent, so handling on either one fires; the looper
        // then runs whatever the handler posted.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadViewsTheFileByItsTypeElseByItsUrl() {
        String url = "https://www.example.com/guide.pdf";
        // Without activity checks, the first view intent, carrying the data and the MIME type,
        // succeeds.
        shadowOf(page.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
        Intent started = nextStarted();
        assertEquals(url, started.getDataString());
        assertEquals("application/pdf", started.getType());

        // With checks on and only a browser for https, the typed intent fails and the screen
        // retries with the URL alone, which carries no type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter webPages = new IntentFilter(Intent.ACTION_VIEW);
        webPages.addCategory(Intent.CATEGORY_DEFAULT);
        webPages.addDataScheme("https");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, webPages);
        shadowOf(page.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
        started = nextStarted();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void geolocationPromptIsAnsweredWithADenial() {
        // Collects the callback's arguments. The screen must answer with the prompt's origin,
        // allow false and retain false.
        final Object[] answer = new Object[3];
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com/",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        assertEquals("https://www.example.com/", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
    }

    @Test
    public void upLeadsToTheLauncher() {
        // Home (up) starts the launcher and also finishes this screen.
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent started = nextStarted();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
