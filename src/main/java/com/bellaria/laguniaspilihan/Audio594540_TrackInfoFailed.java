/*
 * Posted as a Runnable when no track info could be read, to close the progress dialog and show a
 * toast.
 */
package com.bellaria.laguniaspilihan;

import android.widget.Toast;

final class Audio594540_TrackInfoFailed implements Runnable {

    final Audio594540 activity;

    Audio594540_TrackInfoFailed(Audio594540 activity) {
        this.activity = activity;
    }

    /**
     * Closes the progress dialog, then shows a long toast saying track info is unavailable.
     */
    @Override
    public final void run() {
        // Closing the progress dialog first keeps it from staying on screen behind the toast.
        activity.removeDialog(Audio594540.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
