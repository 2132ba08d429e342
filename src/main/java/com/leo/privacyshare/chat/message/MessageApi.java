/*
 * Wraps the message endpoints of the network service: each static method builds its request
 * parameter, sends it with the common header map, runs the call on the io scheduler and delivers
 * the OkJson result to the given subscriber on the Android main thread. The returned Subscription
 * lets the caller unsubscribe later.
 */
package com.leo.privacyshare.chat.message;

import rx.Subscription;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.DeleteMessageParam;
import com.leo.network.param.RegisterTokenParam;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.BaseResourceModel;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtils;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 消息
 */
public enum  MessageApi {

    Instance;

    /**
     * 上传token
     */
    public static Subscription registerToken2(String mToken, XbaseSubscriber<OkJson<String>> xbaseSubscriber) {
        // The token is carried in a RegisterTokenParam, the request body for registerToken.
        RegisterTokenParam param = new RegisterTokenParam();
        param.mToken = mToken;
        // The returned Subscription comes from the last call in the chain. Callers keep it and receive the
        // result through xbaseSubscriber.
        return XbaseRequestClient.Instance.getXBaseApiService()
                .registerToken(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(xbaseSubscriber);
    }
    /**
     * 删除消息
     */
    public static Subscription deleteMessage2(String mId, XbaseSubscriber<OkJson<String>> xbaseSubscriber) {
        // Only the message id is set on the parameter.
        DeleteMessageParam param = new DeleteMessageParam();
        param.mId = mId;
        return XbaseRequestClient.Instance.getXBaseApiService().deleteMessage(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(xbaseSubscriber);
    }
    /**
     * 发送消息
     */
    public static Subscription sendMessage2(SendMessageParam param, XbaseSubscriber<OkJson<String>> xbaseSubscriber) {
        // The caller builds the SendMessageParam, and it is passed through unchanged.
        return XbaseRequestClient.Instance.getXBaseApiService().sendMessage(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(xbaseSubscriber);
    }

    /**
     * 消息详情
     */
    public static Subscription getFile2(String id, XbaseSubscriber<OkJson<BaseResourceModel>> xbaseSubscriber) {
        // Only getFile2 checks connectivity. When offline it shows the error toast, sends nothing
        // and returns null, so callers must handle a null Subscription.
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtils.showToast(R.string.alert_network_connect_error);
            return null;
        }
        // The id goes straight to getFile, with no parameter object.
        return XbaseRequestClient.Instance.getXBaseApiService().getFile(XBaseHeader.Instance.getHeadersMap(),id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(xbaseSubscriber);
    }
}
