/*
 * Subscriber for the referrer-code lookup started by GooglePlayReceiver. When the response is ok,
 * it wraps the returned info in a MyBaseBean and opens BaseDetailActivity with it.
 */
package com.leo.privacyshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;

final class ReferrerSubscriber extends XbaseSubscriber {

    final GooglePlayReceiver receiver;
    final Context context;

    ReferrerSubscriber(GooglePlayReceiver googleplayreceiver, Context context) {
        super();
        receiver = googleplayreceiver;
        this.context = context;
    }

    @Override
    public final void onNext(Object obj) {
        OkJson okJson = (OkJson) obj;
        // The same object goes to the superclass first. The detail screen opens only when
        // okJson.ok is true.
        super.onNext(okJson);
        if (okJson.ok) {
            // okJson.data must be a BaseDetailDataResponse. Any other type throws
            // ClassCastException.
            MyBaseBean baseDetailInfo = new MyBaseBean(((BaseDetailDataResponse) okJson.data).info);
            Intent intent = new Intent(context, BaseDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("baseInfo", baseDetailInfo);
            intent.putExtras(bundle);
            // The context comes from a broadcast receiver rather than an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required to start the activity from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        super.onError(throwable);
    }
}
