package com.bellaria.laguniaspilihan;

import android.widget.Toast;

final class Audio594540$19 implements Runnable {

    final Audio594540 this$0;

    Audio594540$19(Audio594540 audio594540) {
        this$0 = audio594540;
    }

    /**
     * Closes dialog 3, then shows a long toast saying track info is unavailable.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info, 1).show();
    }
}
