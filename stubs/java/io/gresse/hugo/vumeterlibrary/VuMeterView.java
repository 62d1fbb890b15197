// Stand-in for VuMeterView (io.gresse.hugo.vumeterlibrary): draws a few still bars in its colour.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VuMeterView extends View {
    private static final float[] ARR_BAR_HEIGHTS = {0.6f, 1f, 0.4f};
    private final Paint objPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Unlike the library, this reads none of its layout attributes, so the bars stay the default
     * Paint colour until setColor is called.
     */
    public VuMeterView(Context objContext, AttributeSet objAttributes) {
        super(objContext, objAttributes);
    }

    public void setColor(int intColour) {
        objPaint.setColor(intColour);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas objCanvas) {
        int intWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int intHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dblBarWidth = intWidth / (ARR_BAR_HEIGHTS.length * 2f - 1);
        for (int intBar = 0; intBar < ARR_BAR_HEIGHTS.length; intBar++) {
            float dblLeft = getPaddingLeft() + intBar * 2 * dblBarWidth;
            float dblTop = getPaddingTop() + intHeight * (1 - ARR_BAR_HEIGHTS[intBar]);
            objCanvas.drawRect(dblLeft, dblTop, dblLeft + dblBarWidth, getPaddingTop() + intHeight, objPaint);
        }
    }
}
