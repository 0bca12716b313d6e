// Stand-in for the support library's LinearLayoutManager, driving the ListView-based RecyclerView
// stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Without an attached view the position is dropped, where the library keeps it for the
        // next layout.
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }

    /** The first row shown whole, or -1 when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        for (int i = 0; i < recyclerView.list.getChildCount(); i++) {
            View child = recyclerView.list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.list.getHeight()) {
                return recyclerView.list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
