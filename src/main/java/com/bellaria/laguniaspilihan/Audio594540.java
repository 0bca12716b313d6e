/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a second binding to AudioCacheService tracks downloaded copies of those
 * tracks. onCreate either builds the playlist straight from four parallel resource arrays or asks
 * Audio594540_PlaylistManager to load or expand it. The manager hands each result back through a
 * static slot and a local broadcast, which PlaylistManagerReceiver turns into a new playlist, a
 * synced service playlist and a refreshed adapter. onStart binds both services and registers three
 * local receivers; onStop undoes each of those steps and saves an expandable playlist. Buttons,
 * the options menu and per-track context menus send action intents to the service, and
 * AudioServiceReceiver mirrors the service's state in the seek bar, title, play/pause buttons and
 * a blinking time view, alongside track info dialogs, sharing and ringtone setting with their
 * permission steps.
 */
package com.bellaria.laguniaspilihan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for playing audio files and streams.
 */
public class Audio594540 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs. GET_TRACK_INFO_DIALOG_ID is an indeterminate progress dialog,
     * and preparing it is what starts the background metadata fetch. TRACK_INFO_DIALOG_ID then
     * shows whatever that fetch collected in the trackInfo* fields.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Background colour of the music controls, set only when applyDisplayColors receives a
     * background other than -1.
     */
    private int controlsColor;
    /**
     * Set by playbackConnection once the binder arrives and cleared in onDestroy. It stays null
     * before binding, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Receivers are non-null only between onStart and onStop. onStart registers a receiver only
     * while its field is null, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop whenever it is non-null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for TRACK_INFO_DIALOG_ID. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from its ScrollView.
     */
    private View trackInfoView; // Content view of the track info dialog
    /**
     * Position of this class in the activity_000_classes array. It stays -1 until onCreate
     * computes it, and also when the class is not listed. It is passed to ActivityTitles.getTitle
     * as a fallback for share text.
     */
    int activityIndex = -1;
    /**
     * Saved in and restored from the instance bundle. onPrepareDialog applies it with a posted
     * scrollTo once the description text has been set.
     */
    int trackInfoScrollY; // For restoring scrollview position
    /**
     * Texts shown by the track info dialog. Each section (artist, album, year, Shoutcast,
     * description) is hidden when its string is null or empty. All of them are saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu request until the
     * fetch finishes or is cancelled. It is saved as the "GettingTrackInfo" parcelable, so a
     * recreated progress dialog restarts the fetch for the same track.
     */
    AudioItem trackInfoItem;
    /**
     * Background task currently fetching track info. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when its result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Html returned by the last Shoutcast query. Because it is volatile, a write made on one
     * thread is visible to later reads on another. A live stream is queried again only when its
     * uri differs from this value.
     */
    volatile String lastBad7Html;
    String trackInfoError;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK button or by
     * cancelling it. When onCreate restores it as true, the playlist is loaded with a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable. It decides whether the playlist comes from the playlist
     * manager, and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending; // Start playing the first track once the playlist is ready?
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before the menu exists and whenever
     * needRefreshAction is false, so the spinner helpers check it first.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed. onCreateOptionsMenu starts the
     * spinner when this is set. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    private static boolean enabled = true;

    /**
     * Static, so the ad-provider check in shouldShowAds runs once per process and its answer is
     * shared by every instance of this activity.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();

    /**
     * Ringtone request waiting on a permission: type 1, 2 or 3 plus the track position. -1 means
     * nothing is pending, and every completion or refusal path resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown by this activity. When the service already holds the same playlist it is
     * replaced by the service's copy, and when the playlist manager delivers a new one it is
     * replaced by that.
     */
    private Playlist playlist;

    private StreamMode streamMode = StreamMode.STREAM;

    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheMonitor cacheMonitor;
    /**
     * Foreground colours for the controls. applyColors overwrites them; shuffle and repeat
     * indicators use the secondary colour when inactive.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * bindingRequested is set before bindService so a repeated onStart does not bind again while
     * the connection is still pending. onStop unbinds if either flag is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Binding to AudioService. On connect it reconciles the activity's playlist with the one the
     * service holds and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on connect. It refreshes the controls, starts the blink if this playlist is paused,
        // and then either adopts the service's copy of the same playlist or gives the service this
        // activity's playlist when the service has none. Finally it plays a requested track: the
        // intent's AutoPlayTrack first, otherwise track 0 when autoPlayPending is set.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null, which is why the following steps check audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Synchronize the audio service with our current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with zero items counts as no playlist, so the activity's own
                // list is handed over in that case.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A different playlist already loaded in the service is left untouched here;
                    // only an equal playlist is adopted, so that current index and shuffle order
                    // match what is actually playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: use the copy held by the service
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(isCacheEnabled());

                        // The adapter switches to the service's copy too, so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist loaded, so hand it the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setCacheEnabled(isCacheEnabled());
                }

                // The explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared afterwards so the auto-play happens only once. playTrack itself does
                // nothing when the adapter has no item at that index.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0); // Auto-play the first track
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences once the service is
            // known.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed either by playbackConnection or by refreshAdapter, whichever has both a playlist
     * and a service first.
     */
    private int autoPlayTrack = -1;

    // Prepares the shared audio cache and merges this activity's own cache file into it
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Opens "audio_cache.dat" as the service's current cache. If another file is already
        // current, that file is saved before switching; if no cache is loaded, the file is simply
        // set as current. Then an AudioCacheLoader intent with MERGE_AND_DELETE merges this
        // activity's older per-activity cache file, unless the service has marked that file as not
        // found or it is already the current file.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Three cases: a cache is open with no current name, a cache is open under another
                // name, or no cache exists yet. Only the first case passes true to setCurrentFile.
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            // Save and close the cache that is currently open before switching
                            cacheService.save(cacheService.currentFilename);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }
            // The merge is skipped once AudioCacheService.isMarkedNotFound reports the old file,
            // so it is not retried on every bind.
            String oldCacheFilename = "Audio594540_cache.dat";
            if (oldCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, oldCacheFilename)
                    && !oldCacheFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.bellaria.laguniaspilihan.extra.FILENAME", oldCacheFilename);
                intent.putExtra("com.bellaria.laguniaspilihan.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and onStop does not
     * call unbindService for it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Blinks the current-time view to signal a paused track. Each run flips timeCurrentView
     * between visible and invisible. startBlink and stopBlink post and remove this runnable
     * through the blinker's own handler.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    // blinkOn selects the visibility for this step and is then inverted, so
                    // consecutive runs alternate visible and invisible.
                    if (blinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        }
    );
    private boolean blinkOn = false; // Current visibility step of the blinking time view
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted here may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the seek bar and time label. It re-posts itself one
        // second later only while the service reports playing, so the loop ends on its own after a
        // pause or stop and updateControls starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * The ad provider is looked up once; afterwards the cached answer in the static adState is
     * returned. A null provider from AdChecker means no ads.
     */
    @Override
    protected final boolean shouldShowAds() {
        if (!adState.checked) {
            adState.showAds = AdChecker.getAdProvider(this) != null;
            adState.checked = true;
        }
        return adState.showAds;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594540_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the broadcast manager, views and click listeners come first, then the saved
     * state is restored, and only then is the playlist obtained. The playlist is built directly,
     * requested from the playlist manager, or left to a load already in progress. Colours are
     * applied last so the inflated controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio594540_activity_title);
        }

        // The music controls are a ViewStub inflated once with the music_controls layout; a null
        // inflation result collapses the stub.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the root id from its own XML.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE); // Don't take up space if nothing was inflated
            }
        }

        // Buttons are looked up only when not yet known. setPlayPauseVisible uses the same lazy
        // pattern, so either place may fill them first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every control button, and both mode indicators, dispatch to onClick, which switches on
        // the view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since later code calls methods on recyclerView
        // directly. Fixed size tells RecyclerView that item changes do not resize the list itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Entries of activity_000_classes are stored relative to the package. For example, an
        // entry "Audio594540" matches when package name plus "." plus the entry equals
        // getClass().getName(); the loop stops at the first match.
        if (activityIndex == -1) {
            // Look up this activity's index in the activity_000_classes array
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivityClassName = getClass().getName();
            String packageDotString = getPackageName() + ".";
            int index = -1;
            for (int i = 0, count = activities.length; i < count; i++) {
                if (thisActivityClassName.equals(packageDotString + activities[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Becomes true when a pending track info fetch was saved, which, like an open info dialog,
        // suppresses the one-day refresh below.
        boolean restoredTrackInfo = false;
        // Keys mirror those written in onSaveInstanceState. Missing strings come back as null, the
        // scroll offset defaults to 0 and booleans default to false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }
            // Restore track info values in case the track info dialog was displayed:
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown right away, before the service connects and
            // updateControls runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // -1 when the extra is absent, which disables the explicit auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Clear pending playback
        autoPlayPending = false;

        // Three paths: an expandable playlist is loaded through the manager, a fixed playlist is
        // built from resources, or, when the manager is already busy, the activity waits for its
        // broadcast.
        if (!Audio594540_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Keeps the refresh action in the menu. DAY_IN_MILLIS is 86,400,000 ms, so a saved
                // playlist file older than that is refreshed, while 0 is passed when track info is
                // being restored.
                needRefreshAction = true;
                // Refresh data older than a day unless the track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The playlist is built directly from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio594540/playlist_1034237_875146_594540";
                builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio594540_track_files),
                    res.getStringArray(R.array.Audio594540_track_titles),
                    res.getStringArray(R.array.Audio594540_track_descriptions),
                    res.getStringArray(R.array.Audio594540_track_types)
                );
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // refreshAdapter installs the list and may trigger auto-play if the service is
                // already bound.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values stand.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshSpinner only records the request if the menu has not been created yet.
            if (Audio594540_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set initial colors of the display elements:
        this.applyColors(-1);
    }

    /**
     * Derives both control colours and applies them. -1 means the toolbar theme's text colour, any
     * other value is used as given. The secondary colour starts equal to the primary and is then
     * replaced by the theme's secondary text colour. Play, pause, prev, next and both time and
     * title texts get the primary colour; shuffle and repeat get the secondary. Since -1 is the
     * sentinel, the colour int 0xFFFFFFFF also selects the theme colour.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // Derive the default color from the toolbar theme
            int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the toolbar_theme attribute was not found, and the
            // colour keeps its previous value, initially the field's default.
            if (i != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        {
            int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (i != 0) {
                this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i), this.primaryColor);
            }
        }

        // Views are looked up on every call rather than read from fields, so this works before the
        // lazy fields are filled.
        ImageView ivPlay = this.findViewById(R.id.play);
        ImageView ivPause = this.findViewById(R.id.pause);
        TextView tvTitle = this.findViewById(R.id.track_title);
        TextView tvTime = this.findViewById(R.id.time_current);

        ImageView ivPrev = this.findViewById(R.id.prev);
        ImageView ivNext = this.findViewById(R.id.next);
        ImageView ivShuffle = this.findViewById(R.id.indicator_shuffle);
        ImageView ivRepeat = this.findViewById(R.id.indicator_repeat);
        TextView tvTotalTime = this.findViewById(R.id.time_total);

        if (ivPlay != null) {
            ivPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (ivPause != null) {
            ivPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        if (tvTitle != null) {
            tvTitle.setTextColor(this.primaryColor);
        }
        if (tvTime != null) {
            tvTime.setTextColor(this.primaryColor);
        }

        if (ivPrev != null) {
            ivPrev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (ivNext != null) {
            ivNext.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (tvTotalTime != null) {
            tvTotalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background alone; the foreground colour, including
     * -1, is passed to applyColors.
     */
    @Override
    protected final void applyDisplayColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(foregroundColor);
    }

    /**
     * Reads the stream mode, binds AudioService and AudioCacheService when not already bound,
     * registers receivers for service state, ringtone results and playlist manager results, and
     * then draws the controls. Each step is guarded, so calling onStart again without onStop
     * changes nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        // Connect to the audio service:
        if (!serviceBound && !bindingRequested) {
            // Set before bindService so the guard above holds until onServiceConnected sets
            // serviceBound.
            bindingRequested = true;
            Intent intent = new Intent("com.bellaria.laguniaspilihan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellaria.laguniaspilihan.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false and allows another attempt on the next onStart.
            cacheBound = bindService(new Intent("com.bellaria.laguniaspilihan.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver for playback state changes:
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellaria.laguniaspilihan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register the receiver for ringtone-set messages:
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellaria.laguniaspilihan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bellaria.laguniaspilihan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the receiver for playlist manager messages:
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects, this shows the no-track state, because
        // isCurrentPlaylistPlaying is false without a service.
        updateControls();
    }

    /**
     * Only expandable playlists need work here; a fixed playlist is rebuilt only in onCreate. An
     * EXPANDED status re-runs the expansion, and SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistState s = Audio594540_PlaylistManager.getStatus(this);
            // EXPANDED runs the expansion again. SAVED reloads the file if it is more than a day old.
            if (s == PlaylistState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (s == PlaylistState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // Refresh if older than 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position and player state, so refreshAdapter can scroll back when the
     * activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist, cancels the cache sync,
     * unbinds both services, and unregisters the three receivers. View references that
     * updateControls and setTrackTitle re-find are dropped, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is saving or expanding it already
        if (playlistExpandable && !Audio594540_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current playlist to the manager's static slot and sends a SAVE request.
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection never arrived, because bindService was already called.
        // Resetting both flags lets the next onStart bind again.
        if (serviceBound || bindingRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop cached view references; they are looked up again when needed
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the superclass
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The pending info item is written only when present, so
     * after restore it is null unless a fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save track info values in case the track info dialog was displayed:
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoration of this activity's own values happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and activity class, then
     * sends EXPAND with the resource ids of the four track arrays and the file name.
     * SAVE_AFTER_EXPANDING asks for the result to be written to that file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594540_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio594540/playlist_1034237_875146_594540";
        pb.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.activityClassName = getClass().getName();
        // The seed goes into the manager's static slot before the EXPAND intent is sent.
        Audio594540_PlaylistManager.setLoadedPlaylist(pb.build());
        playlistIntent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594540_track_files);
        playlistIntent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594540_track_titles);
        playlistIntent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594540_track_descriptions);
        playlistIntent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594540_track_types);
        playlistIntent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.FILENAME", "Audio594540_playlist.json");
        playlistIntent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on first use, and scrolls
     * to the saved list position. Auto-play happens only when the service is stopped, or paused on
     * another playlist, so a track playing or paused in this playlist is never interrupted. Both
     * auto-play requests are cleared when playlist and service are present, even if nothing
     * played; otherwise they wait for playbackConnection.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the context, the track click listener and the context menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preferences file, separate from the getPrefs file
        // holding the shuffle and repeat modes. "listIndex" is written by savePlaylistPosition and
        // defaults to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indices, which the adapter may report for a click with no position, are ignored.
     */
    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // Play the tapped track
        playTrack(trackIndex);
    }

    /**
     * Sets the current index on this activity's playlist, reads the item from the adapter's
     * playlist, and only when both an item and a service exist hands the playlist to the service
     * and sends a play intent with the index. If no item is found, the current index has still
     * changed but nothing plays. When not bound, it binds with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Playback started this way always runs with the cache disabled.
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bellaria.laguniaspilihan.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateControls fetch the now-playing text
            // again.
            trackTitleView = null;
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bellaria.laguniaspilihan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the mode's
     * name and shows the toast text when one is given. commit writes synchronously before the
     * toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showToast(toast);
    }

    /**
     * Sets the mode on this activity's playlist, shuffling it for SHUFFLE, then on the service's
     * playlist. The service copies the activity's shuffle order when the item counts match or the
     * service list is empty, so both show the same order; otherwise it shuffles on its own.
     * Example: an activity order of 10 entries and a service list of 10 items means a copy, while
     * a service list of 12 items means a separate shuffle. SEQUENTIAL only changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list;
        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when the track counts match
                boolean assigned = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null
                            && (list.items == null || list.items.size() == 0 || playlist.shuffleOrder.size() == list.items.size())) {
                        // A new list, so later shuffles of either playlist do not change the
                        // other's order.
                        list.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        assigned = true;
                    }
                }
                if (!assigned) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        showToast(toast);
    }

    /**
     * The stored name wins, defaulting to OFF. valueOf never returns null and throws for an
     * unknown name, so the fallbacks to playlist, service and OFF are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, which refreshAdapter scrolls back to; -1, meaning no row
     * is fully visible, is stored as 0. When a playlist exists, its player state name and current
     * index are stored too.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the action bar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner request recorded earlier is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int id = 0;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem mi = shuffleSubMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any other repeat value checks the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem mi = repeatSubMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item. The shuffle cases leave it false,
     * and the repeat cases set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved first, so the refreshed list scrolls back to the same
            // row.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            // Builds the share text. With a loaded service track it is the listening_to text of
            // the now-playing title, with the uri appended for a remote track (title plus a space
            // plus uri). Without a service track it uses the playlist's current item, and as a
            // last resort the activity title. The result goes out as a plain text ACTION_SEND.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        description = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when a service is bound and its playlist is the same as this activity's, whatever the
     * playback state, so paused and stopped states also count.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id encodes the track position, which onContextItemSelected decodes. Info is offered
     * only for a real item, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 is not a track position, so it goes to the superclass. Recognized groups return
     * true even when their conditions prevent any action; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // RINGTONE
                if (ringtoneEnabled) {
                    // The write-settings permission is checked first; requestRingtoneSet then
                    // handles the storage permission. Without write permission the request goes
                    // through the system settings screen and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, menuItemIndex);
                    } else {
                        requestWriteSettings(1, menuItemIndex);
                    }
                }
                break;
            case 2: // NOTIFICATION SOUND
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, menuItemIndex);
                    } else {
                        requestWriteSettings(2, menuItemIndex);
                    }
                }
                break;
            case 3: // ALARM SOUND
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, menuItemIndex);
                    } else {
                        requestWriteSettings(3, menuItemIndex);
                    }
                }
                break;
            case 4: // SHARE
                if (shareEnabled) {
                    // Share text comes from getListeningToText, with the activity title as
                    // fallback; a missing playlist or item shows an error toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuItemIndex);
                        if (track != null) {
                            String description = getListeningToText(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // trackInfoItem.
            case 6: // INFO
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // A cancel is sent to FileDownloader only when the cache lists the uri as QUEUED or
            // DOWNLOADING. The current cache file name travels with it, along with the current
            // time as timestamp.
            case 13: // CANCEL DOWNLOAD
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null) {
                        String uri = track.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.bellaria.laguniaspilihan.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", uri);
                                intent.putExtra("com.bellaria.laguniaspilihan.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.bellaria.laguniaspilihan.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Builds a PLAY intent for AudioService that plays this track index in this playlist
            // once the download completes. It carries the playlist id, the manager's action
            // prefix, the title and a nested PendingIntent that loads the saved playlist file. Two
            // separate RequestCodeGenerator codes keep the two PendingIntents from replacing each
            // other.
            case 11: // DOWNLOAD and play when the download completes
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent autoPlayIntent = null;
                        PendingIntent autoPlayPendingIntent = null;
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        autoPlayIntent = new Intent("com.bellaria.laguniaspilihan.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.bellaria.laguniaspilihan.extra.TRACK_INDEX", menuItemIndex);
                        autoPlayIntent.putExtra("com.bellaria.laguniaspilihan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.bellaria.laguniaspilihan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.bellaria.laguniaspilihan.extra.PLAYLIST_MANAGER_PREFIX", Audio594540_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.bellaria.laguniaspilihan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio594540_PlaylistManager.createLoadIntent(this, "Audio594540_playlist.json");
                        autoPlayIntent.putExtra("com.bellaria.laguniaspilihan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // The bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service with the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.bellaria.laguniaspilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", track.uri);
                                intent.putExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY", true);
                                intent.putExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the file without playing, through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false. Live streams and non-downloadable items are skipped.
            case 12: // DOWNLOAD FOR LATER
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            Intent intent = new Intent("com.bellaria.laguniaspilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", track.uri);
                            intent.putExtra("com.bellaria.laguniaspilihan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Deletes the track's cached copy, through the bound service or through a DELETE
            // intent.
            case 19: // REMOVE CACHE
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent("com.bellaria.laguniaspilihan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bellaria.laguniaspilihan.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14:
                playTrack(menuItemIndex);
                break;
            case 15:
                playTrack(menuItemIndex);
                break;
            // Pause is sent only when the service holds this playlist and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Same condition as the pause case, but sends the stop action.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current track of this playlist, it seeks to 0 and sets its cache priority to
            // 0. For any other track, it sets only the priority, which needs the cache service.
            // The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(menuItemIndex), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(menuItemIndex), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also the permission request code)
    private void requestRingtoneSet(int ringtoneType, int index) {
        // Remember the request so it can be completed once permission is granted
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;
        // The request is recorded in the pending fields first, so the permission callbacks can
        // complete it. Without storage permission it either shows a rationale dialog whose OK
        // button requests it, or requests it directly. The ringtone type doubles as the request
        // code that onRequestPermissionsResult switches on. With permission it maps 1, 2, 3 to
        // TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM and clears the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The listener runs later, so it reads the pending field
                                    // rather than the method argument.
                                    ActivityCompat.requestPermissions(Audio594540.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
            return;
        }
        switch (ringtoneType) {
            case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons use the same click listener, whose switch tells BUTTON_POSITIVE from the rest.
     * The cancel listener covers dismissal by back press or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveClickListener)
            .setNegativeButton(android.R.string.cancel, positiveClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 come from requestRingtoneSet. An empty grantResults array, as for an
     * interrupted request, sets nothing. The pending request is cleared in every case, including
     * unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and explains why the permission is needed. OK opens the system screen
     * where the user can allow this app to modify system settings. The result arrives in
     * onActivityResult with request code 50. The pending fields are kept on OK so that step can
     * finish the request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        // Remember the request so it can be completed once permission is granted
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This permission can only be granted in the system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri selects which app the settings screen shows.
                            intent.setData(Uri.parse("package:com.bellaria.laguniaspilihan"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Finishes a live-stream info request. The task and item are cleared, and the rest runs on the
     * UI thread through the handler. Example: title "Radio" with song title "News" gives "Radio",
     * two line breaks, "News". Artist, album and year are emptied, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // A null result, or the object from ShoutcastMetadata.empty() compared by
                    // reference, shows only the track title and no Shoutcast section.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Five lines joined by the line separator: online or offline, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStatus(trackItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBad7Html; callers pass the track uri.
     */
    private boolean isNewStatus(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Managed dialogs are created here once and reused until removeDialog; onPrepareDialog fills
     * them on every show, including re-shows after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag means a later onSaveInstanceState records the
                            // dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item. removeDialog discards the
                // dialog, so the next request creates a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo* fields. Each of artist, album, year, Shoutcast and
     * description has a heading, a separator line and a text view, all shown only when the string
     * is non-empty. For the progress dialog, this is where the metadata fetch for trackInfoItem
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // The fields are only applied while the dialog is marked as showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headerView = null;
                View lineView = null;
                TextView textView = null;
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // the offset is restored only when the description section is visible.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // After recreation, trackInfoItem comes from the saved bundle, so a restored progress
            // dialog restarts the fetch here.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live stream: query the Shoutcast status
                if (trackItem.type.isLiveStream()) {
                    // A stream is queried only when its uri differs from lastBad7Html; otherwise
                    // the info is shown without Shoutcast metadata.
                    boolean isNewStatus = isNewStatus(trackItem.uri);
                    if (isNewStatus) {
                        this.trackInfoItem = trackItem;
                        OnShoutcastMetadataReadyListener l = new OnShoutcastMetadataReadyListener() {
                            @Override
                            public void onShoutcastMetadataReady(String html, ShoutcastMetadata metadata) {
                                // The returned html is stored before the dialog is shown.
                                lastBad7Html = html;
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(l);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {trackItem.uri});
                    } else {
                        // Reuse the previous status
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                // Asset or remote file: read its metadata
                } else {
                    // Non-stream items have their tags read from an asset descriptor or from the
                    // stream uri.
                    this.trackInfoItem = trackItem;
                    OnAudioMetadataReadyListener l = new OnAudioMetadataReadyListener() {
                        @Override
                        public void onAudioMetadataReady(String error, AudioMetadata metadata) {
                            // All fields are reset first. On error the dialog still opens with the
                            // title and description only, and artist, album and year are filled
                            // only from successful metadata.
                            trackInfoTitle = trackItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            if (error == null && metadata != null) {
                                trackInfoArtist = metadata.getArtist();
                                trackInfoAlbum = metadata.getAlbum();
                                trackInfoYear = metadata.getYear();
                            }
                            // The task and item are cleared before the dialog switch, so a save
                            // from here on does not restart the fetch.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Dialog calls are posted to the handler so they run on the UI
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Example: asset folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                    // empty folder opens "a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(l);
                        this.trackInfoTask = assetTask;
                        try {
                            String folder = playlist.assetFolder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackItem.uri : trackItem.uri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The task and item are cleared before the failure runnable is posted,
                            // so the next info request starts from a clean state.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio594540_TrackInfoFailed(this));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(l);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] {trackItem.uri});
                    }
                }
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed on the
            // next message loop pass.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                     @Override
                     public final void run() {
                         removeDialog(GET_TRACK_INFO_DIALOG_ID);
                     }
                });
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used; the
     * permission is checked again directly. When granted, a recorded request continues with the
     * storage-permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestRingtoneSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, meaning no phone radio,
     * returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone is requested only on a phone
     * device. Each failure shows its own toast. On success, SetRingtoneService receives the item,
     * the asset folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(index)) {
                    selected = playlist.getItem(index);
                }
                if (selected != null) {
                    if (!selected.type.isLiveStream()) {
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bellaria.laguniaspilihan.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.bellaria.laguniaspilihan.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.bellaria.laguniaspilihan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setRingtone receives; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:       type = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:   type = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:          type = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Example: title "Song" with album "A", artist "B" and year "Y" becomes "Song (A, B, Y)".
     * Artist and year alone give "Song (B, Y)", and no details give "Song". A remote item appends
     * a space and its uri. Without a title, the uri alone is used. The result is always wrapped in
     * the listening_to string, even when the description is empty.
     */
    private String getListeningToText(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = " (";
                    if (hasAlbum) {
                        details += item.album;
                        if (hasArtist) {
                            details += ", " + item.artist;
                        }
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        details += item.artist;
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    } else if (hasYear) {
                        details += item.year;
                    }
                    trackTitle += details + ")";
                }
                description = item.isRemote() ? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri : trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist; otherwise they
     * only move the local cursor and redraw the list, without playing. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bellaria.laguniaspilihan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bellaria.laguniaspilihan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.indicator_shuffle == id) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //
    // HELPER METHODS FOR DISPLAY UPDATING
    //

    private void startRefreshSpinner() {
        // expandActionView shows the refresh item's action view as the spinner. Without a menu
        // item yet, the request is recorded instead.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is also cleared, so a menu created later does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call, because onStop drops it. When the service holds this
     * playlist, the bar is enabled, its max becomes the track duration, times and title are
     * filled, and the one-second updater starts while playing. The change listener is reinstalled
     * each time. Otherwise the controls are reset to the no-track state, blinking stops and the
     * list is redrawn.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no view is cached, no status was set, or
                    // the status is the no_track placeholder, so a message such as an error text
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 is shown as 0:00.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar source, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar source) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar source) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Results come back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers
     * by expanding the playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.action.LOAD", null, this, Audio594540_PlaylistManager.class);
        intent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.FILENAME", "Audio594540_playlist.json");
        // Forwarded as MAX_AGE_MILLISECS. Callers pass one day or 0.
        intent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot, which is filled before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.action.SAVE", null, this, Audio594540_PlaylistManager.class);
        intent.putExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.FILENAME", "Audio594540_playlist.json");
        Audio594540_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing and the service
     * holds this playlist.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the current icon with the primary colour. SEQUENTIAL, and any other value,
     * resets the shuffle icon with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with the primary
     * colour, and OFF uses the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored. setRepeatMode and setShuffleMode pass null from menu
     * selections, so only indicator taps show a toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views are found lazily and cached. Only trackTitleView and seekBar are dropped in onStop.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing. It is saved in the bundle and compared
     * with the no_track placeholder elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The runnable is removed and the view forced visible, so a blink stopped halfway never leaves
     * the time hidden. Nothing happens while the time view is unknown.
     */
    private void stopBlink() {
        if (this.blinker != null && timeCurrentView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting the runnable twice.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise it checks that the file at the
     * service's cache path exists.
     */
    private boolean isCacheFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCacheFilePath(filename)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Resets progress and label; the seek bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the comparison below
        // checks it field by field against the service's copy. When they differ and the service's
        // playlist is a different playlist, the service is left alone. Otherwise the service's
        // current track is located in the new list, the player state is copied, and the new list
        // is handed to the service. A service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist localPlaylist = playlist;
                boolean same = true;
                if (localPlaylist != servicePlaylist) {
                    // instanceof is false for null, so a missing local playlist counts as
                    // different.
                    if (localPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equals(servicePlaylist.name, localPlaylist.name)
                                || !ObjectUtils.equals(servicePlaylist.id, localPlaylist.id)
                                || !ObjectUtils.equals(servicePlaylist.activityClassName, localPlaylist.activityClassName)
                                || !ObjectUtils.equals(servicePlaylist.assetFolder, localPlaylist.assetFolder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, localPlaylist.shuffleMode)
                                || !ObjectUtils.equals(servicePlaylist.loadMode, localPlaylist.loadMode)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, localPlaylist.repeatMode)
                                || !ObjectUtils.equals(servicePlaylist.expanderState, localPlaylist.expanderState)
                                || !ObjectUtils.equals(servicePlaylist.items, localPlaylist.items)
                                || !ObjectUtils.equals(servicePlaylist.shuffleOrder, localPlaylist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: service index 3 whose item equals the service's current item keeps
                    // index 3. Otherwise the new list is searched for an equal item, then for an
                    // item whose uri matches ignoring case. An index not found stays -1 and leaves
                    // the new list's current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        index = -1;
                        if (currentTrack != null) {
                            // Look for the same item first, then for an item with the same URI
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentTrack.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentTrack.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not the index moved.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators are redrawn from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Build-time flag
    private static boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.laguniaspilihan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown when the ringtone has been set
            } else if ("com.bellaria.laguniaspilihan.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Applies results from the playlist manager: loaded or expanded lists replace the current one,
     * a missing file triggers an expansion, and errors end the spinner when an expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced.
                boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Apply the user's current playback settings to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static slot; a null slot leaves
                // everything unchanged.
                Playlist newPlaylist = Audio594540_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the adapter refresh lets the list show the current index
                    // found in the service.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved back to its file; an expanded one was already saved
                    // by the manager because of SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    // Handed over again here, since syncServicePlaylist may have returned without
                    // giving the service the new list.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Apply the user's current playback settings to the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio594540_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            } else if ("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved
            } else if ("com.bellaria.laguniaspilihan.Audio594540.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bellaria.laguniaspilihan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistState constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistState status = PlaylistState.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: break;
                        case ERROR_LOADING: break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service holds this playlist;
     * everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio594540.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.bellaria.laguniaspilihan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.STATE");
                // The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    // Paused switches to the play button and blinks the time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    // Stopped blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-track state icons update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bellaria.laguniaspilihan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bellaria.laguniaspilihan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.bellaria.laguniaspilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service has stopped and the title is not the placeholder, so a stopped player
                // does not show a stale title.
                String playText = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.NOW_PLAYING_TEXT");
                if (playText == null || playText.length() == 0) {
                    playText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playText = "";
                    }
                }
                setTrackTitle(playText);
            } else if ("com.bellaria.laguniaspilihan.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through the state broadcasts
            } else if ("com.bellaria.laguniaspilihan.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message is ignored.
                String message = intent.getStringExtra("com.bellaria.laguniaspilihan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records for each playlist item with the files on
     * storage and with the service's playback state. owner must be set before execute, since every
     * step reads through it. onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio594540 owner;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean itemsChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only external storage still counts, because only the presence of files is
                // checked.
                boolean isExternalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean autoDownload = DownloadSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With another playlist playing, the current track is AudioItem.empty(), so no
                    // item matches it. The uris are compared after normalizing and ignoring case.
                    AudioItem currentTrack = (isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack;
                            if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            } else {
                                isCurrentTrack = false;
                            }

                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);
                                // A downloaded flag whose file is missing is cleared. A DOWNLOADED
                                // status without the flag gets the flag when the file exists,
                                // otherwise its status is reset to NONE.
                                if (ci.downloaded) {
                                    if (!(isExternalStorageAvailable && owner.isCacheFileAvailable(ci.filename))) {
                                        owner.cacheService.setFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isExternalStorageAvailable && owner.isCacheFileAvailable(ci.filename)) {
                                        owner.cacheService.setFlag(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheStatus status = ci.status;

                                // With auto download on, queued items are queued again with the
                                // cache service, skipping live streams and non-downloadable items.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service changes nothing.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem ci = owner.cacheService.getCacheItem(uri);
                                if (ci.downloaded) {
                                    if (!(isExternalStorageAvailable && owner.isCacheFileAvailable(ci.filename))) {
                                        owner.cacheService.setFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isExternalStorageAvailable && owner.isCacheFileAvailable(ci.filename)) {
                                        owner.cacheService.setFlag(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }

        /**
         * The list is redrawn only for an uncancelled pass that changed something and only while
         * the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
