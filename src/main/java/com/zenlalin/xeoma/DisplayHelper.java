/*
 * Computes a scale factor from the screen size class and density read at construction: 1.0 by
 * default, 0.9 for extra-large medium-density screens and 0.8 for extra-large low-density ones.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

class DisplayHelper {
    private DisplayMetrics metrics;
    private Configuration configuration;

    DisplayHelper(Context context) {
        metrics = context.getResources().getDisplayMetrics();
        configuration = context.getResources().getConfiguration();
    }

    public double getScaleCoefficient() {
        double scale = 1.0;

        if (isXLargeSize()) {
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    scale = 0.9;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    scale = 0.8;
                    break;
            }
        }

        return scale;
    }

    private boolean isXLargeSize() {
        // Masks out the size bits of screenLayout and compares them with the extra-large class.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
