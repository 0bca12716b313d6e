/*
 * Reports whether external storage is mounted for reading and writing, by comparing the current
 * storage state with MEDIA_MOUNTED.
 */
package com.bellaria.laguniaspilihan;

import android.os.Environment;

public class StorageChecker {
    /** External storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
