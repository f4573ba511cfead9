// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads): MRAIDPolicy.
// The MRAID policy the app hands to AdRegistration.setMRAIDPolicy.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
