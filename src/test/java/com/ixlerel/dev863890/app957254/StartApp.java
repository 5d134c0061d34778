/*
 * Boots the app under Robolectric and prints what each screen shows as an indented tree of its
 * texts. start wires real services into bindService, resolves and launches the LAUNCHER activity,
 * and prints it. If the tap property names an entry, it then starts local stream servers, taps
 * that entry, runs the IntentService jobs the tap queued, prints the resulting screen or intent,
 * and stops the servers. The static helpers all rely on the main looper, which is idled after each
 * step so posted work settles; opened holds the controller of the last activity started.
 */
package com.ixlerel.dev863890.app957254;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, from the manifest's LAUNCHER intent, and prints the screen.
 * With -Dtap="Title" it taps the entry of that title and prints the screen (or intent) it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        bindServices();
        Activity screen = launch();
        print(screen);
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            // The stand-in radio server on the ports the screens' stream and podcast tracks name.
            List<StreamServer> servers = new ArrayList<>();
            // One server per port from 8001 to 8009, nine in all. They start before the tap, and
            // the finally block stops them even if the tap throws.
            for (int port = 8001; port <= 8009; port++) {
                servers.add(new StreamServer(port));
            }
            try {
                Object opened = tap(screen, tap);
                runStartedServices();
                print(opened);
            } finally {
                for (StreamServer server : servers) {
                    server.stop();
                }
            }
        }
    }

    /**
     * Creates the services the screens bind, for real, and hands their binders to bindService as
     * Android would; media sources play for a minute.
     */
    static void bindServices() {
        // 60000 is each source's duration in milliseconds, and 0 its preparation delay, so media
        // is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bind(new Intent("com.ixlerel.dev863890.app957254.audio.action.START"), AudioService.class);
        bind(new Intent(), AudioCacheService.class);
    }

    /**
     * Creates the service, calls its onBind once, and registers that binder for the completed
     * intent. A later bindService with a matching intent receives this same binder, and the
     * returned service is the instance it came from.
     */
    static <T extends Service> T bind(Intent intent, Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        // setClass changes the caller's intent in place, so the registered intent names the
        // service class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setClass(app, type),
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    static Activity launch() {
        // Limiting the query to the app's own package finds only its launcher activity, and the
        // first match is used.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // An explicit class name lets start load the activity class by reflection.
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(main);
    }

    /** The controller of the screen start() opened last, to drive its lifecycle (a rotation) as Android does. */
    static ActivityController<? extends Activity> opened;

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, postCreate, resume and visible. The
            // controller is kept in opened so later code can drive a rotation.
            opened = Robolectric.buildActivity(type, intent).setup();
            Activity activity = opened.get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so that callers need not declare ClassNotFoundException.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the jobs the app started on its IntentServices (the playlist managers), as their worker does; the other intents stay started. */
    static void runStartedServices() throws Exception {
        // onHandleIntent is protected, so it is reached through reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        List<Intent> others = new ArrayList<>();
        // Takes queued startService intents one by one, oldest first, until none are left.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a freshly created service, and the looper is idled after each
                // job so what it posted runs before the next intent.
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class)).create().get(), intent);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                others.add(intent);
            }
        }
        // Draining removed the other intents from the queue, so they are started again and stay
        // recorded as started.
        for (Intent intent : others) RuntimeEnvironment.getApplication().startService(intent);
    }

    /** Taps the view showing the given text; returns the screen it opens, or the intent it starts. */
    static Object tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        // A list lays out only the rows that fit: scroll it row by row to the entry.
        RecyclerView list = screen.findViewById(R.id.list);
        // The loop stops once the text is found, after the last row, or at once if the screen has
        // no R.id.list.
        for (int i = 0; view == null && list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            view = find(list, text);
        }
        if (view == null) {
            throw new IllegalArgumentException("No entry \"" + text + "\" on " + screen.getTitle());
        }
        // A match is often a label inside a row, so the loop climbs to the nearest clickable
        // ancestor and stops at the root, whose parent is not a View.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An activity started through the application is queued on the application's shadow, and
        // one started from the screen on the activity's shadow, so both are checked.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(screen).getNextStartedActivity();
        }
        // Only an explicit intent for this app's package is launched as a screen. Any other intent
        // is returned so that print shows it.
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(screen.getPackageName())) {
            return start(next);
        }
        return next;
    }

    static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches as
        // well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first, visiting children in order, and the first match wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void print(Object shown) {
        if (!(shown instanceof Activity)) {
            System.out.println("== opens intent: " + shown);
            return;
        }
        Activity screen = (Activity) shown;
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        printViews(screen.getWindow().getDecorView(), "");
    }

    static void printViews(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only children of views that have an id get two more spaces, so layouts without
                // an id add no indentation.
                printViews(group.getChildAt(i), indent + (view.getId() == View.NO_ID ? "" : "  "));
            }
        }
    }
}
