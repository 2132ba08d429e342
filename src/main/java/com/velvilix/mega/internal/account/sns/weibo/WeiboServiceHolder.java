/*
 * Wraps a WeiboService so auth listeners reach it through one shared reference.
 */
package com.velvilix.mega.internal.account.sns.weibo;

public final class WeiboServiceHolder {

    WeiboService service;

    protected WeiboServiceHolder(WeiboService service) {
        this.service = service;
    }

}
