/*
 * Hosts a SurfaceView sized to fill this view and starts a CameraSource on it once start has been
 * called and the surface has been created. Whichever of the two events comes last runs the start
 * through startIfReady. After a successful start it gives the overlay the frame size as the
 * detector sees it and clears any old graphics.
 */
package com.daldedor.radioapp.mlkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.daldedor.lib.Log;

import java.io.IOException;

/**
 * Shows the camera preview in a SurfaceView that fills this view. The camera source is started
 * once both a start was asked for and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG_NAME = "CameraSourcePreview";

    private final SurfaceView objSurfaceView;
    /**
     * Pending start request. It is cleared only after the camera source starts, so a start that
     * throws stays pending and the next surfaceCreated retries it.
     */
    private boolean blnStartRequested = false;
    private boolean blnSurfaceAvailable = false;
    private CameraSource objCameraSource;
    private GraphicOverlay objOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        objSurfaceView = new SurfaceView(context);
        objSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                blnSurfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e(TAG_NAME, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface only blocks later starts; a running camera source is not
                // stopped here.
                blnSurfaceAvailable = false;
            }
        });
        addView(objSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.objCameraSource = cameraSource;
        this.objOverlay = overlay;
        blnStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (objCameraSource != null) {
            objCameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (!blnStartRequested || !blnSurfaceAvailable) {
            return;
        }
        objCameraSource.start(objSurfaceView.getHolder());
        blnStartRequested = false;

        if (objOverlay != null) {
            // The detector sees the frame upright, so a quarter-turned frame swaps width and height.
            Size objSize = objCameraSource.getPreviewSize();
            // Rotation 1 or 3 is a quarter turn, so a 640x480 preview is reported to the overlay
            // as 480x640.
            if (objCameraSource.getRotation() % 2 == 0) {
                objOverlay.setCameraInfo(objSize.getWidth(), objSize.getHeight());
            } else {
                objOverlay.setCameraInfo(objSize.getHeight(), objSize.getWidth());
            }
            objOverlay.clear();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child coordinates are relative to this view, so the surface covers its full width and
        // height.
        objSurfaceView.layout(0, 0, right - left, bottom - top);
    }
}
