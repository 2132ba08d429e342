// Stand-in for DU Ad Network (not served): keeps the placement config the app starts it with.
package com.duapps.ad.base;

import android.content.Context;

public class DuAdNetwork {
    private static volatile String config;

    public static void init(Context context, String placementConfig) {
        config = placementConfig;
    }
}
