/*
 * A LinearLayout subclass that shows every item of a ListAdapter as a direct child view, with no
 * scrolling and no view recycling. When the adapter is set or reports a change,
 * measureHorizontalWithLargestChild removes all children and builds each position again. It
 * attaches click and long-click handlers that forward the position and item id to the registered
 * callbacks. An optional empty view is swapped in when there is no adapter or the adapter has no
 * items. Divider size is kept in the inherited dividerHeight or dividerWidth, chosen by
 * orientation.
 */
package com.zenrano.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.zenrano.imsapp.R;

public class LinearListView extends IcsLinearLayout {

    /**
     * The order fixes the TypedArray indexes read in the constructor: 0 is entries and 1 is
     * dividerThickness.
     */
    private static final int[] styleAttrs = new int[] {
        android.R.attr.entries,
        R.attr.dividerThickness
    };

    private ListAdapter adapter;
    private ItemClickCallback itemClickCallback;
    private ItemLongClickCallback itemLongClickCallback;
    private DataSetObserver dataSetObserver;
    /**
     * Cached when the adapter is set and not refreshed on data changes. When true, every item gets
     * handlers without isEnabled being asked.
     */
    private boolean allItemsEnabled;
    private View emptyView;

    public LinearListView(Context context) {
        this(context, null);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The observer is created before the attribute parsing below because setAdapter registers
        // it. Both notifications trigger a full rebuild.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                LinearListView.this.measureHorizontalWithLargestChild();
            }

            @Override
            public void onInvalidated() {
                LinearListView.this.measureHorizontalWithLargestChild();
            }
        };

        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs);
        // A missing or zero thickness leaves the inherited divider size untouched.
        int dividerThickness = a.getDimensionPixelSize(1, 0);
        if (dividerThickness != 0) {
            setDividerThickness(dividerThickness);
        }
        // An entries array in XML builds a simple one-line ArrayAdapter, so a static list needs no
        // code.
        CharSequence[] entries = a.getTextArray(0);
        if (entries != null) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_list_item_1,
                entries
            );
            setAdapter(adapter);
        }
        a.recycle();
    }

    @Override
    public void setOrientation(int orientation) {
        // Swapping keeps the thickness on the axis along which items are stacked: a 2 px divider
        // height in vertical mode becomes a 2 px divider width in horizontal mode.
        if (orientation != getOrientation()) {
            // flip horizontal/vertical dividers
            int tmp = dividerHeight;
            dividerHeight = dividerWidth;
            dividerWidth = tmp;
        }

        super.setOrientation(orientation);
    }

    public void setDividerThickness(int dividerThickness) {
        // Only the field for the current orientation is set, so when both change, call
        // setOrientation first.
        if (getOrientation() == LinearLayout.VERTICAL) {
            dividerHeight = dividerThickness;
        } else {
            dividerWidth = dividerThickness;
        }
        requestLayout();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataSetObserver);
            this.allItemsEnabled = this.adapter.areAllItemsEnabled();
        }

        // Rebuilds immediately, including for a null adapter, which simply clears all children.
        this.measureHorizontalWithLargestChild();
    }

    public void setOnItemClickListener(ItemClickCallback callback) {
        itemClickCallback = callback;
    }

    public final ItemClickCallback getOnItemClickListener() {
        return itemClickCallback;
    }

    public void setOnItemLongClickListner(ItemLongClickCallback callback) {
        itemLongClickCallback = callback;
    }

    public final ItemLongClickCallback getOnItemLongClickListner() {
        return itemLongClickCallback;
    }

    /**
     * set a view that will be shown in place of this list when it is empty.
     *
     * @param emptyView the view to set
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        ListAdapter adapter = this.getAdapter();
        updateEmptyState(adapter == null || adapter.isEmpty());
    }

    public View getEmptyView() {
        return emptyView;
    }

    private void updateEmptyState(boolean listIsEmpty) {
        // With no empty view set, an empty list stays visible rather than hiding itself.
        if (listIsEmpty) {
            // show the "empty" view, and hide this one
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            setVisibility(View.VISIBLE);
        }
    }

    private void measureHorizontalWithLargestChild() {
        // Every rebuild discards all child views and asks the adapter for new ones with no
        // convertView, so the cost grows with the item count on every change.
        this.removeAllViews();

        updateEmptyState(adapter == null || adapter.isEmpty());

        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            View childView = adapter.getView(i, null, this);
            // Disabled positions get no listeners, so taps on them do nothing here.
            if (allItemsEnabled || adapter.isEnabled(i)) {
                childView.setOnClickListener(new ClickHandler(i));
            }

            if (allItemsEnabled || adapter.isEnabled(i)) {
                childView.setOnLongClickListener(new LongClickHandler(i));
            }
            
            // Index -1 appends in adapter order. Passing true skips the layout request that
            // addView would make for each child; removeAllViews above has already requested one.
            this.addViewInLayout(
                    childView,
                    -1,
                    childView.getLayoutParams(),
                    true
            );
        }
    }

    private class ClickHandler implements View.OnClickListener {
        /**
         * Fixed when the view is built; every data change rebuilds the children, so it matches the
         * adapter position of its view.
         */
        int position;

        public ClickHandler(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Callbacks are looked up at click time, so a callback set after the list is built
            // still receives clicks.
            if (itemClickCallback != null && adapter != null) {
                itemClickCallback.onItemClick(
                        LinearListView.this,
                        v,
                        position,
                        adapter.getItemId(position)
                );
            }
        }
    }

    private class LongClickHandler implements View.OnLongClickListener {
        int position;

        public LongClickHandler(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickCallback != null && adapter != null) {
                itemLongClickCallback.onItemLongClick(
                        LinearListView.this,
                        v,
                        position,
                        adapter.getItemId(position)
                );
                return true;
            }

            // Returning false leaves the long press unconsumed when no long-click callback ran, so
            // the platform may still perform a normal click on release.
            return false;
        }
    }

    public interface ItemClickCallback {
        void onItemClick(LinearListView parent, View view, int position, long id);
    }

    public interface ItemLongClickCallback {
        void onItemLongClick(LinearListView parent, View view, int position, long id);
    }
}
