// Stand-in for the SoulPlanet library (me.haowen.soulplanet), which no registry here serves.
package me.haowen.soulplanet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.haowen.soulplanet.adapter.PlanetAdapter;

/**
 * A flat planet cloud: one child per adapter item, laid out on concentric rings around the
 * centre. The most popular planets sit closest to the centre; ring r holds up to 6r planets
 * (ring 0 is the single centre spot). Children keep the size their layout params ask for.
 */
public class SoulPlanetsView extends ViewGroup {

    /** Handed to the adapter's onThemeColorChanged for every planet. */
    public static final int DEFAULT_THEME_COLOR = 0xFFFFFFFF;

    private PlanetAdapter adapter;
    /** Child indices in placement order: most popular first. */
    private final List<Integer> order = new ArrayList<>();

    public SoulPlanetsView(Context context) {
        this(context, null);
    }

    public SoulPlanetsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoulPlanetsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(final PlanetAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        order.clear();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(getContext(), i, this);
            addView(child);
            adapter.onThemeColorChanged(child, DEFAULT_THEME_COLOR);
            order.add(i);
        }
        // Stable sort, so equal popularity keeps adapter order.
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Integer.compare(adapter.getPopularity(b), adapter.getPopularity(a));
            }
        });
    }

    public PlanetAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = order.size();
        if (n == 0) {
            return;
        }
        int rings = 0;
        int capacity = 1;
        while (capacity < n) {
            rings++;
            capacity += 6 * rings;
        }
        int maxChild = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            maxChild = Math.max(maxChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        int w = r - l - getPaddingLeft() - getPaddingRight();
        int h = b - t - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float step = rings == 0 ? 0 : Math.max(0, (Math.min(w, h) - maxChild) / 2f) / rings;

        int placed = 0;
        for (int ring = 0; ring <= rings && placed < n; ring++) {
            int inRing = Math.min(ring == 0 ? 1 : 6 * ring, n - placed);
            for (int k = 0; k < inRing; k++, placed++) {
                // Odd rings are turned half a slot so neighbouring rings do not line up.
                double angle = 2 * Math.PI * (k + (ring % 2) * 0.5) / inRing;
                float x = cx + (float) (ring * step * Math.cos(angle));
                float y = cy + (float) (ring * step * Math.sin(angle));
                View child = getChildAt(order.get(placed));
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                int left = Math.round(x - cw / 2f);
                int top = Math.round(y - ch / 2f);
                child.layout(left, top, left + cw, top + ch);
            }
        }
    }
}
