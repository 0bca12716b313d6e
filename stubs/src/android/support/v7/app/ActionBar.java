// Stand-in for the support library's ActionBar (its shrunk names a and b), wrapping the
// platform action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Sets the title from a string resource. */
    public void a(int resId) {
        bar.setTitle(resId);
    }

    /** Shows the bar. */
    public void b() {
        bar.show();
    }
}
