/*
 * Plays the first track, scrolls the list, rotates the device and checks that the activity rebuilt
 * by rotate still shows the track title and the same first fully visible row. The short screen
 * qualifier leaves the list with rows to scroll past. The static rows helper, which finds the
 * track ListView, is also used by the other tests.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h360dp")
public class RotationTest {
    /**
     * The ListView is the first child of the recycler container; callers then pick a row by its
     * child position.
     */
    static ListView rows(Audio594540 activity) {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    @Test
    public void turningTheDeviceKeepsTheStatusTextAndTheListPosition() throws Exception {
        Device device = new Device();
        Audio594540 activity = device.launch();
        rows(activity).getChildAt(0).performClick();
        activity.layoutManager.scrollToPosition(2);
        device.idle();
        assertEquals(2, activity.layoutManager.findFirstCompletelyVisibleItemPosition());

        assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // rotate returns the new activity, so the old reference must not be used after this point.
        activity = device.rotate();

        assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(2, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
    }
}
