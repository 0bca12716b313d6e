/*
 * Has a single constant; its name() is the string PodcastPreferences stores and reads back.
 */
package com.bellaria.laguniaspilihan;

/** Whether remote tracks are streamed or downloaded first. */
public enum StreamMode {
    STREAM
}
