/*
 * Runs the default ML Kit barcode detector on each frame and keeps one Barcode object per distinct
 * raw value for the lifetime of the processor. On each successful detection it clears the overlay,
 * creates a Barcode bound to the context and current station for any raw value not seen before,
 * and adds a BarcodeGraphic for every detected code. Status changes reported by any cached Barcode
 * go through one internal listener, which logs them and forwards them to every
 * BarcodeScanningListener added with addListener.
 */
package com.daldedor.radioapp.mlkit.barcodescanning;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.mlkit.Barcode;
import com.daldedor.radioapp.mlkit.FrameMetadata;
import com.daldedor.radioapp.mlkit.GraphicOverlay;
import com.daldedor.radioapp.mlkit.VisionProcessorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BarcodeScanningProcessor extends VisionProcessorBase<List<FirebaseVisionBarcode>> {
    private static final String TAG_NAME = "BarcodeScanningProcessor";

    private Context objContext;
    /**
     * Keyed by raw value, so a code seen again in later frames reuses the same Barcode and its
     * status instead of a new one being created.
     */
    private final HashMap<String, Barcode> arrBarcodes;
    private ArrayList<BarcodeScanningListener> arrListeners = new ArrayList<>();
    private Station objCurrentStation;

    private final FirebaseVisionBarcodeDetector objDetector;
    private Barcode.BarcodeListener objBarcodeStatusListener;

    public BarcodeScanningProcessor(Context context, Station station) {
        this.objContext = context;
        this.objCurrentStation = station;
        arrBarcodes = new HashMap<>();

        // One listener instance is attached to every Barcode created here; it walks the listener
        // list at the time of each update, so listeners added later also hear about earlier
        // barcodes.
        objBarcodeStatusListener = new Barcode.BarcodeListener() {
            @Override
            public void onBarcodeStatusUpdated(final Barcode barcode) {
                Log.d(TAG_NAME, "Barcode updated: " + barcode.getFirebaseVisionBarcode().getRawValue());

                for (BarcodeScanningListener listener: arrListeners) {
                    listener.onBarcodeStatusUpdated(barcode);
                }
            }
        };

        objDetector = FirebaseVision.getInstance().getVisionBarcodeDetector();
    }

    public interface BarcodeScanningListener {
        void onBarcodeStatusUpdated(Barcode barcode);
    }

    public void addListener(BarcodeScanningListener listener) {
        this.arrListeners.add(listener);
    }

    @Override
    public void stop() {
        try {
            // A failure to close is only logged, so stop does not throw.
            objDetector.close();
        } catch (IOException e) {
            Log.e(TAG_NAME, "Exception thrown while trying to close Barcode Detector: " + e);
        }
    }

    @Override
    protected Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return objDetector.detectInImage(image);
    }

    @Override
    protected void onSuccess(@NonNull List<FirebaseVisionBarcode> arrBarcodesList, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay) {
        // Cleared first so graphics from the previous frame disappear and only codes found in this
        // frame are drawn; an empty result leaves the overlay blank.
        graphicOverlay.clear();

        Log.d(TAG_NAME, arrBarcodesList.size() + " barcode(s) found!");

        for (int i = 0; i < arrBarcodesList.size(); ++i) {
            FirebaseVisionBarcode objVisionBarcode = arrBarcodesList.get(i);
            // Only a raw value not already cached gets a new Barcode and the status listener; a
            // known value reuses the cached object, and the graphic is built from that cached
            // Barcode rather than from this frame's detection object.
            if (!arrBarcodes.containsKey(objVisionBarcode.getRawValue())) {
                Barcode objBarcode = new Barcode(objContext, objCurrentStation, objVisionBarcode);
                objBarcode.addBarcodeListener(objBarcodeStatusListener);
                arrBarcodes.put(objVisionBarcode.getRawValue(), objBarcode);
            }
            BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, arrBarcodes.get(objVisionBarcode.getRawValue()));
            graphicOverlay.add(barcodeGraphic);
        }
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        // A failed frame is only logged; the overlay keeps whatever was drawn last, and the base
        // class has already lowered the throttle flag, so the next frame is processed.
        Log.e(TAG_NAME, "Barcode detection failed " + e);
    }
}
