/*
 * Passes the Shoutcast result for one item back to the activity: metadata goes to showTrackInfo,
 * and an error only stores its message in trackInfoError without opening any dialog.
 */
package com.bellaria.laguniaspilihan;

/**
 * Hands Shoutcast metadata for one item to the activity. Errors are recorded only for codes -3 and
 * -1; all other codes are ignored.
 */
final class Audio594540_ShoutcastInfoListener implements ShoutcastInfoTask.TrackLoadListener {
    final Audio594540 activity;
    final AudioItem item;

    Audio594540_ShoutcastInfoListener(Audio594540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // The item is passed along so the activity knows which track the metadata belongs to.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1)
            activity.trackInfoError = message;
    }
}
