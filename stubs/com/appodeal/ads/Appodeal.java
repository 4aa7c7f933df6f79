// Stand-in for the ad SDK (no registry serves it, and an ad service is not rebuilt here). It makes
// no network call and shows nothing: the types asked for in initialize count as loaded, and a
// shown rewarded video reports to its callbacks as one watched to the end.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int REWARDED_VIDEO = 128;

    private static int loadedTypes;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        loadedTypes = adTypes;
    }

    public static void muteVideosIfCallsMuted(boolean mute) {
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return adTypes != 0 && (loadedTypes & adTypes) == adTypes;
    }

    public static boolean canShow(int adTypes) {
        return isLoaded(adTypes);
    }

    public static boolean show(Activity activity, int adTypes) {
        return show(activity, adTypes, "default");
    }

    public static boolean show(Activity activity, int adTypes, String placement) {
        if (!isLoaded(adTypes)) {
            return false;
        }
        final RewardedVideoCallbacks callbacks = rewardedVideoCallbacks;
        if (adTypes == REWARDED_VIDEO && callbacks != null) {
            callbacks.onRewardedVideoShown();
            callbacks.onRewardedVideoFinished(1, placement);
            // A real video closes later, after show has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onRewardedVideoClosed(true);
                }
            });
        }
        return true;
    }
}
