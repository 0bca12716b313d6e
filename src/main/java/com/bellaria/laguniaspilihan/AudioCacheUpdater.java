/*
 * Marks one uri as downloaded in a named cache file as a foreground service. It uses the map
 * registered under that name if there is one, and otherwise reads the file, starting empty when
 * the file does not exist yet. The whole map is then written back, and a local broadcast ending in
 * SAVED or ERROR carries every extra of the request.
 */
package com.bellaria.laguniaspilihan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, saves that file and broadcasts SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.bellaria.laguniaspilihan.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.bellaria.laguniaspilihan.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The three extras are read with the shared prefix; the file name picks the cache file,
        // the key is the uri and the path is where the download was stored.
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so holders of that map see the new entry at
            // once.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    // Fills the fresh map from the file when no map is registered under that name.
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty
                }
            }
            // Only the file's name is kept, because getFilePath joins it with the cache directory
            // again; a path ending in "/ab_song.mp3" stores "ab_song.mp3".
            map.setPath(key, new File(path).getName());
            map.setFlag(key, true);
            // setStatus also notifies the map's status listener, which a map read from the file
            // here does not have.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The whole map is written out again, not just the changed entry.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so that receivers can tell which key and file the answer
        // is about.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
