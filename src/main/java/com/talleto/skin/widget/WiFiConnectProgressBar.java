/*
 * ProgressBar that paints the wifi_nor_100 bitmap centered behind its normal progress drawing; the
 * bitmap is decoded once at construction and recycled on detach.
 */
package com.talleto.skin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.talleto.skin.R;
import com.pelbero.kernel.utils.CheckNotNull;

public class WiFiConnectProgressBar extends ProgressBar {
    public WiFiConnectProgressBar(Context context) {
        this(context, null);
    }

    public WiFiConnectProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Paint paint;
    public Bitmap wifiSignal;

    public WiFiConnectProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        wifiSignal = BitmapFactory.decodeResource(getResources(), R.mipmap.wifi_nor_100);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(!CheckNotNull.isNull(wifiSignal)){
            if(!wifiSignal.isRecycled()){
                wifiSignal.recycle();
            }
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        // The bitmap is drawn before super.onDraw, so the progress indicator is painted over it.
        // Each half is found with integer division; a 201 px view and a 64 px bitmap give 100 - 32
        // = 68.
        canvas.drawBitmap(wifiSignal, getWidth()/2-wifiSignal.getWidth()/2, getHeight()/2-wifiSignal.getHeight()/2,paint);
        super.onDraw(canvas);
    }
}
