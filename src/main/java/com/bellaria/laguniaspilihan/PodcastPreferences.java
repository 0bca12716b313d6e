/*
 * Reads the stream mode saved in the private "PodcastPreferences" file, STREAM when nothing is
 * stored; a stored name that no constant matches makes valueOf throw.
 */
package com.bellaria.laguniaspilihan;

import android.content.Context;

public class PodcastPreferences {
    public static StreamMode getStreamMode(Context context) {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE).getString("STREAM_MODE", StreamMode.STREAM.name());
        return StreamMode.valueOf(mode);
    }
}
