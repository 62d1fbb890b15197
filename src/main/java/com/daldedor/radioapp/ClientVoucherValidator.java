/*
 * Scans voucher barcodes with the device camera and lists each distinct code seen. It asks for the
 * CAMERA permission if needed, then builds a CameraSource whose frame processor is a
 * BarcodeScanningProcessor given the current station. The processor reports results through a
 * listener that stores them in a LinkedHashMap keyed by raw value and rebuilds the ListView
 * adapter. The preview starts on each onResume, stops on onPause, and the camera is released in
 * onDestroy.
 */
package com.daldedor.radioapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.mlkit.Barcode;
import com.daldedor.radioapp.mlkit.BarcodeAdapter;
import com.daldedor.radioapp.mlkit.CameraSource;
import com.daldedor.radioapp.mlkit.CameraSourcePreview;
import com.daldedor.radioapp.mlkit.GraphicOverlay;
import com.daldedor.radioapp.mlkit.barcodescanning.BarcodeScanningProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ClientVoucherValidator extends AppCompatChildActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG_NAME = "ClientVoucherValidator";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare it
     * and simply re-tests the permissions.
     */
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * Null until createCameraSource runs, and set back to null if starting the preview fails, so
     * startCameraSource then skips it.
     */
    private CameraSource objCameraSource = null;
    private CameraSourcePreview objPreview;
    private GraphicOverlay objGraphicOverlay;
    private ListView objBarcodeListView;

    // initialise the Barcodes array, in which all scanned barcodes are stored
    private LinkedHashMap<String, Barcode> arrBarcodes;

    /**
     * Built once in onCreate and attached to each new BarcodeScanningProcessor.
     */
    private BarcodeScanningProcessor.BarcodeScanningListener objBarcodeScanningListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_voucher_validator);

        objPreview = findViewById(R.id.ClientVoucherValidatorCameraPreview);
        objGraphicOverlay = findViewById(R.id.ClientVoucherValidatorOverlay);
        objBarcodeListView = findViewById(R.id.ClientVoucherValidatorHistory);
        // Insertion order is kept; a raw value seen again replaces its entry but keeps its
        // original position in the list.
        arrBarcodes = new LinkedHashMap<>();

        objBarcodeScanningListener = new BarcodeScanningProcessor.BarcodeScanningListener()  {

            // Keyed by raw value, so a code scanned twice appears once with its latest Barcode
            // state; a fresh adapter is set over the whole map on each update.
            @Override
            public void onBarcodeStatusUpdated(Barcode objBarcode) {
                // add the scanned barcode into our array
                arrBarcodes.put(objBarcode.getFirebaseVisionBarcode().getRawValue(),  objBarcode);

                // then add the barcode to the ListView
                objBarcodeListView.setAdapter(new BarcodeAdapter(getLayoutInflater(), arrBarcodes));
            }
        };

        // start processing for barcodes
        if (allPermissionsGranted()) {
            // With permission already granted the source is built now; otherwise it is built in
            // onRequestPermissionsResult once the user grants it.
            createCameraSource();
        } else {
            getRuntimePermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the permission dialog is still pending, the source is null and startCameraSource does
        // nothing until a later resume.
        setupView();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview but keeps the CameraSource, so the next onResume restarts it with the
        // same source.
        objPreview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (objCameraSource != null) {
            objCameraSource.release();
        }
    }

    //==============================================================================================
    // Methods
    //==============================================================================================

    private void setupView() {
        setupActivity(R.string.client_voucher_validator_title_bar_text);
        findViewById(R.id.ClientVoucherValidatorHeader)
                .setBackgroundColor(objCurrentStation.getColour("primary"));
        findViewById(R.id.ClientVoucherValidatorSubHeader)
                .setBackgroundColor(objCurrentStation.getColour("primary"));

        startCameraSource();
    }

    /**
     * Starts or restarts the camera source, if it exists. If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() {
        if (objCameraSource != null) {
            try {
                if (objPreview == null) {
                    Log.d(TAG_NAME, "resume: Preview is null");
                }
                if (objGraphicOverlay == null) {
                    Log.d(TAG_NAME, "resume: graphOverlay is null");
                }
                // An IOException releases and drops the source; it is not rebuilt until
                // createCameraSource runs again.
                objPreview.start(objCameraSource, objGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG_NAME, "Unable to start camera source.", e);
                objCameraSource.release();
                objCameraSource = null;
            }
        }
    }

    //==============================================================================================
    // Permissions
    //==============================================================================================

    private String[] getRequiredPermissions() {
            // Only CAMERA is needed, though the loops below handle any number of entries.
            return new String[] {Manifest.permission.CAMERA};
    }

    /*
     * Checks the running device has all the required permissions needed to run the app.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests any required permissions that are not yet granted.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        // Nothing is requested when every permission is already granted.
        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * Determines whether the given permission is granted for the given context.
     *
     * @param context to check the permission against
     * @param permission to check against
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG_NAME, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG_NAME, "Permission NOT granted: " + permission);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The decision comes from allPermissionsGranted, not from grantResults; if permission is
        // denied no source is created and no preview starts.
        Log.i(TAG_NAME, "Permission granted!");
        if (allPermissionsGranted()) {
            createCameraSource();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //==============================================================================================
    // Start detecting
    //==============================================================================================

    private void createCameraSource() {
        // If there's no existing cameraSource, create one.
        if (objCameraSource == null) {
            // An existing source is reused, so a second call only sets a new processor on it.
            objCameraSource = new CameraSource(this, objGraphicOverlay);
        }

        try {
            Log.i(TAG_NAME, "Using Barcode Detector Processor");
            // Each call makes a new processor from the application context and current station and
            // attaches the shared listener.
            BarcodeScanningProcessor objBarcodeScanningProcessor = new BarcodeScanningProcessor(getApplicationContext(), objCurrentStation);
            objBarcodeScanningProcessor.addListener(objBarcodeScanningListener);
            objCameraSource.setMachineLearningFrameProcessor(objBarcodeScanningProcessor);
        } catch (Exception e) {
            Log.e(TAG_NAME, "can not create camera source for barcode detection");
        }
    }
}
