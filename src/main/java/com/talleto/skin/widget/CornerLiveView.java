/*
 * A GLSurfaceView that clips everything it draws to a rounded rectangle filling the view. The
 * corner radius is 15 dp, converted to pixels once at construction. Each draw rebuilds the path
 * from the current size before the parent draws.
 */
package com.talleto.skin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;

import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.SizeTool;

public class CornerLiveView extends GLSurfaceView {

    //圆角矩形路径
    public Path cornerPath;

    public RectF rect;

    //圆角宽度
    public int cornerWidth;

    public CornerLiveView(Context context) {
        this(context,null);
    }

    public CornerLiveView(Context context , AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        cornerPath = new Path();
        cornerWidth = SizeTool.dip2px(getContext() , 15.0F);
    }


    @Override
    public void draw(Canvas canvas) {

        // rect is taken from the size at the first draw and taken again when the size changes.
        if(CheckNotNull.isNull(rect) || rect.width() != getWidth() || rect.height() != getHeight()){
            rect = new RectF(0 , 0 , getWidth() , getHeight());
        }

        cornerPath.reset();
        cornerPath.addRoundRect(rect , cornerWidth , cornerWidth, Path.Direction.CCW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            canvas.clipPath(cornerPath);
        } else {
            // Before API 26 the path replaces the existing clip region; from API 26 on, clipPath
            // intersects with it instead.
            canvas.clipPath(cornerPath, Region.Op.REPLACE);
        }

        // The parent draws only after the clip is set, so its output stays inside the rounded
        // corners.
        super.draw(canvas);
    }
}
