package com.bellaria.laguniaspilihan;

/**
 * Hands Shoutcast metadata for one item to the activity. Errors are recorded only for codes -3 and
 * -1; all other codes are ignored.
 */
final class Audio594540$16 implements ShoutcastInfoTask.TrackLoadListener {
    final Audio594540 this$0;
    final AudioItem val$item;

    Audio594540$16(Audio594540 audio594540, AudioItem audioitem) {
        this$0 = audio594540;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
        this$0.showTrackInfo(val$item, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            this$0.trackInfoError = s;
    }
}
