// Stand-in for the Unity Ads SDK (an ad service, not rebuilt here). It plays no ad: each initialize
// makes an ad ready about a second later; show() on it reports a start and a COMPLETED finish.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    private static IUnityAdsListener listener;
    private static boolean ready;

    private UnityAds() {
    }

    /**
     * Ignores the activity and game id, which the real SDK uses to load ads.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        ready = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null) listener.onUnityAdsReady("rewardedVideo");
            }
        }, 1000);
    }

    public static void setListener(IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity, String placementId) {
        if (!ready) {
            if (listener != null) listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad is ready");
            return;
        }
        ready = false;
        if (listener != null) {
            listener.onUnityAdsStart(placementId);
            // The finish comes at once, not after an ad plays as in the real SDK.
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }
}
