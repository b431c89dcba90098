// Stand-in for the SoulPlanet library (me.haowen.soulplanet), which no registry here serves.
package me.haowen.soulplanet.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the planets of a SoulPlanetsView: one view per position, plus a popularity that
 * decides how close to the centre the planet is placed.
 */
public abstract class PlanetAdapter {

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract int getPopularity(int position);

    public abstract void onThemeColorChanged(View view, int themeColor);
}
