package com.leo.ad.model;

import com.leo.ad.core.AdStyles;

/**
 * The key of one ad request: slot id and placement name. Each load makes its own key, so keys
 * compare by identity.
 */
public class Ad2 {

    public int id;
    public String placement;
    public AdStyles.AdDisplayStyle displayStyle;

    public static class AdKeyBuilder {

        private int id;

        public void setId(int id) {
            this.id = id;
        }

        public Ad2 build() {
            Ad2 ad = new Ad2();
            ad.id = id;
            return ad;
        }
    }
}
