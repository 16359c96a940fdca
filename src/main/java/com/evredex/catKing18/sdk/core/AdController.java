/*
 * Shows one ad view at a time, loaded from AdSdk, over the activity's content and reports the
 * outcome to the page through callJsFunc. Every public entry goes through showAd, which runs on
 * the UI thread and replaces any ad already shown. The single static adView is that shared state.
 * Banners and stream ads sit at the bottom at their own height, while interstitials and reward
 * videos fill the content and close on a tap.
 */
package com.evredex.catKing18.sdk.core;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evredex.catKing18.JsBridge;
import com.evredex.catKing18.MainActivity;

import ad.sdk.AdSdk;

public class AdController
{

    /**
     * This is non-null exactly while an ad is attached to the content view, and it is only read or
     * written on the UI thread.
     */
    private static View adView;

    public static void bannerAd(int eventId, int cbId, String adId, int isShow, int adSize)
    {
        showAd(eventId, cbId, adId, true, null);
    }

    public static void streamAd(int eventId, int cbId, String adId, int isShow, int adSize)
    {
        showAd(eventId, cbId, adId, true, null);
    }

    public static void insertAd(int eventId, int cbId, String adId, int show, int isvideo)
    {
        showAd(eventId, cbId, adId, false, null);
    }

    public static void rewardVideo(int eventId, int cbId, int isShow, String rewardid)
    {
        showAd(eventId, cbId, rewardid, false, rewardid);
    }

    // a reward is answered when it is closed
    private static void showAd(final int eventId, final int cbId, final String adId, final boolean bottom, final String rewardId)
    {
        final MainActivity activity = MainActivity.getInstance();
        activity.runOnUiThread(() ->
        {
            // Here we are already on the UI thread, so runOnUiThread inside closeAd runs at once
            // and the old ad is removed before adView is replaced; if it were posted instead, it
            // would later remove the new ad.
            closeAd();
            adView = AdSdk.loadAd(activity, adId);
            if (adView == null)
            {
                // A failed load answers at once with code false and the ad id as ext, and nothing
                // is added.
                activity.callJsFunc(eventId, cbId, false, adId);
                return;
            }
            if (!bottom)
            {
                adView.setOnClickListener(v ->
                {
                    closeAd();
                    if (rewardId != null)
                    {
                        activity.callJsFunc(eventId, cbId, true, rewardId);
                        JsBridge.reportVideoEvent(1);
                    }
                });
            }
            FrameLayout content = activity.findViewById(android.R.id.content);
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so banners span the width at their own
            // height and the other ads cover the whole content.
            content.addView(adView, new FrameLayout.LayoutParams(-1, bottom ? -2 : -1, Gravity.BOTTOM));
            if (rewardId == null)
            {
                // A non-reward ad counts as a success as soon as it is added.
                activity.callJsFunc(eventId, cbId, true, adId);
            }
        });
    }

    public static void closeAd()
    {
        MainActivity.getInstance().runOnUiThread(() ->
        {
            if (adView != null)
            {
                ((ViewGroup) adView.getParent()).removeView(adView);
                adView = null;
            }
        });
    }
}
