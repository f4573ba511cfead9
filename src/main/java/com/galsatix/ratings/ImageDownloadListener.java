package com.galsatix.ratings;

/**
 * Told when the player's own picture has been downloaded (or could not be).
 */
public interface ImageDownloadListener {
    /**
     * Gets false when the picture could not be downloaded.
     */
    void onCompleted(boolean finishedSuccessfully);
}
