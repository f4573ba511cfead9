package com.galsatix.mahjongvillage.utils;

/**
 * A failed IabHelper2 step, carrying its IabResult to the listener that reports it.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    /**
     * The IabResult gets the same response and message, so a listener sees the text getMessage
     * returns. The cause may be null.
     */
    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
