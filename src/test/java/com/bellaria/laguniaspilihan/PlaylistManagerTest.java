/*
 * Exercises the playlist manager service, which expands the track list, saves it as a JSON file in
 * app storage, loads it back and reports a PlaylistState that getStatus reads. Tests either launch
 * the app with Radio running, so that the radio entry expands into its stream, or reuse a file
 * saved by launchAndLeave and then age, delete or rewrite it. Commands reach the manager as
 * intents whose actions and extras are built from PREFIX and EXTRA. Each command is followed by
 * device.idle so that the status is final before it is read.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist file as resolved by getFileStreamPath; the activity and the
     * manager both use it.
     */
    static final String FILE = "Audio594540_playlist.json";
    /**
     * Actions and broadcasts are PREFIX plus action.* or broadcast.*; the same string without its
     * last dot names the manager's preferences file.
     */
    static final String PREFIX = "com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.";
    static final String EXTRA = "com.bellaria.laguniaspilihan.PlaylistManager.extra.";
    boolean radio;

    @After
    public void stopRadio() throws Exception {
        if (radio) {
            Radio.stop();
        }
    }

    void startRadio() throws Exception {
        Radio.start();
        radio = true;
    }

    /**
     * Returns true if any shown ProgressBar in the tree is not a SeekBar, since the seek bar is
     * itself a ProgressBar and would otherwise always count. isShown also rules out a spinner
     * under a hidden parent.
     */
    static boolean spinning(View view) {
        if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theStartExpandsAndSavesThenTheNextStartLoadsTheFile() throws Exception {
        // The first launch with the radio running expands the radio entry, whose stream is then
        // listed, and saves the file with status SAVED.
        startRadio();
        Device device = new Device();
        Audio594540 activity = device.launch();
        List<String> shown = LaunchScreenTest.texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Shoutcast stand-in"));
        File saved = activity.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        assertEquals(PlaylistState.SAVED, Audio594540_PlaylistManager.getStatus(activity));

        // The second launch runs with the radio stopped and the first activity destroyed, so the
        // stream can only come from the saved file.
        Radio.stop();
        radio = false;
        device.controller.pause().stop().destroy();
        activity = device.launch();
        shown = LaunchScreenTest.texts(activity.getWindow().getDecorView());
        assertTrue("the stream comes from the saved file", shown.contains("Shoutcast stand-in"));
    }

    @Test
    public void refreshSpinsWhileTheManagerExpandsAndOnStopSaves() throws Exception {
        startRadio();
        Device device = new Device();
        Audio594540 activity = device.launch();
        View decor = activity.getWindow().getDecorView();
        assertFalse(spinning(decor));
        // Deleting the file lets the later check prove that the refresh itself saved it.
        activity.getFileStreamPath(FILE).delete();

        View refresh = decor.findViewById(R.id.refresh);
        refresh.performClick();
        // Idling only the main looper runs the click's UI work so the spinner can be caught
        // mid-run; device.idle afterwards lets the expansion finish and the spinner go away.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(spinning(decor));
        device.idle();
        assertFalse(spinning(decor));
        assertTrue("saved after expanding", activity.getFileStreamPath(FILE).exists());

        // The file is deleted again so that only the onStop save can recreate it.
        activity.getFileStreamPath(FILE).delete();
        device.controller.pause().stop();
        device.idle();
        assertTrue("onStop saves", activity.getFileStreamPath(FILE).exists());
    }

    @Test
    public void onRestartExpandsAnExpandedListAndReloadsASavedOne() throws Exception {
        Device device = new Device();
        Audio594540 activity = launchAndLeave(device);
        assertEquals(PlaylistState.SAVED, Audio594540_PlaylistManager.getStatus(activity));
        // Two days, 2 * 86400000 ms, makes the file stale. After a restart it must be expanded and
        // saved afresh, so its timestamp falls within the last minute.
        writeAged(activity, 2 * 86400000L);
        device.controller.restart().start().resume();
        device.idle();
        assertTrue("a stale file is expanded again", new JSONObject(read(activity)).getLong("timestamp") > System.currentTimeMillis() - 60000);

        // Forcing the stored status to EXPANDED with no file on disk checks that a restart saves
        // the expanded list again.
        activity.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        activity.getFileStreamPath(FILE).delete();
        device.controller.pause().stop().restart().start().resume();
        device.idle();
        assertTrue(activity.getFileStreamPath(FILE).exists());
    }

    /** Starts the app and leaves it, which saves the expanded list. */
    static Audio594540 launchAndLeave(Device device) throws Exception {
        Audio594540 activity = device.launch();
        device.controller.pause().stop();
        device.idle();
        return activity;
    }

    /**
     * Reads the whole saved file as UTF-8 text.
     */
    static String read(Audio594540 activity) throws Exception {
        return new String(Files.readAllBytes(activity.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
    }

    /** Rewrites the saved file as saved ageMillis ago. */
    static void writeAged(Audio594540 activity, long ageMillis) throws Exception {
        JSONObject json = new JSONObject(read(activity));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        try (FileOutputStream out = new FileOutputStream(activity.getFileStreamPath(FILE))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends a LOAD naming the file and a maximum age in milliseconds, then returns the status once
     * the manager has finished.
     */
    PlaylistState load(Device device, Audio594540 activity, long maxAge) {
        activity.startService(new Intent(PREFIX + "action.LOAD", null, activity, Audio594540_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        device.idle();
        return Audio594540_PlaylistManager.getStatus(activity);
    }

    @Test
    public void loadTakesAFileOnlyWhileItIsFresh() throws Exception {
        Device device = new Device();
        Audio594540 activity = launchAndLeave(device);
        // Against a maximum of 86400000 ms, a file 1000 ms old is FRESH, one 90000000 ms old is
        // STALE, and a timestamp 60000 ms in the future is also STALE. A maximum of 0 accepts even
        // the 90000000 ms file, and a missing file gives NOT_FOUND.
        writeAged(activity, 1000L);
        assertEquals(PlaylistState.FRESH, load(device, activity, 86400000L));
        writeAged(activity, 90000000L);
        assertEquals(PlaylistState.STALE, load(device, activity, 86400000L));
        writeAged(activity, -60000L);
        assertEquals("a future time is stale", PlaylistState.STALE, load(device, activity, 86400000L));
        writeAged(activity, 90000000L);
        assertEquals("max age 0 takes any age", PlaylistState.FRESH, load(device, activity, 0L));
        activity.getFileStreamPath(FILE).delete();
        assertEquals(PlaylistState.NOT_FOUND, load(device, activity, 0L));
    }

    @Test
    public void saveWritesTheLoadedPlaylistAndCancelStopsTheManager() throws Exception {
        Device device = new Device();
        Audio594540 activity = launchAndLeave(device);
        activity.getFileStreamPath(FILE).delete();
        // SAVE writes the list the manager holds, so the file comes back with Tone E in it.
        activity.startService(new Intent(PREFIX + "action.SAVE", null, activity, Audio594540_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        device.idle();
        assertEquals(PlaylistState.SAVED, Audio594540_PlaylistManager.getStatus(activity));
        assertTrue(read(activity).contains("Tone E"));

        // After CANCEL the next LOAD ends as CANCELLED_LOADING instead of reading the file.
        activity.startService(new Intent(PREFIX + "action.CANCEL", null, activity, Audio594540_PlaylistManager.class));
        assertEquals(PlaylistState.CANCELLED_LOADING, load(device, activity, 0L));

        // Collects the STATUS extra of every ERROR broadcast sent through LocalBroadcastManager,
        // so the count of failures can be checked.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        activity.startService(new Intent(PREFIX + "action.EXPAND", null, activity, Audio594540_PlaylistManager.class));
        device.idle();
        // EXPAND after the cancel fails with exactly one ERROR broadcast, CANCELLED_EXPANDING,
        // which also stays as the status.
        assertEquals("one error, the cancel", Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio594540_PlaylistManager.getStatus(activity));
    }

    @Test
    public void playlistFilesParseIntoTheirEntries() {
        // A PLS file gives one [url, title] pair per FileN. Title2 is absent, so the second title
        // is the empty string, and keys such as NumberOfEntries and Version add no entry.
        List<String[]> pls = Playlist.PlaylistBuilder.parsePlaylistFile(
                "[playlist]\nNumberOfEntries=2\nFile1=http://a/1\nTitle1=One\nFile2=http://b/2\nVersion=2\n");
        assertEquals(2, pls.size());
        assertEquals("http://a/1", pls.get(0)[0]);
        assertEquals("One", pls.get(0)[1]);
        assertEquals("", pls.get(1)[1]);
        List<String[]> m3u = Playlist.PlaylistBuilder.parsePlaylistFile(
                "#EXTM3U\n#EXTINF:-1,Radio, the first\nhttp://a/1\n\nhttp://b/2\n");
        assertEquals(2, m3u.size());
        assertEquals("Radio, the first", m3u.get(0)[1]);
        assertEquals("http://b/2", m3u.get(1)[0]);
        assertEquals("", m3u.get(1)[1]);
    }
}
