// Stand-in for the ads SDK (not the real library): the adapter class that BannerAds names as the key
// of its non-personalised extras. It has no behaviour.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
