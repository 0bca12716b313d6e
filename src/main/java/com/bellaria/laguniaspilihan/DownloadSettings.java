/*
 * Auto-download is fixed at build time; isAutoDownloadEnabled always returns false.
 */
package com.bellaria.laguniaspilihan;

/** Build-time download settings. */
public class DownloadSettings {
    private static final boolean AUTO_DOWNLOAD = false;

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
