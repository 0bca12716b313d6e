/*
 * Wraps step in a runnable that runs it, then, while running is true, posts itself again on the
 * handler 500 ms later, so the step repeats until running turns false.
 */
package com.bellaria.laguniaspilihan;

import android.os.Handler;

/** Runs a step every interval while running, as the paused time display's blink. */
public class BlinkRunner {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    public BlinkRunner(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
