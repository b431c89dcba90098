/*
 * Supplies 55 planet views to a planet-style widget. Each view is labelled with one of eleven
 * skin-type strings, a match percentage and a popularity score, all derived from its position.
 * getView builds a fresh view per call from the position alone, so the adapter keeps no state and
 * getItem returns null for every position. The label chain splits positions 0–54 into five blocks
 * of eleven, and each block uses every skin string once in its own order. Two private helpers
 * build random text by decoding random two-byte sequences as GBK.
 */
package com.talleto.skin.biz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talleto.skin.R;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import me.haowen.soulplanet.adapter.PlanetAdapter;
import me.haowen.soulplanet.utils.SizeUtils;
import me.haowen.soulplanet.view.PlanetView;

public class SkinSoulEarthAdapter extends PlanetAdapter {


    /**
     * Builds a string of 1 to 12 characters, each from a separate getRandomSingleCharacter call.
     */
    private String getRandomNick() {
        // nextInt(12) yields 0–11, so adding 1 keeps the length between 1 and 12.
        int nicklen = new Random().nextInt(12)+1;
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<nicklen;++i) {
            sb.append(getRandomSingleCharacter());
        }
        return sb.toString();
    }


    /**
     * A new Random is made on every call, and the result is empty if GBK decoding is unavailable.
     */
    private String getRandomSingleCharacter() {
        String str = "";
        int hightPos, lowPos;
        Random random = new Random();

        // nextInt(39) gives 0–38 and nextInt(93) gives 0–92, so the first byte ranges over 176–214
        // and the second over 161–253. Math.abs has no effect on these non-negative results.
        hightPos = (176 + Math.abs(random.nextInt(39)));
        lowPos = (161 + Math.abs(random.nextInt(93)));

        byte[] b = new byte[2];
        // byteValue keeps the low eight bits, so values above 127 become negative Java bytes with
        // the same bit pattern, which is what the decoder reads.
        b[0] = Integer.valueOf(hightPos).byteValue();
        b[1] = Integer.valueOf(lowPos).byteValue();

        // GBK is not among the charsets every Java platform must support, so the checked exception
        // is caught and str stays empty.
        try {
            str = new String(b, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Fixed at 55, matching the last labelled position, 54, in getView.
     */
    @Override
    public int getCount() {
        return 55;
    }

    @Override
    public Object getItem(int position) {
        // No data object backs a position; callers get null for every index.
        return null;
    }

    @Override
    public View getView(Context context, int position, ViewGroup parent) {
        // A new PlanetView is created on each call; nothing is cached or reused.
        PlanetView planetView = new PlanetView(context);
        // Stays empty for any position outside 0–54.
        String planetName = "";
        // Positions form blocks of eleven (0–10, 11–21, 22–32, 33–43, 44–54). Each block uses all
        // eleven skin strings once, with pluto always last, so every string appears five times.
        // Example: position 25 is fourth in block 22–32 and gets saturn_skin.
        if (position == 0) {
            planetName = context.getResources().getString(R.string.saturn_skin);
        } else if (position == 1) {
            planetName = context.getResources().getString(R.string.mars_skin);
        } else if (position == 2) {
            planetName = context.getResources().getString(R.string.sensitive_skin);
        } else if (position == 3) {
            planetName = context.getResources().getString(R.string.jupiter_skin);
        } else if (position == 4) {
            planetName = context.getResources().getString(R.string.mercury_skin);
        } else if (position == 5) {
            planetName = context.getResources().getString(R.string.uranus_skin);
        } else if (position == 6) {
            planetName = context.getResources().getString(R.string.plugging_wang_skin);
        } else if (position == 7) {
            planetName = context.getResources().getString(R.string.haze_skin);
        } else if (position == 8) {
            planetName = context.getResources().getString(R.string.black_skin);
        } else if (position == 9) {
            planetName = context.getResources().getString(R.string.black_point_skin);
        } else if (position == 10) {
            planetName = context.getResources().getString(R.string.pluto_skin);
        } else if (position == 11) {
            planetName = context.getResources().getString(R.string.saturn_skin);
        } else if (position == 12) {
            planetName = context.getResources().getString(R.string.jupiter_skin);
        } else if (position == 13) {
            planetName = context.getResources().getString(R.string.sensitive_skin);
        } else if (position == 14) {
            planetName = context.getResources().getString(R.string.mars_skin);
        } else if (position == 15) {
            planetName = context.getResources().getString(R.string.mercury_skin);
        } else if (position == 16) {
            planetName = context.getResources().getString(R.string.plugging_wang_skin);
        } else if (position == 17) {
            planetName = context.getResources().getString(R.string.haze_skin);
        } else if (position == 18) {
            planetName = context.getResources().getString(R.string.uranus_skin);
        } else if (position == 19) {
            planetName = context.getResources().getString(R.string.black_point_skin);
        } else if (position == 20) {
            planetName = context.getResources().getString(R.string.black_skin);
        } else if (position == 21) {
            planetName = context.getResources().getString(R.string.pluto_skin);
        } else if (position == 22) {
            planetName = context.getResources().getString(R.string.jupiter_skin);
        } else if (position == 23) {
            planetName = context.getResources().getString(R.string.haze_skin);
        } else if (position == 24) {
            planetName = context.getResources().getString(R.string.sensitive_skin);
        } else if (position == 25) {
            planetName = context.getResources().getString(R.string.saturn_skin);
        } else if (position == 26) {
            planetName = context.getResources().getString(R.string.mercury_skin);
        } else if (position == 27) {
            planetName = context.getResources().getString(R.string.uranus_skin);
        } else if (position == 28) {
            planetName = context.getResources().getString(R.string.black_point_skin);
        } else if (position == 29) {
            planetName = context.getResources().getString(R.string.mars_skin);
        } else if (position == 30) {
            planetName = context.getResources().getString(R.string.black_skin);
        } else if (position == 31) {
            planetName = context.getResources().getString(R.string.plugging_wang_skin);
        } else if (position == 32) {
            planetName = context.getResources().getString(R.string.pluto_skin);
        } else if (position == 33) {
            planetName = context.getResources().getString(R.string.jupiter_skin);
        } else if (position == 34) {
            planetName = context.getResources().getString(R.string.haze_skin);
        } else if (position == 35) {
            planetName = context.getResources().getString(R.string.sensitive_skin);
        } else if (position == 36) {
            planetName = context.getResources().getString(R.string.saturn_skin);
        } else if (position == 37) {
            planetName = context.getResources().getString(R.string.mercury_skin);
        } else if (position == 38) {
            planetName = context.getResources().getString(R.string.uranus_skin);
        } else if (position == 39) {
            planetName = context.getResources().getString(R.string.black_point_skin);
        } else if (position == 40) {
            planetName = context.getResources().getString(R.string.mars_skin);
        } else if (position == 41) {
            planetName = context.getResources().getString(R.string.black_skin);
        } else if (position == 42) {
            planetName = context.getResources().getString(R.string.plugging_wang_skin);
        } else if (position == 43) {
            planetName = context.getResources().getString(R.string.pluto_skin);
        } else if (position == 44) {
            planetName = context.getResources().getString(R.string.mars_skin);
        }else if (position == 45) {
            planetName = context.getResources().getString(R.string.saturn_skin);
        }else if (position == 46) {
            planetName = context.getResources().getString(R.string.uranus_skin);
        }else if (position == 47) {
            planetName = context.getResources().getString(R.string.jupiter_skin);
        }else if (position == 48) {
            planetName = context.getResources().getString(R.string.mercury_skin);
        }else if (position == 49) {
            planetName = context.getResources().getString(R.string.sensitive_skin);
        }else if (position == 50) {
            planetName = context.getResources().getString(R.string.plugging_wang_skin);
        }else if (position == 51) {
            planetName = context.getResources().getString(R.string.black_skin);
        }else if (position == 52) {
            planetName = context.getResources().getString(R.string.haze_skin);
        }else if (position == 53) {
            planetName = context.getResources().getString(R.string.black_point_skin);
        }else if (position == 54) {
            planetName = context.getResources().getString(R.string.pluto_skin);
        }

        // The match text below is position * 2 followed by "%", at most 100%. It runs from 0% at
        // position 0 to 100% from position 50 on.
        planetView.setSign(planetName);
        // 设置星球的颜色
        int trueColor = 0xFBD8D8;
        planetView.setStarColor(trueColor);

        // 可选是否显示阴影
        planetView.setHasShadow(false);

        // 是否有匹配度的显示
        planetView.setMatch(Math.min(position*2, 100)+"%", planetName);
        planetView.setMatchColor(0xFFFFFF);
        // Each view is a 50 dp square with 10 dp of top padding, converted to pixels for the
        // current display density.
        int width = SizeUtils.dp2px(context, 50F);
        int height = SizeUtils.dp2px(context, 50F);
        int paddingTop = SizeUtils.dp2px(context, 10);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        planetView.setPadding(0, paddingTop, 0, 0);
        planetView.setLayoutParams(layoutParams);
        return planetView;
    }

    @Override
    public int getPopularity(int position) {
        // Cycles through 0–9 with the position; for example, position 23 gives 3 and position 50
        // gives 0.
        return position % 10;
    }

    /**
     * Left empty, so a theme color change does not alter the views.
     */
    @Override
    public void onThemeColorChanged(View themeColorView, int themeColor) {
    }
}
