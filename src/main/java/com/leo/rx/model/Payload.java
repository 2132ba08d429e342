/*
 * Carries one MyBaseBean in a mutable public field, which stays null until assigned.
 */
package com.leo.rx.model;

import com.leo.privacyshare.base.MyBaseBean;

public class Payload {
    public MyBaseBean payload;
}
