// Stand-in for ML Kit's barcode detector: decodes every code in the image with ZXing.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector implements Closeable {

    public FirebaseVisionBarcodeDetector() {
    }

    // Decodes on the calling thread; the returned Task runs its listeners on the main thread.
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage objImage) {
        try {
            BinaryBitmap objBitmap = new BinaryBitmap(new HybridBinarizer(objImage.getLuminanceSource()));
            Map<DecodeHintType, Object> arrHints = Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result[] arrResults;
            try {
                arrResults = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(objBitmap, arrHints);
            } catch (NotFoundException e) {
                // Codes close together can hide each other from the generic reader; QR codes are then looked for all at once.
                try {
                    arrResults = new QRCodeMultiReader().decodeMultiple(objBitmap, arrHints);
                } catch (NotFoundException ex) {
                    arrResults = new Result[0];
                }
            }
            List<FirebaseVisionBarcode> arrBarcodes = new ArrayList<>();
            for (Result objResult : arrResults) {
                // The box spans only ZXing's result points, for example a QR code's finder-pattern
                // centres or two points on one row of a linear code (zero height). ML Kit's box
                // goes round the whole code.
                Rect objBox = null;
                for (ResultPoint objPoint : objResult.getResultPoints()) {
                    int intX = Math.round(objPoint.getX());
                    int intY = Math.round(objPoint.getY());
                    if (objBox == null) {
                        objBox = new Rect(intX, intY, intX, intY);
                    } else {
                        objBox.union(intX, intY);
                    }
                }
                arrBarcodes.add(new FirebaseVisionBarcode(objResult.getText(), objBox));
            }
            return Tasks.forResult(arrBarcodes);
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseMLException("Barcode detection failed", e));
        }
    }

    /**
     * Does nothing, whereas ML Kit's close releases the detector.
     */
    @Override
    public void close() throws IOException {
    }
}
