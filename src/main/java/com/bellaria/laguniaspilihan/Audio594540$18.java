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
        Audio594540.clearTrackInfo(this$0);
        Audio594540.prepareTrackInfoDialog(this$0);
        this$0.itemTitle = val$item.title;
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";
        this$0.itemPath = val$item.path;
        Audio594540.refreshTrackInfoView(this$0);
        this$0.showInfo = true;
        this$0.showDialog(2);
    }
}
