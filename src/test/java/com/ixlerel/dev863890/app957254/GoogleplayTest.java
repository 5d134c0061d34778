/*
 * Checks the Google Play launcher entry, which turns its sublink string into a store link and
 * picks the store by the device maker. runWithSublink wraps a launcher activity in a context whose
 * resources answer the sublink id with a chosen string. It runs the entry on that context and
 * returns the first activity the application started, or null. Tests set the maker through
 * ShadowBuild, register browsers for the web fallbacks and check MarketLauncher.extractId on its
 * own.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayTest {

    private static final String APP = "com.ixlerel.dev863890.app957254";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the Google Play entry from the launcher as if its sublink string were the given one. */
    private Intent runWithSublink(final String sublink) {
        // The subclass reads the same assets and configuration and overrides only getString for
        // the sublink id; every other id reads the real strings.
        final Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1605041843_9991f57b0c_sublink ? sublink : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that reaches for the
        // application context still sees the overridden resources.
        final Context withSublink = new ContextWrapper(Robolectric.buildActivity(LauncherActivity.class).setup().get()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        };
        new Googleplay_1605041843_9991f57b0c().runIntent(withSublink);
        // Starts made through the wrapped activity land on the application's shadow, so the result
        // is read from there.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherEntryOpensTheStoreLink() {
        Intent opened = (Intent) StartApp.tap(StartApp.launch(), "Google Play");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=" + APP, opened.getDataString());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        // With checks on, the market: form finds no app, so only the web address registered below
        // can open.
        shadowOf(app).checkActivities(true);
        // Each pair gives a sublink and its web fallback. dev?id= gets https while the others get
        // http, and search lies under /store/ rather than /store/apps/.
        String[][] cases = {
                {"details?id=" + APP, "http://play.google.com/store/apps/details?id=" + APP},
                {"developer?id=Maker", "http://play.google.com/store/apps/developer?id=Maker"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
                {"search?q=audio", "http://play.google.com/store/search?q=audio"},
        };
        for (String[] c : cases) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "com.example.browser";
            browser.activityInfo.name = "com.example.browser.Main";
            // A browser is registered for each case's exact web address before that case runs.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c[1])), browser);
            assertEquals(c[1], runWithSublink(c[0]).getDataString());
        }
    }

    @Test
    public void amazonDeviceOpensTheAmazonAppstore() {
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=" + APP, runWithSublink("details?id=" + APP).getDataString());
    }

    @Test
    public void amazonDeviceWithoutAnAppIdShowsTheToast() {
        ShadowBuild.setManufacturer("Amazon");
        // This sublink has no app id, so nothing starts and the toast shows instead.
        assertNull(runWithSublink("search?q=audio"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDeviceOpensTheGalaxyStore() {
        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/" + APP, runWithSublink("details?id=" + APP).getDataString());
        // On this maker, a sublink without an id starts nothing.
        assertNull(runWithSublink("search?q=audio"));
    }

    @Test
    public void extractIdGivesTheAmazonAppIdOrNothing() {
        // The id ends at the next &, so the trailing &hl=en is dropped. A sublink with no id, or
        // with an empty id, gives an empty string.
        assertEquals("android?p=" + APP, MarketLauncher.extractId("details?id=" + APP));
        assertEquals("android?p=" + APP, MarketLauncher.extractId("details?id=" + APP + "&hl=en"));
        assertEquals("", MarketLauncher.extractId("search?q=audio"));
        assertEquals("", MarketLauncher.extractId("details?id="));
    }
}
