/*
 * Gives the app's activities a common onCreate that sets the content layout and asks about ads,
 * with abstract hooks that subclasses fill in for titles, colors, type and activity classes. Ad
 * reloading and menu creation are no-ops here that subclasses may override.
 */
package com.bellaria.laguniaspilihan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** The base of the app's activities: content layout, colors and the ad state. */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Whether ads were checked for, and whether they show. */
    static class AdState {
        boolean checked;
        boolean showAds;
    }

    protected abstract boolean shouldShowAds();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract void setContentLayout();

    protected abstract void applyDisplayColors(int backgroundColor, int foregroundColor);

    protected abstract String getActivityType();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set directly after super.onCreate, so subclass code that runs later in
        // onCreate can find its views.
        setContentLayout();
        // Called for what the subclass does inside it; the returned value is not kept here.
        shouldShowAds();
    }

    /** Loads the ads again; with no ad provider there is nothing to reload here. */
    public void refreshAds() {
    }

    /** The menu is already inflated by the subclass; true shows it. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returning true lets the options menu be displayed.
        return true;
    }
}
