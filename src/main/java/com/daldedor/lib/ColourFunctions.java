package com.daldedor.lib;

import android.graphics.Color;

public class ColourFunctions {

    /**
     * Blends each RGB channel toward white by fltFraction and keeps alpha. For example, red 100 with
     * fltFraction 0.5 gives (100*0.5/255+0.5)*255 = 177.5, which truncates to 177.
     */
    public static int makeLighter(int intColour, float fltFraction) {
        return Color.argb(Color.alpha(intColour), (int) ((Color.red(intColour) * (1.0f - fltFraction) / 255.0f + fltFraction) * 255.0f), (int) ((Color.green(intColour) * (1.0f - fltFraction) / 255.0f + fltFraction) * 255.0f), (int) ((Color.blue(intColour) * (1.0f - fltFraction) / 255.0f + fltFraction) * 255.0f));
    }

}
