package com.daldedor.lib;

import android.graphics.Color;

public class ColourFunctions {

    /**
     * Blends each RGB channel toward white by dpcnt and keeps alpha. For example, red 100 with
     * dpcnt 0.5 gives (100*0.5/255+0.5)*255 = 177.5, which truncates to 177.
     */
    public static int makeLighter(int cInt, float dpcnt) {
        return Color.argb(Color.alpha(cInt), (int) ((((float) Color.red(cInt)) * (1.0f - dpcnt) / 255.0f + dpcnt) * 255.0f), (int) ((((float) Color.green(cInt)) * (1.0f - dpcnt) / 255.0f + dpcnt) * 255.0f), (int) ((((float) Color.blue(cInt)) * (1.0f - dpcnt) / 255.0f + dpcnt) * 255.0f));
    }

}
