package com.bellaria.laguniaspilihan;

import android.os.AsyncTask;

/** A fetch of a track's info in the background, which the activity cancels. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
}
