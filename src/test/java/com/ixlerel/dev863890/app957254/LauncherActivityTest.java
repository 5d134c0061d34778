/*
 * Checks the launcher's list. It has one row per entry in the classes array and a title for each,
 * and on a wide screen it is a grid of more than one column whose count survives a detach and
 * reattach of the list.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherIntentOpensTheListOfScreens() {
        Activity screen = StartApp.launch();
        assertTrue(screen instanceof LauncherActivity);
        RecyclerView list = screen.findViewById(R.id.list);
        // The classes and titles arrays must have the same length, since each row pairs a class
        // with its title.
        String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getItemCount());
        assertEquals(classes.length, screen.getResources().getStringArray(R.array.activity_000_titles).length);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void aWideScreenGetsColumnsThatStayWhenTheListIsAttachedAgain() {
        RecyclerView list = StartApp.launch().findViewById(R.id.list);
        int columns = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        assertTrue(columns > 1);
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the view detaches and reattaches it, and the looper then runs
        // whatever the reattach posted.
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
