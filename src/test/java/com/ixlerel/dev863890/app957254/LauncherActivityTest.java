package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherIntentOpensTheListOfScreens() {
        Activity screen = StartApp.launch();
        assertTrue(screen instanceof LauncherActivity);
        RecyclerView list = screen.findViewById(R.id.list);
        String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getItemCount());
        assertEquals(classes.length, screen.getResources().getStringArray(R.array.activity_000_titles).length);
    }
}
