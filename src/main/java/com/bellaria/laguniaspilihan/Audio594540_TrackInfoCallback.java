/*
 * Receives the tags read for one item and fills the activity's track info fields from them, then
 * swaps the progress dialog for the track info dialog.
 */
package com.bellaria.laguniaspilihan;

final class Audio594540_TrackInfoCallback
        implements TrackInfoCallback
{

    final Audio594540 activity;
    final AudioItem item;

    Audio594540_TrackInfoCallback(Audio594540 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null result still opens the track info dialog, with the item's title and an empty artist
     * and album.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Removes the progress dialog before the info dialog opens, so only one of them shows.
        activity.removeDialog(Audio594540.GET_TRACK_INFO_DIALOG_ID);
        // The item's title is the default; when info is present its title replaces it, even if
        // that title is null.
        activity.trackInfoTitle = item.title;
        if (info != null)
        {
            activity.trackInfoTitle = info.title;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        // The status section is always blank here, even when track info is present.
        activity.trackInfoShoutcast = "";
        // As with the other info dialogs, the description field carries the item's uri.
        activity.trackInfoDescription = item.uri;
        // The flag is set before showDialog so that dialog creation can read it.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio594540.TRACK_INFO_DIALOG_ID);
    }
}
