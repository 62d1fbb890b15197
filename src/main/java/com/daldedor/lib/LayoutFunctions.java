package com.daldedor.lib;

import android.content.Context;

public class LayoutFunctions {

    public static int convertDpsToPixels(int iDps, Context objContext) {
        // Convert the dps to pixels, based on density scale
        float scale = objContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15.5,
        // which becomes 15.
        return (int) ((iDps * scale) + 0.5f);
    }

}
