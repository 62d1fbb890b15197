package com.daldedor.radioapp.mlkit;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

/**
 * Accepts camera buffers, media images or bitmaps. Each implementation decides how to turn them
 * into detector input.
 */
public interface VisionImageProcessor {
    /** Processes the images with the underlying machine learning models. */
    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay)
            throws FirebaseMLException;
    void process(Image data, int rotation, GraphicOverlay graphicOverlay);
    void process(Bitmap data, GraphicOverlay graphicOverlay);

    /** Stops the underlying machine learning model and release resources. */
    void stop();
}
