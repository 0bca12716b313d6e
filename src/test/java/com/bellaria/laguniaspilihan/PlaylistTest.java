/*
 * Checks Playlist on its own, with no activity or service. It covers how moveToNext and
 * moveToPrevious pick the next index under each repeat mode and under shuffle, and how
 * out-of-range indexes are handled. Every case builds the same three-track list through three.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a list with a null id, the name list, three file tracks A, B and C, and the given
     * repeat mode.
     */
    static Playlist three(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, "list");
        builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"file", "file", "file"});
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void movesFollowTheRepeatMode() {
        Playlist off = three(Playlist.RepeatMode.OFF);
        // A new list has no current track, so a manual next starts at index 0.
        assertTrue(off.moveToNext(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // Under OFF a track end on the last index returns false and leaves the index where it was;
        // previous from 0 also returns false.
        assertFalse("OFF ends at the end", off.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when the track ended; a MANUAL next still moves on, 1 to 2.
        assertTrue(one.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED));
        assertEquals("ONE_TRACK repeats at a track's end", 1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals("a tap moves on", 2, one.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleMovesFollowTheShuffleOrder() {
        Playlist p = three(Playlist.RepeatMode.ALL_TRACKS);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Worked example: with an order of [2, 0, 1], starting at 2 goes next to 0, then to 1, and
        // then wraps back to 2, the order's first entry, because repeat is ALL_TRACKS.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        p.setCurrentIndex(order.get(0));
        p.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
        assertEquals(order.get(1), Integer.valueOf(p.getCurrentIndex()));
        p.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
        p.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
        assertEquals("wraps to the order's start", order.get(0), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void invalidIndexesGiveNoTrack() {
        Playlist p = three(Playlist.RepeatMode.OFF);
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        // An index outside 0..2 clears the current track to -1 rather than clamping, and -1 is
        // never reported as the current index.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        assertEquals("the id defaults to the name", "list", p.id);
        // Lists that differ only in repeat mode still count as the same playlist.
        assertTrue(p.isSamePlaylist(three(Playlist.RepeatMode.ALL_TRACKS)));
        // An empty list has nowhere to move, so next returns false.
        assertFalse(new Playlist.PlaylistBuilder(null, "list").build().moveToNext(Playlist.TrackAdvanceReason.MANUAL));
    }
}
