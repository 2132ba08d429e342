/*
 * Cancels the CancelToken held in target when dispatchAction runs, and does nothing while target
 * is null. The ModeType annotation limits int values to MODE_FIRST or MODE_SECOND at compile time.
 */
package com.leo.privacyshare.base;

import android.support.annotation.IntDef;

import com.leo.privacyshare.manager.upload.CancelToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ActionDispatcher {

    private CancelToken target;
    /**
     * Starts at MODE_FIRST; only ModeType constants are meant to be stored here.
     */
    private int mode = ModeType.MODE_FIRST;

    public final void dispatchAction() {
        if (target != null) {
            target.cancel();
        }
    }

    /**
     * 模式类型
     *
     */
    @IntDef({ModeType.MODE_FIRST, ModeType.MODE_SECOND})
    @Retention(RetentionPolicy.SOURCE)
    public static @interface ModeType {

        public static final int MODE_FIRST = 1;

        public static final int MODE_SECOND = 2;
    }
}
