/*
 * Robolectric creates the application anew for each test. Clearing the manager's static field by
 * reflection makes the next getInstance build a new manager.
 */
package com.ixlerel.dev863890.app957254;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test gets it: LocalBroadcastManager's one instance is made anew, so no receiver
 * of an earlier test's services or screens hears this test's broadcasts.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs after super.onCreate, before any screen or service of the test registers a
        // receiver.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
