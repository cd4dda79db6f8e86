package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads service, which can't be reached here: nothing to set up.
 */
public class MobileAds {
    public static void initialize(Context context) {
    }
}
