// Stand-in for the support library's RecyclerView, a frame around a platform ListView: the
// adapter's view holders become the list's rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
    final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignores the flag, which the library records to skip a full relayout when only the adapter's
     * contents change.
     */
    public void setHasFixedSize(boolean fixed) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.bridge = new Bridge(adapter);
        list.setAdapter(adapter.bridge);
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        BaseAdapter bridge;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    private static final class Bridge extends BaseAdapter {
        private final Adapter<ViewHolder> adapter;

        @SuppressWarnings("unchecked")
        Bridge(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : null;
            if (holder == null) {
                // Every holder is created with view type 0, where the library passes the adapter's
                // item view type for the position.
                holder = adapter.onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
