/*
 * Image view that draws the wifi_fail bitmap centered over its normal image content. The bitmap is
 * decoded once when the view is built and recycled when the view leaves the window.
 */
package com.talleto.skin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.talleto.skin.R;
import com.pelbero.kernel.utils.CheckNotNull;

public class WiFiConnectErrorView extends AppCompatImageView {

    public WiFiConnectErrorView(Context context) {
        this(context, null);
    }

    public WiFiConnectErrorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Paint paint;
    public Bitmap errorIcon;

    public WiFiConnectErrorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        errorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.wifi_fail);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles the bitmap only if it exists and has not been recycled, so repeated detaches do
        // not recycle it twice.
        if (!CheckNotNull.isNull(errorIcon)) {
            if (!errorIcon.isRecycled()) {
                errorIcon.recycle();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centers the bitmap by offsetting it half the spare space on each axis; a 200 px view
        // with a 64 px bitmap draws it at (200 - 64) / 2 = 68.
        canvas.drawBitmap(errorIcon, (getWidth() - errorIcon.getWidth()) / 2, (getHeight() - errorIcon.getHeight()) / 2, paint);
    }
}
