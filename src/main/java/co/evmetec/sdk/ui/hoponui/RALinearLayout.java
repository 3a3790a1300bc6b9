/*
 * Lays out every item of a RecyclerView.Adapter inside a LinearLayout, with no scrolling or view
 * recycling, and can add a divider layout between items. The inner DataObserver rebuilds all
 * children on each adapter notification. A non-null observer field means an observer is
 * registered. Attach, detach and setAdapter keep that rule, so rows appear only after the adapter
 * sends a notification.
 */
package co.evmetec.sdk.ui.hoponui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RALinearLayout extends LinearLayout {

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private DataObserver observer;
    @LayoutRes private int dividerRes;

    public RALinearLayout(Context context) {
        super(context);
    }

    public RALinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RALinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RALinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach but does not build rows. Those wait for the adapter's
        // next notification.
        if (adapter != null && observer == null) {
            observer = new DataObserver();
            adapter.registerAdapterDataObserver(observer);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistration and clearing happen only while an adapter is set.
        if (observer != null) {
            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(observer);
                // allow onAttachedToWindow to register again
                observer = null;
            }
        }
    }

    /**
     * The unchecked cast lets onBindViewHolder take the holder that onCreateViewHolder returned.
     * The observer is registered whether or not the view is attached.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        if (observer != null && this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
            observer = null;
        }
        this.adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>)adapter;

        if(observer == null && this.adapter != null){
            observer = new DataObserver();
            this.adapter.registerAdapterDataObserver(observer);
        }
    }

    /**
     * 0 means no divider. A change takes effect at the next rebuild.
     */
    public void setDividerLayout(@LayoutRes int layoutRes) {
        dividerRes = layoutRes;
    }

    /**
     * Any change, ranged or not, rebuilds every row. Each item gets a newly created and bound
     * holder, and a divider is inflated after each item but the last. For example, 3 items with a
     * divider give item, divider, item, divider, item, which is 5 children.
     */
    class DataObserver extends RecyclerView.AdapterDataObserver{

        @Override
        public void onChanged() {
            super.onChanged();
            removeAllViewsInLayout();
            for (int i=0; i<adapter.getItemCount(); i++) {
                int type = adapter.getItemViewType(i);
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(RALinearLayout.this, type);
                adapter.onBindViewHolder(holder, i);
                RALinearLayout.this.addView(holder.itemView);
                if (adapter.getItemCount() > i+1) {
                    if (dividerRes != 0) {
                        View.inflate(getContext(), dividerRes, RALinearLayout.this);
                    }
                }
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    }
}
