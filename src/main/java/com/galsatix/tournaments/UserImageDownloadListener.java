/*
 * Reports whether UserImageDownloader saved an image, with the id it fetched.
 */
package com.galsatix.tournaments;

public interface UserImageDownloadListener {
    void onCompleted(boolean result, String id);
}
