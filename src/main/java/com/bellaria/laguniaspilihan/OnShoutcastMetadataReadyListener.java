/*
 * Callback handing over Shoutcast metadata together with an HTML string.
 */
package com.bellaria.laguniaspilihan;

public interface OnShoutcastMetadataReadyListener {
    void onShoutcastMetadataReady(String html, ShoutcastMetadata metadata);
}
