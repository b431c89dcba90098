/*
 * An AppCompatEditText that reports taps on its right compound drawable to a listener. On
 * ACTION_UP, with a listener set, it caches the right drawable in drawableRight the first time it
 * finds one. It then calls rightClick for a release whose X falls in the rightmost strip, as wide
 * as the drawable's bounds. Any other touch goes to the normal EditText handling.
 */
package com.talleto.skin.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelbero.kernel.utils.CheckNotNull;

public class Wifi_EditText extends AppCompatEditText {
    /**
     * getCompoundDrawables returns left, top, right, bottom, so index 2 is the right drawable.
     */
    public final int DRAWABLE_RIGHT = 2;

    public interface RightDrawableClickLinster {
        public void rightClick();
    }

    public RightDrawableClickLinster mRightDrawableClickLinster;

    public Drawable drawableRight;

    public Drawable getDrawableRight() {
        // Falls back to the current right compound drawable without caching it.
        return CheckNotNull.isNull(drawableRight) ? getCompoundDrawables()[DRAWABLE_RIGHT] : drawableRight;
    }

    public Wifi_EditText(Context context) {
        this(context, null);
    }

    public Wifi_EditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Wifi_EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (CheckNotNull.isNull(mRightDrawableClickLinster)) {
                return super.onTouchEvent(event);
            }

            // Cached once; a right drawable set later is not picked up while the cache holds one.
            if (CheckNotNull.isNull(drawableRight)) {
                drawableRight = getCompoundDrawables()[DRAWABLE_RIGHT];
            }
            if (CheckNotNull.isNull(drawableRight)) {
                return super.onTouchEvent(event);
            }
            // For example, with width 600 and a 48 px wide drawable, taps with X above 552 within
            // the field call rightClick and the event is reported as not handled.
            if (event.getX() > (getWidth() - drawableRight.getBounds().width())) {
                mRightDrawableClickLinster.rightClick();
                // super.onTouchEvent is skipped for a tap on the drawable.
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Passing null turns the drawable tap detection off, since onTouchEvent then defers to the
     * superclass.
     */
    public void setmRightDrawableClickLinster(RightDrawableClickLinster mRightDrawableClickLinster) {
        this.mRightDrawableClickLinster = mRightDrawableClickLinster;
    }
}
