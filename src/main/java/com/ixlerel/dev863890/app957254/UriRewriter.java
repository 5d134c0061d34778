/*
 * Maps a link from a page to the URI handed to another app. rewrite only normalizes the scheme,
 * while resolve unwraps intent: links into the data URI they carry.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns a page's link into the URI another app is asked to open. */
public class UriRewriter {

    /**
     * The URI to open for a link of the kind the code names (5432 tel, sms, market; 5418 mailto,
     * geo; 5383 vnd.youtube): the link itself with its scheme in lower case.
     */
    public static Uri rewrite(Uri uri, int code) {
        // normalizeScheme lower-cases the scheme alone and leaves the rest untouched, so TEL:+12
        // becomes tel:+12.
        return uri.normalizeScheme();
    }

    /**
     * The URI an outside link opens: an intent: link (intent://...#Intent;scheme=...;end) opens
     * its data URI; any other link opens as it is. Throws on an intent: link that can't be parsed.
     */
    public static Uri resolve(Uri uri) throws URISyntaxException {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            // URI_INTENT_SCHEME parses the whole intent: form. Only its data part is returned,
            // which is null when the link names none. A malformed link throws URISyntaxException
            // to the caller.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
