package com.galsatix.ratings;

/**
 * Told when the downloaded picture differs from the one stored before, so it can be uploaded.
 */
public interface ImageChangedListener {
    /**
     * Called only when the new picture differs from the stored one.
     */
    void onChangedImage();
}
