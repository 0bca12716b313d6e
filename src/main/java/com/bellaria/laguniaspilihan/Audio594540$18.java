package com.bellaria.laguniaspilihan;

final class Audio594540$18 implements Runnable {
    final Audio594540 this$0;
    final AudioItem val$item;

    Audio594540$18(Audio594540 audio594540, AudioItem audioitem) {
        this$0 = audio594540;
        val$item = audioitem;
    }

    /**
     * Opens the info dialog with only the item title and path. Every track field is set to an
     * empty string.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
