package com.garratec.abctest.CommonClass;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Scales dp so that the short side of the screen is always DESIGN_HEIGHT dp, the height the
 * landscape layouts are drawn for.
 */
public class Density {
    private static final float DESIGN_HEIGHT = 600f;

    public static void setScreenDensity(Activity activity, Application application) {
        DisplayMetrics appMetrics = application.getResources().getDisplayMetrics();
        float density = Math.min(appMetrics.widthPixels, appMetrics.heightPixels) / DESIGN_HEIGHT;
        float scaledDensity = density * (appMetrics.scaledDensity / appMetrics.density);
        for (DisplayMetrics metrics : new DisplayMetrics[]{appMetrics, activity.getResources().getDisplayMetrics()}) {
            metrics.density = density;
            metrics.scaledDensity = scaledDensity;
            metrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
        }
    }
}
