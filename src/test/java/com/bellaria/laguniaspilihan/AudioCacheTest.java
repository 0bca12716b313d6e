/*
 * Robolectric tests that drive the audio cache service through intents. A local HTTP server on a
 * free port serves a 40,000-byte song, an HTML page or a slowly sent song, and a Device runs the
 * app's activity and services. launch registers one receiver for every cache broadcast, so each
 * test can check which broadcasts arrived by the last part of their action. The tests cover
 * download with autoplay, an already cached file and delete, refusing a page, cancelling, saving
 * and loading the cache file, merging an older cache file, and downloading into a different cache
 * file.
 */
package com.bellaria.laguniaspilihan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name below is built from this prefix.
     */
    static final String P = "com.bellaria.laguniaspilihan.";
    /**
     * Only the length of the song body is checked, never its content.
     */
    static final byte[] SONG = new byte[40000];
    HttpServer server;
    Device device;
    Audio594540 activity;
    AudioCacheService cache;
    /**
     * Holds the last dot-separated part of each broadcast heard, in order, e.g. "DOWNLOADED".
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A .html path is answered as text/html with length 0, which makes the server send a
            // body of no fixed length; any other path gets audio/wav with the exact length.
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, page ? 0 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body goes out in ten 4000-byte chunks; under a path starting with "/slow"
                // each chunk waits 300 ms, so the download takes about 3 s, long enough to cancel
                // it midway.
                for (int at = 0; at < SONG.length; at += 4000) {
                    out.write(SONG, at, 4000);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        Thread.sleep(300);
                    }
                }
            } catch (Exception e) {
                // The client went away
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Must run before send or any cache check, since device, activity and cache stay null until it
     * does.
     */
    void launch() throws Exception {
        device = new Device();
        activity = device.launch();
        cache = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...AudioCache.broadcast.SAVED" is
                // stored as "SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Starts the cache service with the uri, then idles until every intent and background task has
     * finished.
     */
    void send(String action, String uri) {
        activity.startService(new Intent(P + "AudioCache.action." + action, null, activity, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        device.idle();
    }

    @Test
    public void downloadCachesTheFileAndPlaysWhenAsked() throws Exception {
        launch();
        String uri = url("song.wav");
        // Request code 5 and FLAG_IMMUTABLE wrap this play intent for track index 1 as the
        // autoplay PendingIntent; the last check of the first block expects AudioService's
        // now-playing text to read "Tone E".
        Intent play = new Intent(P + "audio.action.PLAY", null, activity, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1);
        activity.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, activity, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(activity, 5, play, PendingIntent.FLAG_IMMUTABLE)));
        // Waits only until the foreground notification appears, so it is seen while the download
        // is still running; a full idle could find it already stopped.
        device.idleUntil(() -> shadowOf(cache).getLastForegroundNotification() != null);
        assertNotNull("the progress notification shows", shadowOf(cache).getLastForegroundNotification());
        device.idle();
        // The file at the cache's path must hold all 40,000 bytes.
        File file = new File(cache.getPath(uri));
        assertEquals(SONG.length, file.length());
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(heard.contains("DOWNLOADED"));
        assertTrue("and ends", shadowOf(cache).isForegroundStopped());
        assertEquals("the autoplay intent was sent", "Tone E", device.service(AudioService.class).getNowPlayingText());

        // A second DOWNLOAD of a cached uri must answer ALREADY_IN_CACHE without going foreground
        // again.
        send("DOWNLOAD", uri);
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        assertTrue("no download, no notification", shadowOf(cache).isForegroundStopped());

        // DELETE must remove the file and put the entry back to READY.
        send("DELETE", uri);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void aPageIsRefusedAndCancelStopsADownload() throws Exception {
        launch();
        String page = url("page.html");
        // A page served as text/html must leave the entry in ERROR with no file on disk.
        send("DOWNLOAD", page);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getPath(page)).exists());

        String slow = url("slow.wav");
        activity.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, activity, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", slow));
        // The cancel is sent only once the entry reads DOWNLOADING, while the slow server is still
        // sending.
        device.idleUntil(() -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        // The cancel goes to FileDownloader directly, and the same FROM_URI names the download to
        // stop.
        activity.startService(new Intent(FileDownloader.ACTION_CANCEL, null, activity, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", slow));
        device.idle();
        // A cancelled download must end as CANCELLED with its partial file removed.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
        assertFalse(new File(cache.getPath(slow)).exists());
    }

    @Test
    public void saveAndLoadTheCacheFile() throws Exception {
        launch();
        String uri = url("song.wav");
        send("DOWNLOAD", uri);
        activity.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class));
        device.idle();
        // SAVE_CACHE must write audio_cache.dat under the app's files directory.
        assertTrue(activity.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(heard.contains("SAVED"));

        // Clears the downloaded flag in memory only, so a true isDownloaded after LOAD_CACHE
        // proves the entry came from the file.
        cache.setFlag(uri, false);
        activity.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, activity, AudioCacheService.class));
        device.idle();
        assertTrue(heard.contains("LOADED"));
        assertTrue("the saved entry is back", cache.isDownloaded(uri));

        // Saves directly, then changes the entry's status after a short pause; the ONLY_IF_CHANGED
        // save that follows must still treat this as a change and broadcast SAVED.
        cache.save("audio_cache.dat");
        Thread.sleep(5);
        cache.setStatus(uri, CacheItem.CacheStatus.READY);
        device.idle();
        // Cleared so that only the broadcast of the next save can satisfy the check.
        heard.clear();
        activity.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        device.idle();
        assertTrue("a change made while saving is saved next", heard.contains("SAVED"));
    }

    @Test
    public void theOldActivityCacheFileIsMergedAndDeleted() throws Exception {
        // The Device is made without launching, so the old file can be written before the service
        // starts.
        device = new Device();
        // The old entry is serialized with AudioCacheMap's own write, the format the service reads
        // when it starts.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://old/track.wav", "old_track.wav");
        old.setFlag("http://old/track.wav", true);
        File oldFile = device.app.getFileStreamPath("Audio594540_cache.dat");
        // The files directory may not exist before the app's first launch.
        oldFile.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(oldFile))) {
            old.write(out);
        }
        activity = device.launch();
        cache = device.service(AudioCacheService.class);
        // After launch the old entry must be in the service's cache, the old file gone, and its
        // name recorded as not found.
        assertTrue(cache.isDownloaded("http://old/track.wav"));
        assertFalse(oldFile.exists());
        assertTrue(AudioCacheService.isMarkedNotFound(activity, "Audio594540_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        launch();
        String uri = url("song.wav");
        // The target path lies in the cache map's directory under another name; the
        // AUDIO_CACHE_FILENAME extra "other.dat" points the record at that file instead of the
        // running cache.
        String path = new File(new AudioCacheMap(null).getDirectory(), "other_song.wav").getPath();
        activity.startService(new Intent(activity, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", path)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        device.idle();
        assertTrue(heard.contains("DOWNLOADED"));
        // The running cache must not learn about this uri.
        assertFalse("the current cache is left alone", cache.isInCache(uri));
        AudioCacheMap other = new AudioCacheMap(null);
        // other.dat is read back with the same format to check the entry and its path.
        try (DataInputStream in = new DataInputStream(new FileInputStream(activity.getFileStreamPath("other.dat")))) {
            other.read(in);
        }
        assertTrue(other.isDownloaded(uri));
        assertEquals(path, other.getFilePath(uri));
    }
}
