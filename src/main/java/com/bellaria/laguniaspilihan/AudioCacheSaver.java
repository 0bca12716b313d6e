/*
 * Saves the cache map registered under a file name to the app's private file of that name, running
 * as a foreground service while it works. The outcome goes out as a local broadcast whose action
 * ends in SAVED or ERROR and carries the file name. It also provides the notification that
 * AudioCacheUpdater uses.
 */
package com.bellaria.laguniaspilihan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the cache map registered under FILENAME to that private file, then broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.bellaria.laguniaspilihan.AudioCacheSaver.broadcast.";
    /**
     * The extra name that AudioCacheLoader and AudioCacheSaver both read and echo back, so both
     * sides must use this one constant.
     */
    static final String EXTRA_FILENAME = "com.bellaria.laguniaspilihan.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The cache services run in the foreground while they work, under the download channel. */
    static Notification foregroundNotification(android.content.Context context) {
        // The notification is built on the "audio_cache" channel with the download icon and the
        // downloading text, and serves both cache services.
        return new Notification.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_downloading))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground on every start request, before the intent is queued
        // for the worker thread.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without a registered map, the result stays ERROR and the file is not touched.
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content of the file with the whole map.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Leaves the foreground and removes the notification after each handled intent, on success
        // and on error alike.
        stopForeground(true);
    }
}
