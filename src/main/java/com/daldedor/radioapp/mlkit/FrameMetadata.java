/*
 * Immutable holder for one frame's width, height and quarter-turn rotation, created through its
 * chained Builder and read through getters.
 */
package com.daldedor.radioapp.mlkit;

/**
 * Size and rotation of one camera frame. The rotation is in quarter turns (0 to 3), as the
 * detector's image metadata takes it.
 */
public class FrameMetadata {

    private final int intWidth;
    private final int intHeight;
    private final int intRotation;

    private FrameMetadata(int intWidth, int intHeight, int intRotation) {
        this.intWidth = intWidth;
        this.intHeight = intHeight;
        this.intRotation = intRotation;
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

    /**
     * Each setter returns the builder so calls can be chained. Any field never set stays 0 in the
     * built metadata. build can be called repeatedly, and each call makes a separate instance from
     * the current values.
     */
    public static class Builder {

        private int intWidth;
        private int intHeight;
        private int intRotation;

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

        public FrameMetadata build() {
            return new FrameMetadata(intWidth, intHeight, intRotation);
        }
    }
}
