/*
 * Stand-in for com.emilsjolander.components.StickyScrollViewItems.StickyScrollView (the
 * sticky-scroll widget library is not served by Maven Central). It is a plain ScrollView that the
 * app's layouts inflate and its code casts to; the app only calls ScrollView members on it
 * (fullScroll), so the sticky headers are left out.
 */
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class StickyScrollView extends ScrollView {

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
