/*
 * Image view that draws its image clipped to a rounded rectangle with a 15 dp corner radius,
 * rebuilding the clip path before each draw.
 */
package com.talleto.skin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.SizeTool;

public class ShowSelectImageView extends AppCompatImageView {


    /**
     * Clip bounds, set on the first draw from the width and height at that time and kept for later
     * draws.
     */
    public RectF rect;
    public Path cornerPath;
    public int cornerWidth;

    public ShowSelectImageView(Context context) {
        this(context, null);
    }

    public ShowSelectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowSelectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        cornerPath = new Path();
        cornerWidth = SizeTool.dip2px(getContext(), 15);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (CheckNotNull.isNull(rect)) {
            rect = new RectF(0, 0, getWidth(), getHeight());
        }
        cornerPath.reset();
        cornerPath.addRoundRect(rect, cornerWidth, cornerWidth, Path.Direction.CCW);

        // From API 26 onward the path is intersected with the current clip; below that it replaces
        // the clip region outright.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipPath(cornerPath);
        } else {
            canvas.clipPath(cornerPath, Region.Op.REPLACE);
        }
        super.onDraw(canvas);
    }


}
