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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
    }

    public void setAdapter(BaseExpandableListAdapter adapter) {
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
    }
}
