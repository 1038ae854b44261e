// Stand-in for Google Mobile Ads (not available here): every ad load fails through the caller's failure callback.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
