// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.common):
// the response of a filled load; its loaded ad source is always the stand-in.
package com.google.android.libraries.ads.mobile.sdk.common;

public class ResponseInfo {
    private final AdSourceResponseInfo loadedAdSourceResponseInfo =
            new AdSourceResponseInfo("stand-in");

    public ResponseInfo() {
    }

    public AdSourceResponseInfo getLoadedAdSourceResponseInfo() {
        return loadedAdSourceResponseInfo;
    }
}
