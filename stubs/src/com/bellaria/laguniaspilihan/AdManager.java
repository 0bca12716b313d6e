// Stand-in for the ad layer: there is no ad provider, so the banner layout is hidden.
package com.bellaria.laguniaspilihan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout bannerLayout) {
        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
