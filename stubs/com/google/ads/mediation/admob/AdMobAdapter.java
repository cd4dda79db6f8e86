package com.google.ads.mediation.admob;

/**
 * Stand-in for the ad network adapter: only a class to name in AdRequest.Builder.addNetworkExtrasBundle.
 */
public class AdMobAdapter {
}
