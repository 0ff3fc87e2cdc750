// Stand-in for Google's ad service start-up (Google Mobile Ads), which is not served here and is
// not rebuilt: initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * The real call starts the ad SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
