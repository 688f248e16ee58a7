// Stand-in for the ads SDK (not the real library): a banner size in dp; -1 x -2 is the smart banner.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    /**
     * Keeps neither size, unlike the SDK.
     */
    public AdSize(int width, int height) {
    }
}
