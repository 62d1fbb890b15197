// Stand-in for ML Kit's FirebaseVisionImageMetadata: format, size and rotation of a camera frame.
package com.google.firebase.ml.vision.common;

import android.graphics.ImageFormat;

public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;
    public static final int IMAGE_FORMAT_YV12 = ImageFormat.YV12;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final int intFormat;
    private final int intWidth;
    private final int intHeight;
    private final int intRotation;

    private FirebaseVisionImageMetadata(int intFormat, int intWidth, int intHeight, int intRotation) {
        this.intFormat = intFormat;
        this.intWidth = intWidth;
        this.intHeight = intHeight;
        this.intRotation = intRotation;
    }

    public int getFormat() {
        return intFormat;
    }

    public int getWidth() {
        return intWidth;
    }

    public int getHeight() {
        return intHeight;
    }

    public int getRotation() {
        return intRotation;
    }

    public static class Builder {
        private int intFormat = IMAGE_FORMAT_NV21;
        private int intWidth;
        private int intHeight;
        private int intRotation = ROTATION_0;

        public Builder setFormat(int intFormat) {
            this.intFormat = intFormat;
            return this;
        }

        public Builder setWidth(int intWidth) {
            this.intWidth = intWidth;
            return this;
        }

        public Builder setHeight(int intHeight) {
            this.intHeight = intHeight;
            return this;
        }

        public Builder setRotation(int intRotation) {
            this.intRotation = intRotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(intFormat, intWidth, intHeight, intRotation);
        }
    }
}
