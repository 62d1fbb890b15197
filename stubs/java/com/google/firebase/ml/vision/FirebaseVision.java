// Stand-in for ML Kit's FirebaseVision: hands out barcode detectors.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;

public class FirebaseVision {
    private static final FirebaseVision objInstance = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return objInstance;
    }

    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector() {
        return new FirebaseVisionBarcodeDetector();
    }
}
