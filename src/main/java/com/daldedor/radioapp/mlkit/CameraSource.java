/*
 * Picks the back camera, opens it with the supported preview size closest to 640x480 in NV21, and
 * records that size and a quarter-turn rotation in fields. Frames flow only after start succeeds.
 * Its preview callback feeds each frame to processFrame, which pairs it with a FrameMetadata built
 * from those fields and passes both, with the overlay, to whichever VisionImageProcessor is set at
 * that moment. stop closes the camera but keeps the processor, while release also stops and drops
 * the processor.
 */
package com.daldedor.radioapp.mlkit;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import com.daldedor.lib.Log;
import com.google.firebase.ml.common.FirebaseMLException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the back camera's preview and hands each NV21 frame, with its size and rotation, to the
 * frame processor. Frames are processed on the thread the camera reports them on.
 */
public class CameraSource {
    private static final String TAG_NAME = "CameraSource";
    /**
     * Target for the preview size search: the chosen size is the one whose summed width and height
     * differences from 640x480 are smallest.
     */
    private static final int REQUESTED_WIDTH = 640;
    private static final int REQUESTED_HEIGHT = 480;

    private final Activity objActivity;
    private final GraphicOverlay objGraphicOverlay;
    private Camera objCamera;
    /**
     * Can be swapped or set to null at any time; while it is null, incoming frames are dropped.
     */
    private VisionImageProcessor objFrameProcessor;
    private int intPreviewWidth;
    private int intPreviewHeight;
    /**
     * Quarter turns from 0 to 3, set in start from the camera's mounting angle and the display
     * rotation.
     */
    private int intRotation;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        this.objActivity = activity;
        this.objGraphicOverlay = overlay;
    }

    public void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        // Replacing the processor stops the old one. Passing the same instance again leaves it
        // running. Passing null stops the old one and makes processFrame drop frames.
        if (objFrameProcessor != null && objFrameProcessor != processor) {
            objFrameProcessor.stop();
        }
        objFrameProcessor = processor;
    }

    /**
     * Opens the back camera and starts its preview on the given surface. Does nothing if it is
     * already running.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        // A non-null camera means an earlier start succeeded, so a second call changes nothing.
        if (objCamera != null) {
            return;
        }

        int intCameraId = -1;
        Camera.CameraInfo objCameraInfo = new Camera.CameraInfo();
        // The first camera that reports back-facing is used. If there is none, the id stays -1 and
        // start fails with an IOException.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, objCameraInfo);
            if (objCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                intCameraId = i;
                break;
            }
        }
        if (intCameraId == -1) {
            throw new IOException("Could not find a back camera.");
        }

        Camera objNewCamera = Camera.open(intCameraId);
        try {
            Camera.Parameters objParameters = objNewCamera.getParameters();
            Camera.Size objSize = objParameters.getPreviewSize();
            List<Camera.Size> arrSizes = objParameters.getSupportedPreviewSizes();
            if (arrSizes != null) {
                for (Camera.Size objSupported : arrSizes) {
                    // Strict less-than keeps the current size on ties. Example: a default of
                    // 1280x720 scores 640+240=880, and a supported 640x480 scores 0, so it
                    // replaces the default.
                    if (Math.abs(objSupported.width - REQUESTED_WIDTH) + Math.abs(objSupported.height - REQUESTED_HEIGHT)
                            < Math.abs(objSize.width - REQUESTED_WIDTH) + Math.abs(objSize.height - REQUESTED_HEIGHT)) {
                        objSize = objSupported;
                    }
                }
            }
            intPreviewWidth = objSize.width;
            intPreviewHeight = objSize.height;
            objParameters.setPreviewSize(intPreviewWidth, intPreviewHeight);
            objParameters.setPreviewFormat(ImageFormat.NV21);
            objNewCamera.setParameters(objParameters);

            // The back camera's frames are turned by its mounting less the display's rotation.
            int intDisplayDegrees = objActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Adding 360 before the modulo keeps the angle non-negative. Mounting 90 with the
            // display at 0 gives 90, which is rotation 1. Mounting 0 with the display at 270 gives
            // (0-270+360)%360 = 90.
            int intAngle = (objCameraInfo.orientation - intDisplayDegrees + 360) % 360;
            intRotation = intAngle / 90;
            objNewCamera.setDisplayOrientation(intAngle);

            objNewCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    processFrame(data);
                }
            });
            objNewCamera.setPreviewDisplay(holder);
            objNewCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            objNewCamera.release();
            throw e;
        }
        // Stored only once the preview is running, which keeps the early return in start tied to a
        // successful start.
        objCamera = objNewCamera;
        Log.d(TAG_NAME, "Camera " + intCameraId + " started at " + intPreviewWidth + "x" + intPreviewHeight
                + ", rotation " + intRotation);
    }

    /**
     * Stops the preview and closes the camera. The frame processor is kept for a later start.
     */
    public synchronized void stop() {
        if (objCamera != null) {
            // Clearing the callback first stops further frames from reaching processFrame before
            // the camera is stopped and released.
            objCamera.setPreviewCallback(null);
            objCamera.stopPreview();
            objCamera.release();
            objCamera = null;
        }
    }

    public void release() {
        stop();
        if (objFrameProcessor != null) {
            objFrameProcessor.stop();
            objFrameProcessor = null;
        }
    }

    public Size getPreviewSize() {
        return new Size(intPreviewWidth, intPreviewHeight);
    }

    /**
     * The frames' rotation in quarter turns.
     */
    public int getRotation() {
        return intRotation;
    }

    private void processFrame(byte[] arrData) {
        // Reads the field once, so the null check and the process call use the same processor even
        // if it is swapped in between.
        VisionImageProcessor objProcessor = objFrameProcessor;
        if (objProcessor == null || arrData == null) {
            return;
        }
        // Width, height and rotation are taken from the last successful start.
        FrameMetadata objMetadata = new FrameMetadata.Builder()
                .setWidth(intPreviewWidth)
                .setHeight(intPreviewHeight)
                .setRotation(intRotation)
                .build();
        try {
            objProcessor.process(ByteBuffer.wrap(arrData), objMetadata, objGraphicOverlay);
        } catch (FirebaseMLException e) {
            Log.e(TAG_NAME, "Frame processing failed: " + e);
        }
    }
}
