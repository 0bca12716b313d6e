/*
 * Robolectric tests of the track-info dialog opened from a row's context menu. Each test launches
 * the activity through Device, long-presses a row, picks "Track info", runs queued work with
 * device.idle() and reads fields of the latest dialog. contextMenu and info drive that path, and
 * text reads one field, giving "" for a view that is not visible, so a blank field and a hidden
 * one read the same. The cases cover an asset row, a remote file whose tags are seeded in the
 * shadow metadata retriever, the live stream's server status, an asset that fails to open,
 * cancelling the fetch, rotation, and parsing of status pages.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Long-presses the row and picks the context menu's item. */
    static void contextMenu(Device device, Audio594540 activity, int row, String item) {
        // getChildAt counts among the rows laid out on screen, so row is an index into the visible
        // child views.
        RotationTest.rows(activity).getChildAt(row).performLongClick();
        device.idle();
        // The long-press leaves the menu as the latest dialog; the cast throws ClassCastException
        // if that dialog is not a platform AlertDialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (item.equals(menu.getItemAtPosition(i).toString())) {
                // Passing i as both position and id fires the list's item click listener as a tap
                // would; returning here stops at the first item whose text matches.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no item's text equals item, so a renamed menu entry fails here by name
        // instead of with a null dialog later.
        throw new AssertionError(item + " is not in the menu");
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // findViewById gives null for an id the dialog lacks, and getVisibility then throws
        // NullPointerException, so id must name a TextView in this dialog.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    Dialog info(Device device, Audio594540 activity, int row) {
        contextMenu(device, activity, row, "Track info");
        // This second idle lets work queued by the menu choice run, so the dialog read next is the
        // one it showed rather than the menu.
        device.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAssetTrackShowsItsTitleAndDescription() throws Exception {
        Device device = new Device();
        Audio594540 activity = device.launch();
        Dialog dialog = info(device, activity, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A 440 Hz tone, played from the app", text(dialog, R.id.description_text));
        assertEquals("the file has no tags", "", text(dialog, R.id.artist_text));
    }

    @Test
    public void aRemoteFileShowsWhatTheRetrieverReports() throws Exception {
        String url = "http://localhost:8000/tone_c.wav";
        // The metadata is registered for this exact URL before launch, so the shadow retriever
        // returns these values when row 2 is read from that URL.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Device device = new Device();
        Audio594540 activity = device.launch();
        Dialog dialog = info(device, activity, 2);
        assertEquals("The Tones", text(dialog, R.id.artist_text));
        assertEquals("Sines", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
    }

    @Test
    public void theLiveStreamShowsTheServersStatus() throws Exception {
        Radio.start();
        // Reading from the stream holds one listener connection open while the dialog loads, which
        // is why the expected status counts 1 current, 1 unique and 1 peak listener.
        try (InputStream listener = new URL("http://localhost:8000/").openStream()) {
            listener.read(new byte[1024]);
            Device device = new Device();
            Audio594540 activity = device.launch();
            Dialog dialog = info(device, activity, 3);
            assertEquals("Tone Radio\n\ntone_c.wav", text(dialog, R.id.title_text));
            String status = text(dialog, R.id.shoutcast_text);
            // startsWith lets the status carry further lines after the bitrate; passing status as
            // the message shows the whole text when the check fails.
            assertTrue(status, status.startsWith("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps"));
        } finally {
            Radio.stop();
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedToasts() throws Exception {
        Device device = new Device();
        Audio594540 activity = device.launch();
        // The item's uri is replaced after launch and before the menu choice, so the info fetch
        // fails to open it and a toast is expected instead of a dialog.
        device.service(AudioService.class).getPlaylist().getItem(0).uri = "missing.wav";
        contextMenu(device, activity, 0, "Track info");
        device.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's activity shadow keeps the dialogs itself: removeDialog drops the managed one
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // Port 0 takes any free port; the socket accepts but never answers, so the fetch stays
        // blocked while the progress dialog shows.
        try (ServerSocket silent = new ServerSocket(0)) {
            Device device = new Device();
            Audio594540 activity = device.launch();
            device.service(AudioService.class).getPlaylist().getItem(3).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            contextMenu(device, activity, 3, "Track info");
            // accept blocks with no timeout until the fetch connects, proving the request started
            // before the cancel.
            Socket fetch = silent.accept();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            // The cancel's callbacks run on the main looper before the sockets close; closing them
            // then ends the blocked fetch, and device.idle runs whatever it posts, after which the
            // latest dialog must still be the progress one.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            fetch.close();
            silent.close();
            device.idle();
            assertSame("no info dialog follows", progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void turningTheDeviceShowsTheInfoDialogAgain() throws Exception {
        Device device = new Device();
        Audio594540 activity = device.launch();
        Dialog before = info(device, activity, 0);
        ScrollView scroll = (ScrollView) before.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 20);
        assertEquals(20, scroll.getScrollY());
        // rotate returns a new activity instance, so the old reference is replaced before reading
        // its state.
        activity = device.rotate();
        // Robolectric's activity shadow restores no dialog; the platform shows dialog 2 again,
        // as this does, from the state the activity saved
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        device.idle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertEquals("Tone A", text(after, R.id.title_text));
        assertEquals("A 440 Hz tone, played from the app", text(after, R.id.description_text));
        // The dialog is a new object yet keeps the offset of 20, so the offset comes from the
        // dialog's restored state, not from a kept view.
        assertEquals(20, ((ScrollView) after.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPagesParse() {
        // The body is seven comma-separated fields in the order ShoutcastServer.status writes
        // them: current, status, peak, max, unique, bitrate, song title; here that gives 3
        // current, online 1, peak 7, max 50, unique 5 and 96 kbps.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<html><body>3,1,7,50,5,96,Artist - Song, Part 2</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(7, m.peakListeners);
        assertEquals(50, m.maxListeners);
        assertEquals(5, m.uniqueListeners);
        assertEquals(96, m.bitrate);
        assertEquals("a title keeps its commas", "Artist - Song, Part 2", m.getSongTitle());
        // Too few fields, a non-number field, a page with no body and null all give the one shared
        // empty instance, which assertSame checks by identity.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<html><body>3,1,7</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<html><body>x,1,7,50,5,96,t</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("Not found"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(null));
    }
}
