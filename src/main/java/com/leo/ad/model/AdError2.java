package com.leo.ad.model;

import com.leo.platformlib.business.request.Campaign;

/**
 * The answer to one ad request: error code (0 = filled), source type (1 = an ad network ad
 * carrying its Campaign), and the creative to show.
 */
public class AdError2 {

    public int errorCode;
    public int sourceType;
    public Campaign campaign;
    public Creative creative;
}
