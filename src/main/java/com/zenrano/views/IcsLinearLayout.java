package com.zenrano.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws its dividers itself, so that they also work
 * before Honeycomb.
 */
public class IcsLinearLayout extends LinearLayout {

	/**
	 * Array order sets the indexes read in the constructor: 0 divider, 1 measureWithLargestChild,
	 * 2 showDividers, 3 dividerPadding.
	 */
	private static final int[] THEME_ATTRS = new int[] {
		android.R.attr.divider,
		android.R.attr.measureWithLargestChild,
		android.R.attr.showDividers,
		android.R.attr.dividerPadding
	};
	
	public IcsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);

        // Goes through the setter so the size, color flag and willNotDraw follow the drawable.
        setDividerDrawable(ta.getDrawable(0));
        showDividers = ta.getInt(2, SHOW_DIVIDER_NONE);
        dividerPadding = ta.getDimensionPixelSize(3, 0);
        measureWithLargestChild = ta.getBoolean(1, false);
        ta.recycle();
	}

	private Drawable divider;
	private boolean dividerIsColor;
	protected int dividerWidth;
	protected int dividerHeight;
	private int showDividers;
	private int dividerPadding;
	private boolean measureWithLargestChild;
	/**
	 * Chooses between drawing by bounds and drawing through a clip for ColorDrawable dividers.
	 */
	private static final boolean HONEYCOMB_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	
    /**
     * Set how dividers should be shown between items in this layout
     *
     * @param showDividers One or more of {@link #SHOW_DIVIDER_BEGINNING},
     *                     {@link #SHOW_DIVIDER_MIDDLE}, or {@link #SHOW_DIVIDER_END},
     *                     or {@link #SHOW_DIVIDER_NONE} to show no dividers.
     */
	@Override
    public void setShowDividers(int showDividers) {
        // Triggers layout and redraw only when the flags actually change.
        if (showDividers != this.showDividers) {
            requestLayout();
            invalidate();
        }
        this.showDividers = showDividers;
    }

    /**
     * @return A flag set indicating how dividers should be shown around items.
     * @see #setShowDividers(int)
     */
	@Override
    public int getShowDividers() {
        return showDividers;
    }

    /**
     * Set a drawable to be used as a divider between items.
     *
     * @param divider Drawable that will divide each item.
     *
     * @see #setShowDividers(int)
     */
	@Override
    public void setDividerDrawable(Drawable divider) {
        // Setting the same instance again is a no-op and causes no relayout.
        if (divider == this.divider) {
            return;
        }
        this.divider = divider;
        dividerIsColor = divider instanceof ColorDrawable;
        
        if (divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // With no divider onDraw is skipped entirely.
        setWillNotDraw(divider == null);
        requestLayout();
    }

    /**
     * Set padding displayed on both ends of dividers.
     *
     * @param padding Padding value in pixels that will be applied to each end
     *
     * @see #setShowDividers(int)
     * @see #setDividerDrawable(android.graphics.drawable.Drawable)
     */
	@Override
    public void setDividerPadding(int padding) {
        // No relayout or invalidate here; the new padding shows at the next draw.
        dividerPadding = padding;
    }

    /**
     * Get the padding size used to inset dividers in pixels
     *
     * @see #setDividerPadding(int)
     */
	@Override
    public int getDividerPadding() {
        return dividerPadding;
    }

	@Override
    public int getDividerWidth() {
        return dividerWidth;
    }
	
	/**
	 * Reserves divider space by writing the divider size into the child's margin on the leading
	 * side. This replaces any margin given for that side in XML.
	 */
	@Override
    protected void measureChildWithMargins(View child,
            int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        final int index = indexOfChild(child);
        final int orientation = getOrientation();
        final LayoutParams params = (LayoutParams) child.getLayoutParams();
        if (hasDividerBeforeChild(index)) {
            if (orientation == VERTICAL) {
                params.topMargin = dividerHeight;
            } else {
                params.leftMargin = dividerWidth;
            }
        }

        final int count = getChildCount();
        // The last child also reserves the trailing divider, checked as index count.
        if (index == count - 1) {
            if (hasDividerBeforeChild(count)) {
                if (orientation == VERTICAL) {
                    params.bottomMargin = dividerHeight;
                } else {
                    params.rightMargin = dividerWidth;
                }
            }
        }

        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

	@Override
    protected void onDraw(Canvas canvas) {
        if (divider != null) {
            if (getOrientation() == VERTICAL) {
                drawHorizontalDividers(canvas);
            } else {
                drawVerticalDividers(canvas);
            }
        }
        super.onDraw(canvas);
    }
	
	void drawHorizontalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child != null && child.getVisibility() != GONE) {
                if (hasDividerBeforeChild(i)) {
                    final LayoutParams lp =
                            (LayoutParams) child.getLayoutParams();
                    // The divider is drawn in the margin reserved in front of the child.
                    final int top = child.getTop() - lp.topMargin;
                    drawHorizontalDivider(canvas, top);
                }
            }
        }

        // With no children count is 0, so this tests the BEGINNING flag, not END; getChildAt(-1)
        // is then null and the divider goes just inside the bottom padding.
        if (hasDividerBeforeChild(count)) {
            final View child = getChildAt(count - 1);
            int bottom = 0;
            if (child == null) {
                bottom = getHeight() - getPaddingBottom() - dividerHeight;
            } else {
                // getBottom excludes the bottom margin, so the divider fills the margin reserved
                // below the last child.
                bottom = child.getBottom();
            }
            drawHorizontalDivider(canvas, bottom);
        }
    }

    void drawVerticalDividers(Canvas canvas) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child != null && child.getVisibility() != GONE) {
                if (hasDividerBeforeChild(i)) {
                    final LayoutParams lp =
                            (LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - lp.leftMargin;
                    drawVerticalDivider(canvas, left);
                }
            }
        }

        if (hasDividerBeforeChild(count)) {
            final View child = getChildAt(count - 1);
            int right = 0;
            if (child == null) {
                right = getWidth() - getPaddingRight() - dividerWidth;
            } else {
                right = child.getRight();
            }
            drawVerticalDivider(canvas, right);
        }
    }

    void drawHorizontalDivider(Canvas canvas, int top) {
    	// Every drawable except a ColorDrawable before Honeycomb is drawn by bounds; that case is
    	// drawn through a clip rectangle instead.
    	if (!dividerIsColor || HONEYCOMB_OR_LATER) {
        	// Spans the content width inset by dividerPadding at each end: width 300, side
        	// paddings 10, dividerPadding 5 give 15 to 285.
        	divider.setBounds(getPaddingLeft() + dividerPadding, top,
                    getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
            divider.draw(canvas);
		} else {
            // save/restore keeps the clip from affecting later drawing.
            canvas.save();
            canvas.clipRect(getPaddingLeft() + dividerPadding, top,
                    getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
            divider.draw(canvas);
            canvas.restore();
        }
    }

    void drawVerticalDivider(Canvas canvas, int left) {
    	if (!dividerIsColor || HONEYCOMB_OR_LATER) {
    		divider.setBounds(left, getPaddingTop() + dividerPadding,
                    left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
            divider.draw(canvas);
		} else {
            canvas.save();
            canvas.clipRect(left, getPaddingTop() + dividerPadding,
                    left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
            divider.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Determines whether a divider should be shown before the child view
     * with the specified index. This checks visibility of views before the
     * divider that will be shown. If all previous child views are GONE, this
     * will return false. If the divider is not shown the layout parameters
     * should reflect this.
     *
     * @param childIndex Index of the child to check for a preceding divider
     * @return true if there should be a divider before the child at childIndex
     */
    protected boolean hasDividerBeforeChild(int childIndex) {
        // The first and the trailing positions depend only on the BEGINNING and END flags, not on
        // visibility.
        if (childIndex == 0) {
            return (showDividers & SHOW_DIVIDER_BEGINNING) != 0;
        }
        if (childIndex == getChildCount()) {
            return (showDividers & SHOW_DIVIDER_END) != 0;
        }
        // A middle divider needs at least one earlier sibling that is not GONE: with A gone, B
        // visible, B gets none. The child's own visibility is checked by the callers.
        if ((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
            boolean hasVisibleViewBefore = false;
            for (int i = childIndex - 1; i >= 0; i--) {
                if (getChildAt(i).getVisibility() != GONE) {
                    hasVisibleViewBefore = true;
                    break;
                }
            }
            return hasVisibleViewBefore;
        }
        return false;
    }
    
    /**
     * Get whether or not this LinearLayout should measure all of its children
     * to be the height of the tallest child.
     *
     * @return True to measure children to match the height of the tallest child, false otherwise
     */
	@Override
    public boolean isMeasureWithLargestChildEnabled() {
        return measureWithLargestChild;
    }

    /**
     * Set whether or not this LinearLayout should measure all of its children
     * to be the height of the tallest child.
     *
     * @param enabled True to measure children to match the height of the tallest child, false otherwise
     */
	@Override
    public void setMeasureWithLargestChildEnabled(boolean enabled) {
        measureWithLargestChild = enabled;
    }
	
	@Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // super measures first; when enabled, weighted children are then re-measured to the
        // largest child's size along the orientation.
        super.onMeasure(widthSpec, heightSpec);
        if (measureWithLargestChild) {
            switch (getOrientation()) {
            case LinearLayout.HORIZONTAL:
            	measureHorizontalWithLargestChild();
            	break;
            case LinearLayout.VERTICAL:
            	measureVerticalWithLargestChild();
            	break;
            }
        }
    }
	
    private void measureHorizontalWithLargestChild() {
        final int count = getChildCount();
        int maxWidth = 0;
        // GONE children count toward the maximum here, though the total below skips them.
        for (int childIndex = 0; childIndex < count; childIndex++) {
            View child = getChildAt(childIndex);
            maxWidth = Math.max(child.getMeasuredWidth(), maxWidth);
        }

        int totalWidth = 0;

        for (int childIndex = 0; childIndex < count; childIndex++) {
            View child = getChildAt(childIndex);

            if (child == null || child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.weight > 0) {
                // Three visible weighted children measured 40, 60 and 50 with no margins and 8 + 8
                // padding each become 60 wide, total 60 * 3 + 16 = 196.
                child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                totalWidth += maxWidth;
            } else {
                totalWidth += child.getMeasuredWidth();
            }

            // The margins include the divider space written in measureChildWithMargins.
            totalWidth += lp.leftMargin + lp.rightMargin;

        }

        totalWidth += getPaddingLeft() + getPaddingRight();
        // Only the width changes; the height from super is kept.
        setMeasuredDimension(totalWidth, getMeasuredHeight());
    }

    /**
     * Vertical counterpart of measureHorizontalWithLargestChild: weighted children take the
     * tallest height and only the height is replaced.
     */
    private void measureVerticalWithLargestChild() {
        final int count = getChildCount();
        int maxHeight = 0;
        for (int childIndex = 0; childIndex < count; childIndex++) {
            View child = getChildAt(childIndex);
            maxHeight = Math.max(child.getMeasuredHeight(), maxHeight);
        }

        int totalHeight = 0;

        for (int childIndex = 0; childIndex < count; childIndex++) {
            View child = getChildAt(childIndex);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.weight > 0) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
                totalHeight += maxHeight;
            } else {
                totalHeight += child.getMeasuredHeight();
            }
            totalHeight += lp.topMargin + lp.bottomMargin;

        }

        totalHeight += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getMeasuredWidth(), totalHeight);
    }

}
