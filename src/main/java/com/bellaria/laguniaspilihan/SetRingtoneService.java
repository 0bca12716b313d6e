/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the audio item, an
 * optional asset folder and a ringtone type from the extras, picks the matching public folder and
 * MediaStore flag column, copies the track's bytes from the app's assets or from its URL into a
 * file there, inserts that file into the MediaStore and sets the new entry as the default sound.
 * Every path ends in exactly one local broadcast: RINGTONE_SET on success, or ERROR after any
 * IOException or RuntimeException.
 */
package com.bellaria.laguniaspilihan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore for that use and makes it the device's default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras read below and both broadcast actions share this prefix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.bellaria.laguniaspilihan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means a ringtone; any value other than notification or alarm also takes
        // the default branch below.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory;
            String column;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    column = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    column = MediaStore.Audio.Media.IS_ALARM;
                    break;
                // The default branch gets the Ringtones folder and IS_RINGTONE, but ringtoneType
                // is still passed unchanged to setActualDefaultRingtoneUri.
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    column = MediaStore.Audio.Media.IS_RINGTONE;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream
            // below throws and the ERROR broadcast is sent.
            dir.mkdirs();
            // The file name is the text after the last '/': "tones/bell.mp3" gives "bell.mp3", and
            // a uri with no '/' is kept whole because lastIndexOf gives -1. A uri ending in '/'
            // gives "", so the title plus ".audio" is used instead.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            File file = new File(dir, name.length() > 0 ? name : item.title + ".audio");
            // An asset item is opened under the folder when one is given, otherwise at its own
            // path; any other item is read from its URL. Both streams close before the insert
            // below, so the MediaStore only sees a complete file.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The loop stops when read returns -1 at the end of input, and also on a 0-byte
                // read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file's extension; an extension it doesn't know
            // gives "audio/mpeg".
            String type = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, type != null ? type : "audio/mpeg");
            values.put(column, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert result is turned into an IOException so it reaches the same ERROR
            // broadcast as a failed copy.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
        }
        // The default category is added before sending, on the success path and the error path
        // alike.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
