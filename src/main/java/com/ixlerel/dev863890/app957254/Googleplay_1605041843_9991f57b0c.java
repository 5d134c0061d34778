/*
 * Opens the store page named by a string resource and picks the store by device. Amazon devices
 * get links built from the app id that MarketLauncher extracts, Samsung devices use the link
 * MarketLauncher builds, and all others pair a market scheme URI with a Play web URL.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.widget.Toast;

/**
 * Google Play Link
 */
public class Googleplay_1605041843_9991f57b0c {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(
                R.string.Googleplay_1605041843_9991f57b0c_sublink);
        
        if (MarketLauncher.isAmazonDevice()) {
            // launch Amazon appstore activity
            String appId = MarketLauncher.extractId(sublink);
            // Without an app id nothing opens and a short toast says so.
            if (appId.length() > 0) {
            	MarketLauncher.openLink(context, "amzn://apps/" + appId, 
                		"http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
            	Toast.makeText(context, R.string.unable_to_open_market_link, 
            			Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isSamsungDevice()) {
			String storeLink = MarketLauncher.getSamsungStoreLink(context, sublink);
			// A null or empty link opens nothing and shows no toast.
			if (storeLink != null && !storeLink.equals("")) {
				MarketLauncher.openLink(context, storeLink, storeLink);
			}
        } else {
            // launch google play activity
        	MarketLauncher.openLink(context, "market://" + sublink, 
        			(!sublink.startsWith("details?") && !sublink
							.startsWith("developer?")) ? sublink
							.startsWith("dev?") ? "https://play.google.com/store/apps/"
									+ sublink
							: "http://play.google.com/store/" + sublink
							: "http://play.google.com/store/apps/" + sublink);
        }
    }
}
