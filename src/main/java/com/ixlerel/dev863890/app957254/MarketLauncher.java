/*
 * Builds and opens store and messaging links. openStoreLink turns a store web link into a market:
 * link and passes it to openLink, which falls back to the web link when no app handles the first
 * one. The manufacturer checks compare Build.MANUFACTURER without regard to case.
 */
package com.ixlerel.dev863890.app957254;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens app store links: the store app where one is there, the store's web page otherwise.
 * Amazon and Samsung devices are told apart by Build.MANUFACTURER.
 */
public class MarketLauncher {

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon app id of a Google Play sublink: "details?id=pkg" gives "android?p=pkg", the
     * part that follows amzn://apps/ and /gp/mas/dl/. "" when the sublink names no app.
     */
    public static String extractId(String sublink) {
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null || id.isEmpty() ? "" : "android?p=" + id;
    }

    /** The Samsung Galaxy Store link of a sublink's app, or null when it names no app. */
    public static String getSamsungStoreLink(Context context, String sublink) {
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        // Only a missing id gives null; an empty id still produces a link.
        return id == null ? null : "samsungapps://ProductDetail/" + id;
    }

    /** Opens primaryUri; where no app takes it, opens fallbackUrl. */
    public static void openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            openUrl(context, primaryUri);
        } catch (ActivityNotFoundException e) {
            // Only the primary failure is caught. If the fallback has no handler either, that
            // exception reaches the caller.
            openUrl(context, fallbackUrl);
        }
    }

    /** Views the URL; throws ActivityNotFoundException where no app takes it. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a play.google.com/store link in the store app (market://), or its web page where no
     * store app is there. False when neither opens.
     */
    public static boolean openStoreLink(Context context, Uri uri) {
        final String query = uri.getEncodedQuery();
        try {
            openLink(context, "market://" + uri.getLastPathSegment() + (query == null ? "" : "?" + query), uri.toString());
        } catch (ActivityNotFoundException e) {
            // Reached when neither the market link nor the web fallback finds a handler.
            return false;
        }
        return true;
    }

    /** The intent that sends a message to an sms: or smsto: link. */
    public static Intent createMessageIntent(Uri uri, String scheme) {
        // Keeps the scheme-specific part (the number plus any query) but takes the scheme from the
        // caller.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
    }
}
