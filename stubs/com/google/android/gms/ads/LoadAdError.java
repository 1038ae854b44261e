// Stand-in for Google Mobile Ads (not available here): every ad load fails through the caller's failure callback.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
