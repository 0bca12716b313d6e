/*
 * Posted as a Runnable to open the track info dialog for an item using only what the item itself
 * knows, without reading any tags.
 */
package com.bellaria.laguniaspilihan;

final class Audio594540_ShowItemInfo implements Runnable {
    final Audio594540 activity;
    final AudioItem item;

    Audio594540_ShowItemInfo(Audio594540 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Opens the info dialog with only the item title and path. Every track field is set to an
     * empty string.
     */
    @Override
    public final void run() {
        // The progress dialog goes first so the two dialogs never show at once.
        activity.removeDialog(Audio594540.GET_TRACK_INFO_DIALOG_ID);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        // The description field holds the item's uri, not its description.
        activity.trackInfoDescription = item.uri;
        // Set before showDialog so the dialog's setup sees that track info is showing.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio594540.TRACK_INFO_DIALOG_ID);
    }
}
