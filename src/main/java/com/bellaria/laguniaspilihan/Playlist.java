/*
 * Playlist holds the tracks plus a cursor. PlaylistBuilder creates one from resource-style arrays,
 * optionally fetching .pls or .m3u files over HTTP and expanding each into live-stream items.
 * PlaylistLoader writes a playlist as JSON text with a timestamp and reads it back, and the
 * Playlist(loader, context) constructor copies the loaded result. Moves go through playOrder,
 * which in SHUFFLE mode rebuilds shuffleOrder whenever its size no longer matches items.
 * currentIndex is -1 for no track, and setCurrentIndex turns any invalid index into -1.
 */
package com.bellaria.laguniaspilihan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio activity, with the cursor of the current track and the shuffle and
 * repeat modes that move it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** Why the cursor moves: a tap, or the end of the current track. */
    public enum TrackAdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by all playlists and created lazily; shuffle calls ensureInitialized first, so it is
     * set before use there.
     */
    private static Random random;

    public String id;
    public String name;
    public String activityClassName;
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public PlaylistBuilder.ExpanderState expanderState = PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes, read only in SHUFFLE mode; null until the first shuffle, and
     * regenerated by playOrder once its size differs from items.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String header;
    public String metadata;
    public String options;
    public String extras;
    /**
     * An index into items, not a position in the play order; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * The builder and loader create playlists through this and then set fields directly.
     */
    Playlist() {
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        this();
        // loader.playlist must be set, either by a successful load or by the one-argument loader
        // constructor; if it is null, copyFrom throws NullPointerException.
        Playlist read = loader.playlist;
        copyFrom(read);
        // New lists, so moves and edits here don't change the loader's lists; the AudioItem
        // objects themselves are shared.
        items = new ArrayList<>(read.items);
        shuffleOrder = read.shuffleOrder != null ? new ArrayList<>(read.shuffleOrder) : null;
        // Assigned directly, since the copied items are the same ones the source index already
        // fits.
        currentIndex = read.currentIndex;
    }

    /**
     * Copies fields other than the lists and the cursor; the caller copies those so the lists are
     * duplicated rather than shared.
     */
    private void copyFrom(Playlist p) {
        id = p.id;
        name = p.name;
        activityClassName = p.activityClassName;
        assetFolder = p.assetFolder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        loadMode = p.loadMode;
        expanderState = p.expanderState;
        header = p.header;
        metadata = p.metadata;
        options = p.options;
        extras = p.extras;
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track of the activity's list is a playlist file, which expands into streams. */
    public static boolean isExpandable(Context context) {
        // Looks up a string-array resource named after the activity's simple class name plus
        // "_track_types", e.g. MainActivity_track_types; getIdentifier returns 0 when there is
        // none, which gives false.
        int resId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        if (resId != 0) {
            for (String type : context.getResources().getStringArray(resId)) {
                if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values, e.g. 5 on a 3-track list, become -1 rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when no track is current.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only and is null-safe, so two playlists with null ids count as the same.
        return other != null && ObjectUtils.equals(id, other.id);
    }

    /** A new random play order of all tracks. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        // Each call replaces the previous order, so a reshuffle during play changes which track
        // comes next.
        shuffleOrder = order;
    }

    /** The order the moves follow: the shuffle order in SHUFFLE, else the list's own. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A null or stale order, e.g. 3 entries after items grew to 5, is rebuilt before use.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // SEQUENTIAL builds the identity order 0..n-1 on every call, so positions and indexes
        // coincide.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track. At a track's end ONE_TRACK stays on it; past the last track
     * ALL_TRACKS wraps to the first, while the other modes stay and return false.
     */
    public boolean moveToNext(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track's end repeats it; a manual skip moves on even in ONE_TRACK, and with no
        // current track it also moves on.
        if (reason != TrackAdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so position 0 picks the first track in
        // play order. E.g. order [2,0,1] with current 0: position 2, so current becomes 1.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end, ALL_TRACKS wraps to position 0; OFF, and ONE_TRACK on a manual skip, leave
        // currentIndex unchanged and return false.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track; before the first, ALL_TRACKS wraps to the last. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK has no effect here; it moves like OFF.
        List<Integer> order = playOrder();
        // E.g. order [2,0,1] with current 2: position -1, so ALL_TRACKS wraps to index 1. With no
        // current track, indexOf gives -1, so position is -2 and it wraps or returns false the
        // same way.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Builds a playlist from the track arrays, expanding playlist files into their streams. */
    public static class PlaylistBuilder {
        public enum ExpanderState { NOT_EXPANDABLE, EXPANDING, FINISHING, EXPANDED, CANCELLED }

        public String id;
        public String name;
        public String activityClassName;
        public String assetFolder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        /**
         * Copied into the built playlist; it becomes EXPANDED only after a parse that was not
         * cancelled.
         */
        public ExpanderState expanderState = ExpanderState.NOT_EXPANDABLE;
        public String header;
        public String metadata;
        public String options;
        public String extras;
        /**
         * Tracks this builder's own progress; volatile so a cancel from another thread is seen by
         * the parse loop.
         */
        public volatile ExpanderState state = ExpanderState.NOT_EXPANDABLE;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Only the class name is set; id and name stay null, so build gives a playlist with a
            // null id.
            activityClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * files sets the track count; titles, descriptions or types that are shorter or null are
         * filled in with empty strings through at.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        private static String at(String[] array, int i) {
            // Empty string for a null array or an index past its end, e.g. at(titles, 3) on a
            // 2-title array.
            return array != null && i < array.length ? array[i] : "";
        }

        /**
         * Like setTracks, but each playlist file is fetched and replaced by one live stream per
         * entry. A file that can't be fetched adds nothing; a cancel stops the parse.
         */
        public PlaylistBuilder parse(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each PLAYLIST-type track costs a blocking HTTP fetch with 10 s connect and read
            // timeouts, so this blocks its calling thread.
            state = ExpanderState.EXPANDING;
            items.clear();
            // Cancellation is checked between tracks only; a fetch already under way runs until it
            // completes or times out.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    // One playlist track becomes zero or more LIVE_STREAM items in file order, so
                    // the indexes of later tracks shift.
                    for (String[] entry : parsePlaylistFile(fetch(files[i], null))) {
                        // A title from the file wins; otherwise the track's own title from the
                        // arrays is used.
                        String title = entry[1].length() > 0 ? entry[1] : at(titles, i);
                        items.add(new AudioItem(entry[0], title, at(descriptions, i), AudioItem.Type.LIVE_STREAM));
                    }
                } catch (IOException e) {
                    // A failed fetch is logged and skipped, so that track adds no items.
                    e.printStackTrace();
                }
            }
            // A cancelled parse leaves state CANCELLED and expanderState unchanged, so build then
            // yields the items added so far without EXPANDED.
            if (!isCancelled()) {
                state = ExpanderState.FINISHING;
                expanderState = ExpanderState.EXPANDED;
            }
            return this;
        }

        /** The text at url; a userAgent, when given, names the client. */
        static String fetch(String url, String userAgent) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // HttpURLConnection throws IOException from getInputStream on error statuses, which
            // parse catches.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
                // server declares.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /** The [uri, title] entries of a .pls or .m3u text, in their order. */
        static List<String[]> parsePlaylistFile(String text) {
            List<String[]> entries = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            // A text that begins with [playlist], in any case and after any leading blanks, is
            // read as PLS; anything else is read as M3U.
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                List<String> keys = new ArrayList<>();
                for (String line : lines) {
                    String trimmed = line.trim();
                    int eq = trimmed.indexOf('=');
                    // First PLS pass: each FileN=uri line adds an entry in order and records its
                    // key, e.g. "File2=x" gives key "2" and uri "x"; eq > 4 requires at least one
                    // key character.
                    if (trimmed.toLowerCase().startsWith("file") && eq > 4) {
                        keys.add(trimmed.substring(4, eq));
                        entries.add(new String[] {trimmed.substring(eq + 1).trim(), ""});
                    }
                }
                // The second pass pairs TitleN lines to entries by the same key, so a title may
                // come before or after its File line; a title without a matching file is ignored.
                for (String line : lines) {
                    String trimmed = line.trim();
                    int eq = trimmed.indexOf('=');
                    if (trimmed.toLowerCase().startsWith("title") && eq > 5) {
                        // Keys are compared as text, so Title02 does not match File2.
                        int index = keys.indexOf(trimmed.substring(5, eq));
                        if (index >= 0) {
                            entries.get(index)[1] = trimmed.substring(eq + 1).trim();
                        }
                    }
                }
            } else {
                // In M3U, an #EXTINF line sets the title for the next uri line only, taken after
                // its first comma, e.g. "#EXTINF:-1,Radio" gives "Radio"; other # lines and blank
                // lines are skipped.
                String title = "";
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("#EXTINF:")) {
                        int comma = trimmed.indexOf(',');
                        title = comma >= 0 ? trimmed.substring(comma + 1).trim() : "";
                    } else if (trimmed.length() > 0 && !trimmed.startsWith("#")) {
                        entries.add(new String[] {trimmed, title});
                        // Reset, so a uri without its own #EXTINF line gets an empty title.
                        title = "";
                    }
                }
            }
            return entries;
        }

        public void cancel() {
            // Only sets a flag: parse stops before its next track, and build still works.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // A missing id falls back to name, so isSamePlaylist then compares names.
            p.id = id != null ? id : name;
            p.name = name;
            p.activityClassName = activityClassName;
            p.assetFolder = assetFolder;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.loadMode = loadMode;
            p.expanderState = expanderState;
            p.header = header;
            p.metadata = metadata;
            p.options = options;
            p.extras = extras;
            // Copied, so a later setTracks or parse on this builder doesn't change a playlist
            // already built.
            p.items = new ArrayList<>(items);
            // FINISHING marks a parse that has not been built yet; the first build moves it to
            // EXPANDED, and later builds leave it there.
            if (state == ExpanderState.FINISHING) {
                state = ExpanderState.EXPANDED;
            }
            return p;
        }
    }

    /** Saves a playlist as JSON text with the time of saving, and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so another thread can set CANCELLED and the reading loop sees it.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        /**
         * Set by the constructor for writing, or by load on success; it keeps its old value when
         * load fails or is cancelled.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the app's private file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            // openFileInput reads from the app's private files directory; readLine drops the line
            // ends, which are re-added as \n.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            }
            // A cancel checked per line ends here with state CANCELLED and playlist untouched.
            if (isCancelled()) {
                return;
            }
            // A missing key or an unknown enum name ends in FAILED rather than throwing; read
            // errors above instead throw IOException and leave state LOADING.
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoaderState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The time is taken at each write, so it records when the text was saved and is
                // also kept on this loader.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // playlist must be set, e.g. by the one-argument constructor; toJson reads its
                // fields directly.
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single IOException type.
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json removes a key when put is given a null value, so null fields are left out
            // of the text.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("activityClassName", p.activityClassName);
            json.put("assetFolder", p.assetFolder);
            // Enums are stored by name, so renaming a constant makes older saved text fail to
            // load.
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("loadMode", p.loadMode.name());
            json.put("expanderState", p.expanderState.name());
            json.put("header", p.header);
            json.put("metadata", p.metadata);
            json.put("options", p.options);
            json.put("extras", p.extras);
            // Saved as is; fromJson sends it through setCurrentIndex, so an index that is out of
            // range for the loaded items becomes -1.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject j = new JSONObject();
                j.put("uri", item.uri);
                j.put("title", item.title);
                j.put("description", item.description);
                j.put("album", item.album);
                j.put("artist", item.artist);
                j.put("year", item.year);
                j.put("type", item.type.name());
                items.put(j);
            }
            json.put("items", items);
            // Omitted when null, so reading back gives null and playOrder reshuffles on first use
            // in SHUFFLE.
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // A missing key returns the null default, which restores fields that were null when
            // saved.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.activityClassName = json.optString("activityClassName", null);
            p.assetFolder = json.optString("assetFolder", null);
            // Mode names are required; a missing or unknown one throws, and load reports FAILED.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
            p.expanderState = PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState"));
            p.header = json.optString("header", null);
            p.metadata = json.optString("metadata", null);
            p.options = json.optString("options", null);
            p.extras = json.optString("extras", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                        j.optString("description", null), AudioItem.Type.valueOf(j.getString("type")));
                // These fields have no constructor argument, so they are set after the item is
                // created.
                item.album = j.optString("album", null);
                item.artist = j.optString("artist", null);
                item.year = j.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // Set last, after items are filled, because setCurrentIndex checks the index against
            // items.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
