/*
 * Runs playback for one playlist with a single MediaPlayer, driven by PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS start commands, and reports track, text, state, seek and error changes through local
 * broadcasts. A track's source is a finished download from the shared cache, an app asset or its
 * uri, in that order. A PLAY for a playlist the service does not hold fires the given load intent
 * and waits until the static playlistLoaded names that playlist. MediaPlayer callbacks move
 * through Preparing, Playing, Paused and Stopped, and each change is copied into the playlist.
 */
package com.bellaria.laguniaspilihan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the activity through local
 * broadcasts. Started for each command and bound by the activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.bellaria.laguniaspilihan.audio.action.";
    private static final String BROADCAST = "com.bellaria.laguniaspilihan.broadcast.";
    private static final String EXTRA = "com.bellaria.laguniaspilihan.extra.";

    /** The service whose PLAY waits for its playlist to be loaded. */
    private static AudioService waitingService;
    /**
     * Work from playlistLoaded and playlistExpanded is posted to the main looper, so
     * waitingService is read and written on that thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next track starts, in milliseconds. */
    public int startPosition;
    /**
     * The service holds one playlist at a time, set by the activity or by a finished load.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Records whether the current remote track plays from a cached file; isStreaming depends on
     * it.
     */
    private boolean playingFromCache;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean cacheEnabled;
    private LocalBroadcastManager broadcastManager;
    private String waitingPlaylistId;
    /**
     * The index is -1 when the PLAY request named none, and play then rejects it as invalid.
     */
    private int waitingTrackIndex;
    private PendingIntent waitingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent, as after a restart, matches no action and does nothing.
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Waiting needs three things: a playlist id, a different or absent current playlist,
            // and a load intent; lacking the intent, the request plays from whatever playlist is
            // held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                waitForPlaylist(playlistId, index, loadIntent);
            } else if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                // With no index given, playback starts at the first track.
                play(index != -1 ? index : 0);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // play runs only when the playlist moved; otherwise the current track keeps going.
            if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY tells the system not to restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only this service's own wait is cleared, so a wait set by another instance survives.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    /**
     * Callers build start intents with these strings, and onStartCommand compares against the same
     * values.
     */
    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getNextAction() { return ACTION + "NEXT"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** True while a remote track plays from the network rather than from a file. */
    public boolean isStreaming() {
        // A remote track read from a cached file does not count as streaming, nor does an asset.
        return currentItem != null && currentItem.isRemote() && !playingFromCache;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The position in milliseconds, or -1 when no track is playing or paused. */
    public int getPosition() {
        // Stopped and Preparing give -1, so the player is queried only once playback has begun.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Outside Playing and Paused the seek is ignored and nothing is broadcast.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void play(int index) {
        // Releasing first keeps only one MediaPlayer alive, even when the index turns out invalid.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The current index is set before the item is read, so the playlist already points at the
        // track that is loading.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cache is consulted only when it is enabled and the item is downloadable, so live
            // streams and assets skip it.
            String cached = cacheEnabled && currentItem.isDownloadable() ? getCachedPath(currentItem.uri) : null;
            playingFromCache = cached != null;
            if (cached != null) {
                player.setDataSource(cached);
            } else if (currentItem.isAsset()) {
                String folder = playlist.assetFolder;
                // An asset folder is put in front of the name; folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                String name = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(name)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A source that can't be opened stops playback and sends ERROR; the change broadcasts
            // below are skipped.
            fail();
            return;
        }
        // TRACK_CHANGED and the new text go out before preparing, so the activity shows the new
        // track while it loads.
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(changed);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        setState(PlaybackState.Preparing);
        // Preparation is asynchronous, and onPrepared starts playback later.
        player.prepareAsync();
    }

    /** The file of a download complete in the shared cache, or null. */
    private String getCachedPath(String uri) {
        // Uses the map registered under "audio_cache.dat"; a missing map, an unfinished download
        // or a deleted file each give null, and the uri is then played directly.
        AudioCacheMap cache = AudioCacheService.getRegisteredMap("audio_cache.dat");
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        // Only reached when the state is Paused, so the player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored, so the state never becomes Paused without
        // a started player.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // A positive startPosition is applied before start, so playback begins from there.
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // moveToNext decides from the playlist's modes whether another track follows; when none
        // does, playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Stops, then tells the activity that the current track can't be played. */
    private void fail() {
        // The message names the current item's title, or is empty when no track was set.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so anything reading the playlist sees the
            // same value.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // The default category is added so receivers whose filters include it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** A PLAY for a playlist this service doesn't hold: load it, then play the track. */
    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // Only one service can wait at a time; a newer waiting PLAY replaces the older one.
        waitingService = this;
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        waitingLoadIntent = loadIntent;
        sendLoad();
    }

    private void sendLoad() {
        try {
            waitingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // If the load intent was cancelled, the wait is dropped, so no later load will start
            // playback.
            waitingService = null;
        }
    }

    /** The playlist manager loaded a playlist: a service waiting for it plays its track. */
    static void playlistLoaded(final Playlist p) {
        mainHandler.post(() -> {
            AudioService service = waitingService;
            // The playlist id must match the one waited for; other loads are ignored.
            if (service != null && p != null && p.id != null && p.id.equals(service.waitingPlaylistId)) {
                // The wait is cleared before playing, so a second load of the same playlist does
                // not restart the track.
                waitingService = null;
                service.setPlaylist(p);
                service.play(service.waitingTrackIndex);
            }
        });
    }

    /** The playlist was expanded and is being saved: a waiting service loads it again. */
    static void playlistExpanded(final Playlist p) {
        mainHandler.post(() -> {
            AudioService service = waitingService;
            if (service != null && p != null && p.id != null && p.id.equals(service.waitingPlaylistId)) {
                // The wait stays set and the load intent is fired again, so the expanded playlist
                // is loaded and then played.
                service.sendLoad();
            }
        });
    }
}
