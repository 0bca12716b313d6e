/*
 * Loads a saved audio cache map in the background and registers it with AudioCacheService, then
 * answers through a local broadcast. The receiver tells the outcome from the action's suffix and
 * gets the request's file name and MERGE_AND_DELETE flag back.
 */
package com.bellaria.laguniaspilihan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map, registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The result word is appended to this prefix, giving actions such as BROADCAST + "LOADED".
     */
    private static final String BROADCAST = "com.bellaria.laguniaspilihan.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bellaria.laguniaspilihan.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        // try-with-resources closes the stream on every path, including a failed read.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            // A fresh map with no delete listener, so nothing read here is mixed into a map
            // already in use.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            // Registration comes only after the whole file has been read, so a read that fails
            // registers nothing.
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag comes back as it was sent, with false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
