package com.leo.privacyshare.square;

import com.leo.network.model.JSONMyBaseBean;

/**
 * One base of the discovery square (element of SquareDataResponse.bases); the server sends it
 * with the same keys as any other base.
 */
public class SquareBase extends JSONMyBaseBean {
}
