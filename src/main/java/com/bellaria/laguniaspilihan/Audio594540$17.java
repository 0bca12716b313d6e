package com.bellaria.laguniaspilihan;

final class Audio594540$17
        implements TrackInfoCallback
{

    final Audio594540 this$0;
    final AudioItem val$item;

    Audio594540$17(Audio594540 audio594540, AudioItem audioitem)
    {
        this$0 = audio594540;
        val$item = audioitem;
    }

    /**
     * Old track info is cleared first, so nothing from a previous item shows. A null result still
     * opens dialog 2, with an empty title, artist and album.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio594540.clearTrackInfo(this$0);
        this$0.itemTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackTitle = trackinfo.title;
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
        } else
        {
            this$0.trackTitle = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        // The comment is always blank here, even when track info is present.
        this$0.trackComment = "";
        this$0.itemPath = val$item.path;
        Audio594540.refreshTrackInfoView(this$0);
        this$0.showInfo = true;
        Audio594540.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
