/*
 * Loads AdMob banners into a container the caller supplies. There are two kinds: a smart banner
 * for the main screen, and a fixed-size exit banner whose size comes from the current display and
 * orientation. Both methods build a request that can carry the non-personalized flag, add a new
 * AdView to the container, and attach a listener that makes the container visible once an ad
 * arrives. On load, the main banner also pads the content area and raises the floating button so
 * neither sits under the ad.
 */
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

class BannerAds {

    /**
     * Does nothing when adContainer is null; contentContainer and fab may each be null and are
     * then left untouched.
     */
    static void loadBannerAd(final Context context, final ViewGroup adContainer, final ViewGroup contentContainer, final FloatingActionButton fab, final String appID, boolean noPersonalizedAds) {
        if (adContainer != null) {
            final AdView adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);

            // The unit id is the fixed prefix followed by appID, so appID must hold the rest of
            // the unit id.
            adView.setAdUnitId("ca-app-pub-" + appID);
            AdRequest adRequest;
            // When noPersonalizedAds is true the request carries the non-personalized flag;
            // otherwise it sends no extras.
            if (noPersonalizedAds) {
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
            // A new AdView is added on every call, and the container's visibility changes only
            // once an ad loads.
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    adContainer.setVisibility(View.VISIBLE);

                    if (contentContainer != null) {
                        // Converts dp to pixels with the screen density: at density 2.0 the sides
                        // get 10 px, the top 20 px and the bottom 200 px.
                        float scale = context.getResources().getDisplayMetrics().density;
                        int left_pix = (int) (5 * scale);
                        int top_pix = (int) (10 * scale);
                        int bottom_pix = (int) (100 * scale);

                        contentContainer.setPadding(left_pix, top_pix, left_pix, bottom_pix);
                    }

                    if (fab != null) {
                        // Margins are 16 dp at the sides and 60 dp at the bottom; at density 3.0
                        // this gives 48 px and 180 px. The cast requires the button's layout
                        // params to be margin params, otherwise it throws ClassCastException.
                        int marginSide = (int) (16 * context.getResources().getDisplayMetrics().density);
                        int marginBottom = (int) (60 * context.getResources().getDisplayMetrics().density);

                        ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
                        fabParams.setMargins(marginSide, marginSide, marginSide, marginBottom);
                    }
                }

                // A failed load is ignored, so the container, the padding and the button margins
                // stay as they were.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
        }
    }



    static void loadExitBanner(final Context context, final ViewGroup adContainer, final String appID, boolean noPersonalizedAds) {
        int screenWidthDp;
        int screenHeightDp;
        int widthExit;
        int heightExit;

        // Get display size in pixel
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // The pixel size from the context's resources is divided by the system density to get dp,
        // the unit AdSize takes.
        float screenWidthPx = displaymetrics.widthPixels;
        float screenHeightPx = displaymetrics.heightPixels;

        // Converting display size to DP size
        screenWidthDp = (int) (screenWidthPx / Resources.getSystem().getDisplayMetrics().density);
        screenHeightDp = (int) (screenHeightPx / Resources.getSystem().getDisplayMetrics().density);

        // Example: a 1080 x 1920 px portrait screen at density 3.0 is 360 x 640 dp, giving a 324 x
        // 320 banner; the same screen in landscape (640 x 360 dp) gives 358 x 162. Any orientation
        // other than portrait takes the landscape ratios.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            widthExit = (int) (screenWidthDp * 0.9);
            heightExit = (int) (screenHeightDp * 0.5);
        }else {
            widthExit = (int) (screenWidthDp * 0.56);
            heightExit = (int) (screenHeightDp * 0.45);
        }

        Log.i("BannerAdsExit", "W2: " + widthExit + " H2: " + heightExit);

        // The size is computed and logged even when adContainer is null; nothing else happens
        // then.
        if (adContainer != null) {
            final AdView adView = new AdView(context);

            adView.setAdSize(new AdSize(widthExit, heightExit));
            adView.setAdUnitId("ca-app-pub-" + appID);
            AdRequest adRequest;
            if (noPersonalizedAds) {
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
                    // Unlike the main banner, loading here changes only the container's
                    // visibility.
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Failures are only logged with their error code.
                    Log.i("BannerAdsExit", "onAdFailedToLoad: " + errorCode);
                }
            });
        }
    }
}
