/*
 * Declares the Retrofit endpoints for bases, members, files, messages, the square and
 * recommendations. Every method takes a caller-built header map and returns an Observable of an
 * OkJson wrapper around its response type, and requests go out only when that Observable is
 * subscribed. The /bases/index and /bases/show paths each back several methods that differ only in
 * the query parameters they send and the type the data is parsed into. getBaseOperation takes its
 * path segment as a string and an untyped body, so the caller chooses both the action and the
 * matching POST bean.
 */
package com.leo.network.request;

import rx.Observable;

import com.leo.network.OkJson;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.param.DeleteMessageParam;
import com.leo.network.param.DeleteResourceParam;
import com.leo.network.param.LikeParam;
import com.leo.network.param.RegisterTokenParam;
import com.leo.network.param.ReportParam;
import com.leo.network.param.SaveParam;
import com.leo.network.param.SendMessageParam;
import com.leo.network.param.ShareFileParam;
import com.leo.network.param.UpdateFileParam;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.network.response.BaseMembersResponse;
import com.leo.network.response.BasesRecommendResponse;
import com.leo.network.response.MemberBasesResponse;
import com.leo.network.response.MessageIndexResponse;
import com.leo.network.response.MyBaseDataResponse;
import com.leo.network.response.SquareDataResponse;
import com.leo.privacyshare.base.BaseResourceModel;
import com.leo.privacyshare.base.BaseShowInfo;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Reads use GET with Query parameters. Writes use POST with a Body object, which Retrofit
 * serializes through whichever converter it is configured with.
 */
public interface XBaseApiService {

    /**
     * 1:获取棱目列表
     */
    @GET("/bases/index")
    Observable<OkJson<MyBaseDataResponse>> getMyBaseList(@HeaderMap Map<String, String> headers, @Query("private") int isPrivate);

    /**
     * Uses the same path as the getMyBaseList above, but filters by category and page number
     * instead of the private flag. Java picks the overload from the argument types: int, versus
     * String and int.
     */
    @GET("/bases/index")
    Observable<OkJson<MyBaseDataResponse>> getMyBaseList(@HeaderMap Map<String, String> headers, @Query("category") String classifyCategory, @Query("page") int recommendPage);

    /**
     * 2:获取好友列表
     */
    @GET("/members/show")
    Observable<OkJson<MemberBasesResponse>> getMemberBaseList(@HeaderMap Map<String, String> headers, @Query("uid") String uid);

    /**
     * 3:栋目详情
     */
    // 关键字detail用于指定:
    //            拉取详情+文件列表(detail=1), 可以锁定一个时间(p=1530000000)/设置分页(p=10)
    //            拉取详情(detail=0)
    // visit:0||1 直接输出查询结果不记录浏览
    @GET(value = "/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailData(@HeaderMap Map<String, String> headers, @Query("id") String bid, @Query("detail") int detail, @Query("p") String pageOptions);

    /**
     * Paged detail fetch parsed into BaseShowInfo rather than BaseDetailDataResponse. visit is a
     * boxed Integer, and Retrofit leaves out a Query parameter whose value is null, so passing
     * null drops visit from the URL. page and page_size are primitive ints and are therefore
     * always sent.
     */
    @GET(value = "/bases/show")
    Observable<OkJson<BaseShowInfo>> getBaseDetailByPage(@HeaderMap Map<String, String> headers, @Query("id") String bid, @Query("detail") String detail, @Query("page") int page, @Query("page_size") int page_size, @Query("visit") Integer visit);

    /**
     * Lightest detail fetch: it sends only id and visit, with no detail flag or paging. It shares
     * its name with the four-argument overload, so the argument count decides which query set goes
     * out.
     */
    @GET(value = "/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailData(@HeaderMap Map<String, String> headers, @Query("id") String id, @Query("visit") String visit);

    /**
     * Looks a base up by its invite code instead of its id, on the same show path. A null code
     * would drop the code parameter from the query entirely.
     */
    @GET("/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailByCode(@HeaderMap Map<String, String> headers, @Query("code") String code);

    /**
     * 4:栋目操作(收藏/取消/删除/创建/更新)
     */
    // param.data 里存储Create和Update的参数, 无特定顺序
    @POST("/bases/{operation}")
    Observable<OkJson<JSONMyBaseBean>> getBaseOperation(@HeaderMap Map<String, String> headers, @Path(value = "operation") String operation, @Body Object param);


    /**
     * 5:获取栋目成员列表
     */
    @GET("/members/index")
    Observable<OkJson<BaseMembersResponse>> getBaseMemberList(@HeaderMap Map<String, String> headers, @Query("bid") String bid);

    /**
     * 6:文件举报
     */
    @POST("/files/report")
    Observable<OkJson<String>> uploadReport(@HeaderMap Map<String, String> headers, @Body ReportParam reportParam);

    /**
     * 7:文件赞踩
     */
    @POST("/files/like")
    Observable<OkJson<String>> likeFile(@HeaderMap Map<String, String> headers, @Body LikeParam likeParam);

    /**
     * 8:文件收藏
     */
    @POST("/files/save")
    Observable<OkJson<String>> saveFile(@HeaderMap Map<String, String> headers, @Body SaveParam saveParam);

    /**
     * 9:文件分享
     */
    @POST("/files/share")
    Observable<OkJson<String>> shareFile(@HeaderMap Map<String, String> headers, @Body ShareFileParam shareFileParam);

    /**
     * 10:更新文件
     */
    @POST("/files/update")
    Observable<OkJson<String>> updateFile(@HeaderMap Map<String, String> headers, @Body UpdateFileParam updateFileParam);

    /**
     * 11:删除文件
     */
    @POST("/files/delete")
    Observable<OkJson<String>> deleteFile(@HeaderMap Map<String, String> headers, @Body DeleteResourceParam deleteResourceParam);

    /**
     * 12:获取指定文件信息
     */
    @GET("/files/show")
    Observable<OkJson<BaseResourceModel>> getFile(@HeaderMap Map<String, String> headers, @Query("id") String fileId);

    /**
     * 13:获取通知消息列表
     */
    @POST("/messages/index")
    Observable<OkJson<MessageIndexResponse>> getMessageList(@HeaderMap Map<String, String> headers);

    /**
     * 14:注册设备的推送TOKEN
     */
    @POST("/messages/register")
    Observable<OkJson<String>> registerToken(@HeaderMap Map<String, String> headers, @Body RegisterTokenParam registerTokenParam);

    /**
     * 15:删除消息
     */
    @POST("/messages/delete")
    Observable<OkJson<String>> deleteMessage(@HeaderMap Map<String, String> headers, @Body DeleteMessageParam deleteMessageParam);

    /**
     * 16:发送消息
     * <p>
     * 顶层参数:
     * ts:当前时间戳
     * msgType: 消息类型, -1:测试, 0:添加好友, 1:分享文件, 2:分享栋目, 3:举报文件, 4:举报栋目
     * content: 发送内容, 格式根据msgType而变
     * to: 收件用户ID
     */
    @POST("/messages/new")
    Observable<OkJson<String>> sendMessage(@HeaderMap Map<String, String> headers, @Body SendMessageParam sendMessageParam);

    /**
     * 17 广场信息展示
     */
    @GET("/squares/show")
    Observable<OkJson<SquareDataResponse>> getSquares(@HeaderMap Map<String, String> headers, @Query("country") String country);

    /**
     * 18 "Discover"首页精选推荐，碰一碰展示Base、递名片
     */
    @GET("/bases/recommend")
    Observable<OkJson<BasesRecommendResponse>> getRecommend(@HeaderMap Map<String, String> headers, @Query("ownerid") String ownerId, @Query("init") Integer init, @Query("lastesttime") Long lastesttime);


}
