/*
 * A minimal AdapterView that lays every adapter item out in one row from the left edge, with no
 * scrolling and no view recycling. Each layout pass discards all children and asks the adapter for
 * fresh views. A data change clears the children and requests a new layout. Taps reach the
 * AdapterView's item-click listener through per-child click listeners, and selection is not
 * supported.
 */
package com.allarix.qqslcloudtest.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's views, laid out left to right; a tap on one is an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any adapter change removes the current children and schedules a layout, which
            // rebuilds them from the adapter.
            removeAllViewsInLayout();
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // The adapter must not be null, because it is registered here without a check.
        adapter.registerDataSetObserver(observer);
        // Calls the observer by hand, so setting an adapter also triggers a rebuild.
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // Views are recreated with a null convertView on every layout pass. The item count and the
        // views may therefore change between passes.
        removeAllViewsInLayout();
        int x = 0;
        int height = bottom - top;
        for (int position = 0; position < adapter.getCount(); position++) {
            final View child = adapter.getView(position, null, this);
            final int index = position;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performItemClick with the item's id reaches any OnItemClickListener set on
                    // this view.
                    performItemClick(child, index, adapter.getItemId(index));
                }
            });
            addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
            // Height is exactly the row height, and width is capped at it. For example, in a
            // 160px-high row an item asking for 200px wide is held to 160.
            child.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Items are placed edge to edge, each starting where the last one's measured width
            // ended. Items past the right edge are laid out but fall outside the view.
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
