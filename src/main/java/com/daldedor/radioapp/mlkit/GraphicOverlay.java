/*
 * Keeps a list of graphics and draws them on this view, scaling each one from camera-image
 * coordinates to the view's size. Callers pass the image size to setCameraInfo, then add or clear
 * graphics from any thread, and each of these calls asks for a redraw. onDraw recomputes both
 * scale factors and draws every graphic while holding the list's lock, and the graphics call
 * translateX and translateY to scale their points.
 */
package com.daldedor.radioapp.mlkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera preview, mapping them from camera image coordinates to this
 * view's size.
 */
public class GraphicOverlay extends View {

    private final List<Graphic> arrGraphics = new ArrayList<>();
    private int intImageWidth;
    private int intImageHeight;
    /**
     * Both scales stay at 1.0 until setCameraInfo has been given a positive width and height and a
     * draw has followed.
     */
    private float fltWidthScale = 1.0f;
    private float fltHeightScale = 1.0f;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One thing drawn on the overlay, in image coordinates.
     */
    public abstract static class Graphic {

        private final GraphicOverlay objOverlay;

        public Graphic(GraphicOverlay overlay) {
            this.objOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Scales only, with no offset or mirroring: for a 640-pixel-wide image on a
         * 1280-pixel-wide view, x = 100 becomes 200.
         */
        public float translateX(float fltX) {
            return fltX * objOverlay.fltWidthScale;
        }

        public float translateY(float fltY) {
            return fltY * objOverlay.fltHeightScale;
        }

        public void postInvalidate() {
            objOverlay.postInvalidate();
        }
    }

    public void clear() {
        synchronized (arrGraphics) {
            arrGraphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (arrGraphics) {
            arrGraphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the size of the images the graphics' coordinates refer to, as the detector sees them.
     */
    public void setCameraInfo(int intWidth, int intHeight) {
        this.intImageWidth = intWidth;
        this.intImageHeight = intHeight;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (arrGraphics) {
            if (intImageWidth > 0 && intImageHeight > 0) {
                fltWidthScale = (float) getWidth() / intImageWidth;
                fltHeightScale = (float) getHeight() / intImageHeight;
            }
            for (Graphic objGraphic : arrGraphics) {
                objGraphic.draw(canvas);
            }
        }
    }
}
