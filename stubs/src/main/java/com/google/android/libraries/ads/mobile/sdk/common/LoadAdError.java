// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.common):
// why a load failed: NO_FILL for an ad unit a test set to no fill, CANCELLED for a superseded banner load.
package com.google.android.libraries.ads.mobile.sdk.common;

public class LoadAdError {
    private final ErrorCode code;
    private final String message;

    public LoadAdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError{" + code + ", " + message + "}";
    }

    /**
     * Only two codes here; the SDK's ErrorCode has many more.
     */
    public enum ErrorCode {
        NO_FILL(3),
        CANCELLED(18);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
