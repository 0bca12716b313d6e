/*
 * Starts playback without running Radio: once through the AutoPlayTrack launch extra, and once by
 * tapping a track whose source cannot be opened because nothing serves it.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback without the Shoutcast stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class StartPlaybackTest {
    @Test
    public void theAutoPlayTrackExtraStartsThatTrack() throws Exception {
        Device device = new Device();
        // AutoPlayTrack 1 makes the launch itself start index 1, Tone E, without any tap.
        device.launch(new Intent().putExtra("AutoPlayTrack", 1));
        AudioService service = device.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone E", service.getNowPlayingText());
    }

    @Test
    public void aSourceThatCannotBeOpenedShowsTheError() throws Exception {
        Device device = new Device();
        Audio594540 activity = device.launch();
        RotationTest.rows(activity).getChildAt(2).performClick();
        // After 200 ms the failure has replaced the title with Unable to play and the service is
        // back to Stopped.
        device.pass(200);
        assertEquals("Unable to play Tone C", ((android.widget.TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(AudioService.PlaybackState.Stopped, device.service(AudioService.class).getState());
    }
}
