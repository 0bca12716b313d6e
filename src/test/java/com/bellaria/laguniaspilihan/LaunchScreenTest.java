/*
 * Launches the activity once and checks what the user first sees: the action bar title, every
 * track's title and description, and the idle status of no track at 0:00. The static texts helper
 * gathers the visible text of a view tree, and PlaylistManagerTest uses it too.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {
    /**
     * Walks the tree depth first and returns each non-empty TextView text in layout order. A view
     * that is not VISIBLE ends the walk for its whole subtree, so text under a hidden or gone
     * parent never counts.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void startShowsTheTracksAndTheControls() throws Exception {
        Device device = new Device();
        Audio594540 activity = device.launch();
        List<String> shown = texts(activity.getWindow().getDecorView());
        System.out.println(shown);
        assertEquals("Audio Player", activity.getActionBar().getTitle().toString());
        // contains compares whole entries, so each string must be shown exactly; a longer text
        // that only includes it does not count.
        for (String text : new String[] {"Tone A", "A 440 Hz tone, played from the app", "Tone E", "Tone C",
                "Tone Radio", "The live stream of the local radio", "no track", "0:00"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
    }
}
