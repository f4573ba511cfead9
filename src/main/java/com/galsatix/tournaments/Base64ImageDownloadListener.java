/*
 * Callback reporting a downloaded image as Base64, plus success and change flags.
 */
package com.galsatix.tournaments;

public interface Base64ImageDownloadListener {
    void onCompleted(String base64Image, boolean isSuccess, boolean isChanged);
}
