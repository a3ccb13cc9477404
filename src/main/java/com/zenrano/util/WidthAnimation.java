/*
 * Animates a view's layout width between two values given to setWidthRange, writing the computed
 * width into the view's layout params and requesting layout on each frame.
 */
package com.zenrano.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WidthAnimation extends Animation {

    private int startWidth;
    private int endWidth;
    private View targetView;

    /**
     * Initialize the animation
     */
    public WidthAnimation(View view) {
        this.targetView = view;
    }


    /**
     * Sets the range for width transformation
     */
    public void setWidthRange(int newStartWidth, int newEndWidth) {
        this.startWidth = newStartWidth;
        this.endWidth = newEndWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        //increase width
        if (startWidth > endWidth) {
            // Across the run this moves from endWidth to startWidth: with start 300 and end 100, t
            // 0 gives 100, 0.5 gives 200 and 1 gives 300.
            int delta = (int) (endWidth + (startWidth - endWidth) * interpolatedTime);

            //set the width
            targetView.getLayoutParams().width = delta;
            targetView.requestLayout();
        }

        //decrease width
        else if (startWidth < endWidth) {
            // This also moves from endWidth to startWidth: with start 100 and end 300, t 0 gives
            // 300 and 1 gives 100. Equal widths match neither branch and leave the view unchanged.
            int delta = (int) (endWidth - (endWidth - startWidth) * interpolatedTime);

            //update width now
            targetView.getLayoutParams().width = delta;
            targetView.requestLayout();

        }

    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
