// Stand-in for the ad layer's provider check: no ad provider is set up, so none is returned.
package com.bellaria.laguniaspilihan;

import android.app.Activity;

public class AdChecker {
    public static Object getAdProvider(Activity activity) {
        return null;
    }
}
