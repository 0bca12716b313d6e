/*
 * IntentService queues each request and handles one at a time on its worker thread, while
 * onStartCommand sees every intent on the main thread as it arrives. A cancel therefore only
 * records its uri in cancelledUri, which the worker checks between buffer reads. Data lands in a
 * .part file that is renamed into place only on success. send stamps every broadcast with the
 * request's extras so receivers can tell which download it concerns.
 */
package com.bellaria.laguniaspilihan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread and broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each carrying back the request's extras. CANCEL, handled on the
 * main thread, stops the running download of its uri.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.bellaria.laguniaspilihan.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.bellaria.laguniaspilihan.FileDownloader.broadcast.";
    private static final String EXTRA = "com.bellaria.laguniaspilihan.extra.";
    /**
     * Written on the main thread and read by the worker; volatile so the worker's next check sees
     * the write. It holds one uri, so a later cancel replaces an earlier one.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel takes effect while an earlier
        // download is still in its loop rather than after it ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the queue through super.onStartCommand; their work was done
        // on arrival, so they are dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set, and no request is made.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", intent, null);
            return;
        }
        HttpURLConnection connection = null;
        // The sibling .part file keeps a half-written download from ever appearing at toPath.
        File part = new File(toPath + ".part");
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 200 to 299 fails: 404 / 100 is 4, so the catch broadcasts ERROR
            // with message "HTTP 404".
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so refused entries must be lower case.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            send("DOWNLOADING", intent, null);
            file.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check comes before the write, so on a cancel the just-read buffer is
                    // discarded; try-with-resources still closes both streams.
                    if (fromUri.equals(cancelledUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    // One PROGRESS broadcast per read of up to 16 KB, with running and total byte
                    // counts.
                    send("PROGRESS", intent, progress);
                }
            }
            if (fromUri.equals(cancelledUri)) {
                // Clearing it lets a later request for the same uri download again.
                cancelledUri = null;
                part.delete();
                send("CANCELLED", intent, null);
            } else if (part.renameTo(file)) {
                send("DOWNLOADED", intent, null);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = new Intent();
            // String.valueOf turns a null exception message into the text "null".
            error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            send("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is BROADCAST plus the event name. Request extras go in first, so a key repeated
     * in more overwrites them. LocalBroadcastManager delivers only within this app's process.
     */
    private void send(String name, Intent request, Intent more) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        if (more != null) {
            intent.putExtras(more.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
