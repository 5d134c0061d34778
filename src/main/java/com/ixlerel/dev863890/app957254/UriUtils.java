/*
 * Static checks and formatters on android.net.Uri, used when deciding how a link is handled and
 * when showing it in a message. None of them keeps any state.
 */
package com.ixlerel.dev863890.app957254;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells links apart and words them for messages. */
public class UriUtils {

    /** A Google Play web link (http(s)://play.google.com/store/...). */
    public static boolean isStoreLink(Uri uri) {
        return isWebUrl(uri) && "play.google.com".equals(uri.getHost())
                && uri.getPath() != null && uri.getPath().startsWith("/store/");
    }

    /** The link as a person reads it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        // Escapes are decoded for reading only, so a%20b shows as a b.
        return Uri.decode(uri.toString());
    }

    /** The tel: link with the number's separators (spaces, dashes, brackets) taken out. */
    public static Uri cleanTelUri(Uri uri) {
        // getSchemeSpecificPart decodes escapes first, so tel:%2B1%20(23)%20456 yields +1 (23) 456
        // and then tel:+123456. Dialable characters such as + are kept.
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    /** An http or https link, which the page loads itself. */
    public static boolean isWebUrl(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The display URL without its scheme and "www.". */
    public static String shortenDisplayUrl(String url) {
        return url.replaceFirst("^(?i)https?://(www\\.)?", "");
    }
}
