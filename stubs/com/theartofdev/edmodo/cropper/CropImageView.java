// Stand-in for the image cropper library com.theartofdev.edmodo.cropper (not served here): only
// the guidelines setting its builder takes. CropImageActivity does the cropping.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the crop window shows its grid lines; the stand-in's crop screen draws none. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
