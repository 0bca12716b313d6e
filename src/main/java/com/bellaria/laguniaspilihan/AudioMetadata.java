/*
 * Holds a file's artist, album and year tags and turns any missing one into an empty string, so
 * callers never get null.
 */
package com.bellaria.laguniaspilihan;

/** A file's tags. */
public class AudioMetadata {
    private final String artist;
    private final String album;
    private final String year;

    public AudioMetadata(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public String getYear() { return year; }
}
