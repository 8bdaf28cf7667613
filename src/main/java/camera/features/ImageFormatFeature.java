/*
 * Camera feature that requests an image capture output format under the IMAGE_FORMAT key, and
 * prints that format by name in toString.
 */
package camera.features;

import util.Outlines;

import androidx.camera.core.featuregroup.GroupableFeature;

public final class ImageFormatFeature extends GroupableFeature {

    /**
     * Image capture output format: 0 is JPEG, 1 is JPEG_R.
     */
    public final int outputFormat;

    public final FeatureKey key;

    /**
     * Every instance is built with format 1, so toString shows JPEG_R.
     */
    public ImageFormatFeature() {
        this.outputFormat = 1;
        this.key = FeatureKey.IMAGE_FORMAT;
    }

    @Override
    public final FeatureKey getKey() {
        return this.key;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("ImageFormatFeature(imageCaptureOutputFormat=");
        String label;
        // Codes other than 0 and 1 fall to the default label, so a format of 5 would print
        // UNDEFINED(5).
        switch (this.outputFormat) {
            case 0:
                label = "JPEG";
                break;
            case 1:
                label = "JPEG_R";
                break;
            default:
                label = "UNDEFINED(" + this.outputFormat + ")";
                break;
        }
        return Outlines.appendAndClose(builder, label, ')');
    }
}
