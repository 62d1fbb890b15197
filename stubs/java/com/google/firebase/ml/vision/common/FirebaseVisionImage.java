// Stand-in for ML Kit's FirebaseVisionImage: the upright luminance of a frame, bitmap or media image.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {
    private final LuminanceSource objLuminance;

    private FirebaseVisionImage(LuminanceSource objLuminance) {
        this.objLuminance = objLuminance;
    }

    /**
     * ML Kit's FirebaseVisionImage has no such accessor; the stub detector reads the pixels
     * through it.
     */
    public LuminanceSource getLuminanceSource() {
        return objLuminance;
    }

    // NV21 and YV12 both start with the full Y plane, which is all the detector reads.
    public static FirebaseVisionImage fromByteBuffer(ByteBuffer objData, FirebaseVisionImageMetadata objMetadata) {
        if (objMetadata.getFormat() != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21 && objMetadata.getFormat() != FirebaseVisionImageMetadata.IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Unsupported image format: " + objMetadata.getFormat());
        }
        byte[] arrY = new byte[objMetadata.getWidth() * objMetadata.getHeight()];
        ByteBuffer objBuffer = objData.duplicate();
        objBuffer.rewind();
        objBuffer.get(arrY);
        return fromLuminance(arrY, objMetadata.getWidth(), objMetadata.getHeight(), objMetadata.getRotation());
    }

    public static FirebaseVisionImage fromBitmap(Bitmap objBitmap) {
        int intWidth = objBitmap.getWidth();
        int intHeight = objBitmap.getHeight();
        int[] arrPixels = new int[intWidth * intHeight];
        objBitmap.getPixels(arrPixels, 0, intWidth, 0, 0, intWidth, intHeight);
        return new FirebaseVisionImage(new RGBLuminanceSource(intWidth, intHeight, arrPixels));
    }

    // Reads the Y plane of a YUV_420_888 image.
    public static FirebaseVisionImage fromMediaImage(Image objImage, int intRotation) {
        int intWidth = objImage.getWidth();
        int intHeight = objImage.getHeight();
        Image.Plane objPlane = objImage.getPlanes()[0];
        ByteBuffer objBuffer = objPlane.getBuffer();
        byte[] arrY = new byte[intWidth * intHeight];
        for (int intY = 0; intY < intHeight; intY++) {
            for (int intX = 0; intX < intWidth; intX++) {
                arrY[intY * intWidth + intX] = objBuffer.get(intY * objPlane.getRowStride() + intX * objPlane.getPixelStride());
            }
        }
        return fromLuminance(arrY, intWidth, intHeight, intRotation);
    }

    // Turns the plane clockwise by the given ROTATION_ constant so that the code reads upright.
    private static FirebaseVisionImage fromLuminance(byte[] arrY, int intWidth, int intHeight, int intRotation) {
        boolean blnSideways = intRotation == FirebaseVisionImageMetadata.ROTATION_90 || intRotation == FirebaseVisionImageMetadata.ROTATION_270;
        int intNewWidth = blnSideways ? intHeight : intWidth;
        byte[] arrTurned = new byte[arrY.length];
        for (int intY = 0; intY < intHeight; intY++) {
            for (int intX = 0; intX < intWidth; intX++) {
                int intIndex;
                switch (intRotation) {
                    case FirebaseVisionImageMetadata.ROTATION_90: intIndex = intX * intHeight + (intHeight - 1 - intY); break;
                    case FirebaseVisionImageMetadata.ROTATION_180: intIndex = (intHeight - 1 - intY) * intWidth + (intWidth - 1 - intX); break;
                    case FirebaseVisionImageMetadata.ROTATION_270: intIndex = (intWidth - 1 - intX) * intHeight + intY; break;
                    default: intIndex = intY * intWidth + intX;
                }
                arrTurned[intIndex] = arrY[intY * intWidth + intX];
            }
        }
        int intNewHeight = blnSideways ? intWidth : intHeight;
        return new FirebaseVisionImage(new PlanarYUVLuminanceSource(arrTurned, intNewWidth, intNewHeight, 0, 0, intNewWidth, intNewHeight, false));
    }
}
