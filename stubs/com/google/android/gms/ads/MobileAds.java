// Stand-in for the ads SDK (not the real library): initialising it does nothing, no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
