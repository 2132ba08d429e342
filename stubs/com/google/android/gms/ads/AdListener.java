// Stand-in for Google Mobile Ads (not served): told when an ad fails to load or is opened by a tap.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
