/*
 * Declares the Retrofit account endpoints. Each takes the caller's headers as a map and returns an
 * RxJava Observable of an OkJson wrapper. Every post sends JSON, declared by a fixed Content-Type
 * header. A Retrofit Observable does nothing until it is subscribed, so callers must subscribe for
 * the request to go out.
 */
package com.leo.network.request;

import rx.Observable;

import com.leo.network.OkJson;
import com.leo.network.param.LoginParam;
import com.leo.network.param.RegisterParam;
import com.leo.network.param.ThirdLoginParam;
import com.leo.network.param.UpdateUserInfoParam;
import com.leo.network.response.GetFirebaseSessionResponse;
import com.leo.privacyshare.account.protocol.AccountBean;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * XBASE账号的相关处理接口
 */

public interface XBaseAccountApiService {

    /**
     * 31 更改会员基本信息
     * 传参：uid、aid、nickname 、gender 、birthday
     */
    @Headers({"Content-Type: application/json"})
    @POST("/account/user_info")
    Observable<OkJson<AccountBean>> userUpdataInfo(@HeaderMap Map<String, String> headers, @Body UpdateUserInfoParam updateUserInfoParam);

    /**
     * 04 获取firebase session
     */
    @Headers({"Content-Type: application/json"})
    @POST("/account/gen_jwt")
    Observable<OkJson<GetFirebaseSessionResponse>> getFirebaseSession(@HeaderMap Map<String, String> headers);

    /**
     * 20 登录接口
     * 传参：uid、sid、src、avatar、nickname
     */
    @Headers({"Content-Type: application/json"})
    @POST("/account/sign_in")
    Observable<OkJson<AccountBean>> useLogin(@HeaderMap Map<String, String> headers, @Body ThirdLoginParam thirdLoginParam);

    /**
     * Second useLogin overload: it posts an email and password body to the same sign-in path as
     * the third-party variant, and the parameter type alone decides which overload is called.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/account/sign_in")
    Observable<OkJson<AccountBean>> useLogin(@HeaderMap Map<String, String> headers, @Body LoginParam loginParam);

    /**
     * 21 注册接口
     */
    @Headers({"Content-Type: application/json"})
    @POST("/account/sign_up")
    Observable<OkJson<AccountBean>> userRegister(@HeaderMap Map<String, String> headers, @Body RegisterParam registerParam);

}
