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
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoTitle = trackinfo.title;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        // The status section is always blank here, even when track info is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
