/*
 * Holds the listener counts, status, bitrate and song title from a Shoutcast status page. parse is
 * the only code that fills the fields; every failure returns the single shared EMPTY instance,
 * whose numbers are zero and whose title is "".
 */
package com.bellaria.laguniaspilihan;

/** A Shoutcast server's status, as its /7.html page gives it. */
public class ShoutcastMetadata {
    /**
     * One instance serves every failure, so a result that is the same reference as empty() means
     * parsing failed.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title" inside the page's body; the title
     * may hold commas. A short or malformed body gives empty().
     */
    static ShoutcastMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        // Both tags are searched in a lowercased copy, so "<BODY>" and "<Body>" match as well.
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return EMPTY;
        }
        // start + 6 skips the six characters of "<body>". The limit of 7 leaves any further commas
        // in the title: "5,1,9,100,4,128,Song, Live" gives the title "Song, Live".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        // A body with fewer than six commas can't fill all seven fields, so it gives EMPTY.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            ShoutcastMetadata m = new ShoutcastMetadata();
            m.currentListeners = Integer.parseInt(fields[0].trim());
            m.online = Integer.parseInt(fields[1].trim());
            m.peakListeners = Integer.parseInt(fields[2].trim());
            m.maxListeners = Integer.parseInt(fields[3].trim());
            m.uniqueListeners = Integer.parseInt(fields[4].trim());
            m.bitrate = Integer.parseInt(fields[5].trim());
            m.songTitle = fields[6].trim();
            return m;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
