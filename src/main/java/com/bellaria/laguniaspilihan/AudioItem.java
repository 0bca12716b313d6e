/*
 * Describes one playlist track and decides how it is sourced: a scheme-less uri is an app asset,
 * an http or https uri is remote, and a remote uri that is not a live stream can be downloaded.
 * Items travel between components as Parcelables and are compared field by field.
 */
package com.bellaria.laguniaspilihan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the app, a remote file, a live stream, or a remote
 * playlist file that expands into live streams.
 */
public class AudioItem implements Parcelable {
    /** Track types, under the names the Activity_track_types arrays use. */
    public enum Type {
        /**
         * fromName matches the lower-case names; the parcel stores the constant names instead,
         * which valueOf reads back.
         */
        FILE("file"), LIVE_STREAM("live_stream"), PLAYLIST("playlist");

        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An unknown name is a file. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.typeName.equals(name)) {
                    return type;
                }
            }
            // A null or unmatched name gives FILE, since typeName.equals(null) is false.
            return FILE;
        }
    }

    /**
     * One instance is shared by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A file of the app's assets: a plain name with no scheme. */
    public boolean isAsset() {
        // "song.mp3" is an asset; any uri containing "://", remote or not, is not, and neither is
        // an empty one.
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean isDownloadable() {
        // A remote PLAYLIST item also counts as downloadable; only LIVE_STREAM is excluded.
        return isRemote() && !type.isLiveStream();
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls are the same; null and an item are not.
        return a == null ? b == null : a.equals(b);
    }

    /** Lower-cases the scheme and host and drops a trailing slash, so equal sources compare equal. */
    public static String normalizeUri(String uri) {
        // A null uri becomes an empty string, not null.
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        int schemeEnd = result.indexOf("://");
        // schemeEnd > 0 needs a scheme before "://"; a uri starting with "://" only loses a
        // trailing slash.
        if (schemeEnd > 0) {
            int hostEnd = result.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = result.length();
            }
            result = result.substring(0, hostEnd).toLowerCase() + result.substring(hostEnd);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field must match, so two items with the same uri but different titles are unequal.
        return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri stays consistent with equals, since equal items always share a uri.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of writes here must match the order of reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set from the last string once the other fields are
            // read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf takes the constant's name, such as LIVE_STREAM, as writeToParcel stored it.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
