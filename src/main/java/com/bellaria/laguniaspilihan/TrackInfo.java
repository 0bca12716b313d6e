/*
 * A plain mutable holder; each field stays null until something sets it.
 */
package com.bellaria.laguniaspilihan;

/** A track's own title, artist and album. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
}
