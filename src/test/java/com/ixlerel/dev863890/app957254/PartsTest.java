/*
 * Checks small shared parts: the minutes-and-seconds time format, the blink timer behind a paused
 * time, the wrapping of the checkbox preference title, and the app's Glide decode format.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeShowsAsMinutesAndSecondsAndBlinksUntilStopped() {
        // Milliseconds are cut to whole seconds, so 65999 ms is 65 s, shown as 1:05. Minutes never
        // roll into hours, so 3725000 ms shows as 62:05.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("62:05", TimeFormat.format(3725000));

        final TextView time = new TextView(context);
        // The runnable flips the view on each tick; the checks show a tick every 500 ms.
        BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        blinker.start();
        // A second start must not add a second ticker; otherwise two flips per tick would leave
        // the view visible after 500 ms.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // After stop no more ticks run, so 2000 ms leave the view as it was.
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        View row = LayoutInflater.from(context).inflate(R.layout.preference, null);
        TextView title = row.findViewById(android.R.id.title);
        // The title starts limited to one line, and binding must lift the limit to
        // Integer.MAX_VALUE lines.
        title.setSingleLine(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a phone screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideForThisAppDecodesAsArgb8888() throws Exception {
        Glide glide = Glide.get(context);
        // Glide offers no getter for the decode format, so its private field is read by
        // reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
