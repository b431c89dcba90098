/*
 * A RelativeLayout subclass that adds no behaviour of its own: each of its three constructors
 * passes straight to the matching RelativeLayout constructor, so children are measured and placed
 * purely by RelativeLayout rules.
 */
package com.pelbero.kernel.percentview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 按百分比排版的面板，这里按RelativeLayout的规则排列子View
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
