/*
 * Zoomable PhotoView that clips everything it draws to a rounded rectangle with a 15 dp corner
 * radius, rebuilding the clip path before each draw.
 */
package com.talleto.skin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.SizeTool;

/**
 * Description: 缩放图片 圆角
 */
public class RoundPhotoView extends PhotoView {


    /**
     * Clip bounds, created on the first draw from the view's size at that moment and not
     * recomputed afterwards.
     */
    public RectF rect;
    public Path cornerPath;
    public int cornerWidth;

    public RoundPhotoView(Context context) {
        this(context, null);
    }

    public RoundPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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

        // From API 26 onward clipPath uses the default intersect op; earlier versions replace the
        // clip region with the rounded path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipPath(cornerPath);
        } else {
            canvas.clipPath(cornerPath, Region.Op.REPLACE);
        }
        super.onDraw(canvas);
    }
}
