package mobi.melvanor.openinwhatsapp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Builds AdMob banners into a container the caller supplies. A null container means no ad is
 * added.
 */
class BannerAds {

    /**
     * The container becomes visible only when an ad loads, so it should start hidden.
     */
    static void loadBannerAd(final Context context, final ViewGroup adContainer, final ViewGroup contentContainer, final FloatingActionButton fab, final String appID, boolean isFirstTime) {
        if (adContainer != null) {
            final AdView adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);

            // appID is only the part after the "ca-app-pub-" prefix, not the full unit id.
            adView.setAdUnitId("ca-app-pub-" + appID);
            AdRequest adRequest;
            // When isFirstTime is true the request carries the non-personalized flag; otherwise it
            // sends no extras.
            if (isFirstTime) {
                // Request non-personalized ads
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();

            }else {
                adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();
            }
            adView.loadAd(adRequest);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    adContainer.setVisibility(View.VISIBLE);

                    if (contentContainer != null) {
                        // Padding is given in dp and scaled to pixels. At density 2.0 this gives
                        // 10, 20, 10 and 200 px.
                        float scale = context.getResources().getDisplayMetrics().density;
                        int left_pix = (int) (5 * scale);
                        int top_pix = (int) (10 * scale);
                        int bottom_pix = (int) (100 * scale);

                        contentContainer.setPadding(left_pix, top_pix, left_pix, bottom_pix);
                    }

                    if (fab != null) {
                        // 16 dp on the sides and top, 60 dp at the bottom. At density 3.0 that is
                        // 48 and 180 px.
                        int marginSide = (int) (16 * context.getResources().getDisplayMetrics().density);
                        int marginBottom = (int) (60 * context.getResources().getDisplayMetrics().density);

                        ViewGroup.MarginLayoutParams p1 = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
                        p1.setMargins(marginSide, marginSide, marginSide, marginBottom);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
        }
    }



    static void loadExitBanner(final Context context, final ViewGroup adContainer, final String appID, boolean isFirstTime) {
        int W1;
        int H1;
        int W2;//widthExit
        int H2;//heightExit

        // Get display size in pixel
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        float screenW1 = displaymetrics.widthPixels;
        float screenH1 = displaymetrics.heightPixels;

        // Converting display size to DP size
        W1 = (int) (screenW1 / Resources.getSystem().getDisplayMetrics().density);
        H1 = (int) (screenH1 / Resources.getSystem().getDisplayMetrics().density);

        // In portrait, 360x640 dp gives a 324x320 dp ad. In landscape, 640x360 dp gives a 358x162
        // dp ad.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            W2 = (int) (W1 * 0.9);
            H2 = (int) (H1 * 0.5);
        }else {
            W2 = (int) (W1 * 0.56);
            H2 = (int) (H1 * 0.45);
        }

        Log.i("BannerAdsExit", "W2: " + W2 + " H2: " + H2);

        if (adContainer != null) {
            final AdView adView = new AdView(context);

            // AdSize takes the width and height in dp computed above, not the smart banner size.
            adView.setAdSize(new AdSize(W2, H2));
            adView.setAdUnitId("ca-app-pub-" + appID);
            AdRequest adRequest;
            if (isFirstTime) {
                // Request non-personalized ads
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();
            }else {
                adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();
            }
            adView.loadAd(adRequest);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("BannerAdsExit", "onAdFailedToLoad: " + errorCode);
                }
            });
        }
    }
}
