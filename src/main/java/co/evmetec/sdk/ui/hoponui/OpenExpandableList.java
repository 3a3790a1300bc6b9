/*
 * Shows every group and child from a BaseExpandableListAdapter as plain rows in a LinearLayout,
 * always expanded and with no scrolling or recycling. The shared DataSetObserver rebuilds all rows
 * on each change. observerRegistered tracks registration so that attach, detach and setAdapter
 * neither register twice nor unregister an observer that is not registered.
 */
package co.evmetec.sdk.ui.hoponui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

public class OpenExpandableList  extends LinearLayout {

    private BaseExpandableListAdapter adapter;
    private boolean observerRegistered;
    /**
     * The rebuild is posted to the view's queue rather than run inline, then removes all rows and
     * adds each group view followed by its children. convertView is null, so every row is newly
     * created. For example, groups with 3 and 0 children give 5 rows.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            post(new Runnable() {
                @Override
                public void run() {
                    removeAllViewsInLayout();
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        addView(adapter.getGroupView(i, true, null, OpenExpandableList.this));
                        for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                            addView(adapter.getChildView(i, j, true, null, OpenExpandableList.this));
                        }
                    }
                }
            });
        }
    };

    public OpenExpandableList(Context context) {
        super(context);
    }

    public OpenExpandableList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public OpenExpandableList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OpenExpandableList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only if not yet registered and builds the rows at once, so a view reattached
        // after detach shows current data.
        if (adapter != null && !observerRegistered) {
            adapter.registerDataSetObserver(observer);
            observerRegistered = true;
            observer.onChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null && observerRegistered) {
            adapter.unregisterDataSetObserver(observer);
            observerRegistered = false;
        }
    }

    /**
     * Unregisters any old adapter and registers the new one without building rows. Since the flag
     * is then set, a later attach skips the initial build, and rows appear on the adapter's next
     * change notification.
     */
    public void setAdapter(BaseExpandableListAdapter adapter) {
        if (this.adapter != null && observerRegistered) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        observerRegistered = true;
    }
}
