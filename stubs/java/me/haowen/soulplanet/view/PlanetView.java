// Stand-in for the SoulPlanet library (me.haowen.soulplanet), which no registry here serves.
package me.haowen.soulplanet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.haowen.soulplanet.utils.SizeUtils;

/**
 * One planet: a filled circle in the star colour with the match text inside it in the match
 * colour, and the sign text under the circle in the star colour. Colours given without an alpha
 * byte are treated as opaque.
 */
public class PlanetView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String sign = "";
    private String match = "";
    private String matchName = "";
    private int starColor = 0xFFFFFFFF;
    private int matchColor = 0xFFFFFFFF;
    private boolean hasShadow;

    public PlanetView(Context context) {
        this(context, null);
    }

    public PlanetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSign(String sign) {
        this.sign = sign == null ? "" : sign;
        invalidate();
    }

    public String getSign() {
        return sign;
    }

    public void setStarColor(int color) {
        starColor = opaque(color);
        invalidate();
    }

    public int getStarColor() {
        return starColor;
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
        // Shadow layers on shapes need software drawing before API 28.
        setLayerType(hasShadow ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
        invalidate();
    }

    /** Shows matchText inside the planet; name only labels the view for accessibility. */
    public void setMatch(String matchText, String name) {
        match = matchText == null ? "" : matchText;
        matchName = name == null ? "" : name;
        setContentDescription((matchName + " " + match).trim());
        invalidate();
    }

    public String getMatch() {
        return match;
    }

    public void setMatchColor(int color) {
        matchColor = opaque(color);
        invalidate();
    }

    private static int opaque(int color) {
        return (color >>> 24) == 0 ? color | 0xFF000000 : color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = SizeUtils.dp2px(getContext(), 50);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The bottom quarter holds the sign; the circle fills what is left above it.
        float line = h / 4;
        float radius = Math.min(w, h - line) / 2;
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + radius;

        circlePaint.setColor(starColor);
        if (hasShadow) {
            circlePaint.setShadowLayer(radius / 5, 0, radius / 10, 0x66000000);
        } else {
            circlePaint.clearShadowLayer();
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);

        if (!match.isEmpty()) {
            textPaint.setColor(matchColor);
            textPaint.setTextSize(radius * 0.6f);
            canvas.drawText(match, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
        if (!sign.isEmpty()) {
            textPaint.setColor(starColor);
            textPaint.setTextSize(line * 0.8f);
            canvas.drawText(sign, cx, getPaddingTop() + h - textPaint.descent(), textPaint);
        }
    }
}
