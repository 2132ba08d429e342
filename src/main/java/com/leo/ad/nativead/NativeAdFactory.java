/*
 * Turns a numeric type into a new instance of a BaseNativeAd2 subclass on every call. Each listed
 * case number equals the id that its ad puts in its keys.
 */
package com.leo.ad.nativead;

import com.leo.ad.nativead.impl.AlbumCoverAd;
import com.leo.ad.nativead.impl.BaseContentOneAd;
import com.leo.ad.nativead.impl.BaseContentTwoAd;
import com.leo.ad.nativead.impl.DiscoveryBannerAd;
import com.leo.ad.nativead.impl.DownloadSuccessAd;
import com.leo.ad.nativead.impl.NotificationAd;

public final class NativeAdFactory {

    public static BaseNativeAd2 create(int type) {
        BaseNativeAd2 ad2;
        switch (type) {
            case 1:
                ad2 = new BaseContentOneAd();
                break;
            case 2:
                ad2 = new BaseContentTwoAd();
                break;
            case 3:
                ad2 = new DiscoveryBannerAd();
                break;
            case 4:
                ad2 = new DownloadSuccessAd();
                break;
            case 6:
                ad2 = new NotificationAd();
                break;
            // Any other type, including 5, 0 or values above 6, yields AlbumCoverAd, whose keys
            // carry id 5.
            default:
                ad2 = new AlbumCoverAd();
                break;
        }
        return ad2;
    }
}
