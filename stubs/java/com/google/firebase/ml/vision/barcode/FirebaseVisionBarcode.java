// Stand-in for ML Kit's FirebaseVisionBarcode: a decoded code's raw value and bounding box.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

public class FirebaseVisionBarcode {
    private final String strRawValue;
    private final Rect objBoundingBox;

    FirebaseVisionBarcode(String strRawValue, Rect objBoundingBox) {
        this.strRawValue = strRawValue;
        this.objBoundingBox = objBoundingBox;
    }

    public String getRawValue() {
        return strRawValue;
    }

    public Rect getBoundingBox() {
        return objBoundingBox;
    }
}
