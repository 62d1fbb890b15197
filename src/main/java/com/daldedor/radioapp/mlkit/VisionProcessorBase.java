/*
 * Turns NV21 camera buffers, bitmaps and media images into FirebaseVisionImage objects and hands
 * each to a detection task supplied by the subclass, one at a time. Each of the three process
 * overloads returns early while a detection is pending, so frames that arrive in the meantime are
 * dropped rather than queued. detectInVisionImage raises the shared throttle flag and starts the
 * subclass's detectInImage task. The task's success or failure listener lowers the flag before
 * passing the outcome to the abstract onSuccess or onFailure. stop does nothing at this level.
 */
package com.daldedor.radioapp.mlkit;

import android.graphics.Bitmap;
import android.media.Image;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base class for ML Kit frame processors. Subclasses need to implement {@link
 * #onSuccess(Object, FrameMetadata, GraphicOverlay)} to define what they want to with the detection
 * results and {@link #detectInImage(FirebaseVisionImage)} to specify the detector object.
 *
 * @param <T> The type of the detected feature.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    /**
     * Shared by all three process overloads and both task listeners; it is true from the start of
     * a detection until its task succeeds or fails.
     */
    private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);

    @Override
    public void process(ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
        if (shouldThrottle.get()) {
            return;
        }

        // A raw ByteBuffer carries no format of its own, so it is described as NV21 with the
        // frame's width, height and rotation; frameMetadata must therefore be non-null here.
        FirebaseVisionImageMetadata metadata =
                new FirebaseVisionImageMetadata.Builder()
                        .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                        .setWidth(frameMetadata.getWidth())
                        .setHeight(frameMetadata.getHeight())
                        .setRotation(frameMetadata.getRotation())
                        .build();

        FirebaseVisionImage image = FirebaseVisionImage.fromByteBuffer(data, metadata);
        detectInVisionImage(image, frameMetadata, graphicOverlay);
    }

    @Override
    public void process(Bitmap bitmap, final GraphicOverlay graphicOverlay) {
        if (shouldThrottle.get()) {
            return;
        }
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        // A bitmap carries its own size, so no FrameMetadata is built and null is what reaches
        // onSuccess for this path.
        detectInVisionImage(image, /* metadata= */ null, graphicOverlay);
    }

    @Override
    public void process(Image mediaImage, int rotation, GraphicOverlay graphicOverlay) {
        if (shouldThrottle.get()) {
            return;
        }
        // Only width and height are recorded; the rotation goes to fromMediaImage instead and is
        // not part of the metadata handed to onSuccess.
        FrameMetadata frameMetadata =
                new FrameMetadata.Builder()
                        .setWidth(mediaImage.getWidth())
                        .setHeight(mediaImage.getHeight())
                        .build();

        FirebaseVisionImage image = FirebaseVisionImage.fromMediaImage(mediaImage, rotation);
        detectInVisionImage(image, frameMetadata, graphicOverlay);
    }

    /**
     * Nothing to release at this level; subclasses that own a detector override this.
     */
    @Override
    public void stop() {
    }

    private void detectInVisionImage(FirebaseVisionImage image, final FrameMetadata metadata, final GraphicOverlay graphicOverlay) {
        // Begin throttling until this frame of input has been processed, either in onSuccess or
        // onFailure. It is set before detection starts, as a listener may run before it returns.
        shouldThrottle.set(true);
        // The metadata and overlay captured here are the ones passed to onSuccess, so results are
        // handled against the frame that produced them.
        detectInImage(image)
                .addOnSuccessListener(
                        new OnSuccessListener<T>() {
                            @Override
                            public void onSuccess(T results) {
                                shouldThrottle.set(false);
                                VisionProcessorBase.this.onSuccess(results, metadata, graphicOverlay);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                shouldThrottle.set(false);
                                VisionProcessorBase.this.onFailure(e);
                            }
                        });
    }

    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    protected abstract void onSuccess(
            @NonNull T results, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onFailure(@NonNull Exception e);
}
