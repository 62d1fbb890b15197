/*
 * Draws one detected barcode on a GraphicOverlay: a stroked box around its bounding box and, below
 * it, a status label on a white background with a border. The colour is chosen once in the
 * constructor from the barcode's status and shared by the box, border and label text, while draw
 * reads the status again to pick the label wording. Font metrics for the 54-unit text are measured
 * once and reused to size the label background on every draw.
 */
package com.daldedor.radioapp.mlkit.barcodescanning;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.daldedor.radioapp.mlkit.Barcode;
import com.daldedor.radioapp.mlkit.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int COLOUR_OK = Color.GREEN;
    private static final int COLOUR_CHECKING = Color.YELLOW;
    private static final int COLOUR_NOT_OK = Color.RED;

    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 54.0f;

    private final Paint objRectPaint;
    private final Paint objBarcodePaint;
    private final Paint objBarcodeBackgroundPaint;
    private final Barcode objBarcode;
    /**
     * Padding around the label: added to the left and right of the measured text width, twice
     * below the text, and also used as the drop of the text baseline below the box.
     */
    private int intTextMargin = 5;

    private final Paint.FontMetrics objFontMetrics;

    BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);

        this.objBarcode = barcode;

        // The default branch covers every status other than CHECKING and RECOGNISED_VALID, so
        // those two are the only ones not drawn in red.
        int intColour;
        switch(barcode.getStatus()) {
            case CHECKING:
                intColour = COLOUR_CHECKING;
                break;
            case RECOGNISED_VALID:
                intColour = COLOUR_OK;
                break;
            default:
                intColour = COLOUR_NOT_OK;
                break;
        }

        objRectPaint = new Paint();
        objRectPaint.setColor(intColour);
        objRectPaint.setStyle(Paint.Style.STROKE);
        objRectPaint.setStrokeWidth(STROKE_WIDTH);

        objFontMetrics = new Paint.FontMetrics();

        objBarcodePaint = new Paint();
        objBarcodePaint.setColor(intColour);
        objBarcodePaint.setTextSize(TEXT_SIZE);
        // Filled from the paint's current text size, so it must run after setTextSize; draw uses
        // its top and bottom to size the label background.
        objBarcodePaint.getFontMetrics(objFontMetrics);

        objBarcodeBackgroundPaint = new Paint();
        objBarcodeBackgroundPaint.setColor(Color.WHITE);

        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (objBarcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        // Draws the bounding box around the barcode.
        RectF objRect = new RectF(objBarcode.getFirebaseVisionBarcode().getBoundingBox());
        // Each edge is converted on its own, with translateX for horizontal and translateY for
        // vertical values, and the box is drawn from the converted values rather than the raw
        // bounding box.
        objRect.left = translateX(objRect.left);
        objRect.top = translateY(objRect.top);
        objRect.right = translateX(objRect.right);
        objRect.bottom = translateY(objRect.bottom);
        canvas.drawRect(objRect, objRectPaint);

        //Draws a label at the bottom of the barcode displaying the recognised status.
        String strLabel = "";

        switch (this.objBarcode.getStatus()) {
            case UNABLE_TO_CHECK:
                strLabel = "Error";
                break;
            case CHECKING:
                strLabel = "Checking...";
                break;
            case RECOGNISED_VALID:
                strLabel = "Valid";
                break;
            case RECOGNISED_INVALID:
                strLabel = "INVALID";
                break;
            case UNRECOGNISED:
                strLabel = "Unrecognised";
                break;
        }
        //Background
        canvas.drawRect(objRect.left - intTextMargin,
                objRect.bottom + objFontMetrics.top + 8,
                objRect.left + objBarcodePaint.measureText(strLabel) + intTextMargin,
                objRect.bottom + objFontMetrics.bottom + (intTextMargin * 2) + 8,
                objBarcodeBackgroundPaint);
        //Border
        canvas.drawRect(objRect.left - intTextMargin,
                objRect.bottom + objFontMetrics.top + 8,
                objRect.left + objBarcodePaint.measureText(strLabel) + intTextMargin,
                objRect.bottom + objFontMetrics.bottom + (intTextMargin * 2) + 8,
                objRectPaint);
        //Text
        canvas.drawText(strLabel,
                objRect.left,
                objRect.bottom + intTextMargin,
                objBarcodePaint);
    }
}
