/*
 * Drives the running activity through its controls and checks the results both on screen and in
 * the AudioService it talks to. Each test gets a fresh launch and the service that launch started,
 * while one Radio process serves the whole class. The helpers tap, click and menu each perform one
 * user action and then idle the device, so the assertions right after them see the settled state.
 * pass is used where a test needs playback time to go by.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set anew before every test by start; nothing but the Radio process carries over between
     * tests.
     */
    Device device;
    Audio594540 activity;
    AudioService service;

    /**
     * Runs once for the class because start blocks until the server's port accepts connections.
     */
    @BeforeClass
    public static void startRadio() throws Exception {
        Radio.start();
    }

    @AfterClass
    public static void stopRadio() throws Exception {
        Radio.stop();
    }

    @Before
    public void start() throws Exception {
        device = new Device();
        activity = device.launch();
        service = device.service(AudioService.class);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    String time() {
        return ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks a child of the track ListView. The child position matches the track index only while
     * the list is unscrolled, as it is after launch.
     */
    void tap(int row) {
        RotationTest.rows(activity).getChildAt(row).performClick();
        device.idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        device.idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        device.idle();
    }

    @Test
    public void tappingARowPlaysItAndTheTimeMoves() {
        tap(1);
        assertEquals("Tone E", title());
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        assertEquals("0:03", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // After 1100 ms the clock must read 0:01, and the seek bar, which counts milliseconds,
        // must be at 1000 or more; the extra 100 ms keeps the check off the exact second boundary.
        device.pass(1100);
        assertEquals("0:01", time());
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void playPauseAndStop() {
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", title());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        // While paused the current time blinks, so its visibility now must differ from its
        // visibility 600 ms later; resuming must show it steadily again.
        boolean before = visible(R.id.time_current);
        device.pass(600);
        assertNotEquals("the time blinks while paused", before, visible(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(visible(R.id.time_current));
        // Stop is in the options menu, not among the buttons, and after it the play button is
        // shown again.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void prevAndNextGoThroughTheServiceWhileThisListPlays() {
        // tap(0) makes the service play this list, so next and prev must change the service's own
        // track and keep it Playing.
        tap(0);
        click(R.id.next);
        assertEquals("Tone E", title());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Tone A", title());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void prevAndNextOnlyMoveTheCursorWhenThisListDoesNotPlay() {
        // Giving the service another, empty playlist means this list no longer plays, so next only
        // moves the list's cursor. Two presses from no current row land on row 1, which gets the
        // current_track colour while the service stays Stopped with no title.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "other").build());
        click(R.id.next);
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("no track", title());
        View marked = RotationTest.rows(activity).getChildAt(1);
        assertEquals(activity.getColor(R.color.current_track), ((ColorDrawable) marked.getBackground()).getColor());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Worked example: a bar 300 px wide with 10 px padding on each side has a 280 px track, so
        // x = 10 + 280 * 2/3 ≈ 196.7, two thirds along it; y is the vertical middle.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        device.idle();
        // Two thirds along must land within 100 ms of 2000, which fits a track of about three
        // seconds, and the clock then shows 0:02.
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", time());
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        // The last track is the stream that the radio's playlist file expanded into; with repeat
        // OFF the list ends there
        tap(4);
        // Passing TRACK_MILLIS plus 200 ms lets the track end with a margin before the state is
        // read; each repeat mode below uses the same wait.
        device.pass(Device.TRACK_MILLIS + 200);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // With ONE_TRACK the end of track 0 plays track 0 again and stays Playing; with ALL below,
        // the end of the last row wraps to Tone A.
        menu(R.id.repeat_mode_single);
        tap(0);
        device.pass(Device.TRACK_MILLIS + 200);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        menu(R.id.repeat_mode_all);
        tap(4);
        device.pass(Device.TRACK_MILLIS + 200);
        assertEquals("Tone A", title());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        // The shuffle indicator toggles the mode and announces the new mode in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Starting at the first entry of the shuffle order, a track end must move to the second
        // entry of that order rather than to the next index.
        int first = playlist.shuffleOrder.get(0);
        tap(first);
        device.pass(Device.TRACK_MILLIS + 200);
        assertEquals((int) playlist.shuffleOrder.get(1), playlist.getCurrentIndex());
    }

    @Test
    public void theIndicatorsAndSubmenusStoreTheModes() {
        // Each tap on the repeat indicator steps from the starting mode to current song, then to
        // all songs. The choice is stored under REPEAT_MODE in the preferences file named after
        // AudioActivity, and the shuffle submenu and indicator write PLAYLIST_MODE the same way.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        android.content.SharedPreferences prefs = activity.getSharedPreferences("com.bellaria.laguniaspilihan.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlayingAndGoToCurrentToasts() {
        tap(0);
        // Share sends an ACTION_SEND whose text names the playing track.
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("I'm listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldLoadsItFirst() {
        // Keeps the id of the list the activity shows, then swaps in another list so that the
        // service no longer holds it.
        String id = service.getPlaylist().id;
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "other").build());
        Intent load = Audio594540_PlaylistManager.createLoadIntent(activity, "Audio594540_playlist.json");
        String extra = "com.bellaria.laguniaspilihan.extra.";
        // The play intent carries the wanted track, the id of its playlist and a PendingIntent
        // that loads that playlist from its saved file. Because the ids differ, the service must
        // run the load before it plays track 1, Tone E.
        activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", id)
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        device.idle();
        assertEquals(id, service.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone E", service.getNowPlayingText());
    }
}
