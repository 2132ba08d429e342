/*
 * Keeps app-wide, in-memory state about shared bases and wraps the base-related network calls
 * behind one singleton reached through getInstance. Instance methods build signed headers with
 * buildHeaders, run an RxJava observable on the io scheduler and deliver the reply on the Android
 * main thread to one of the small callback interfaces at the bottom. The static helpers instead
 * use the shared XBaseHeader headers and a caller-supplied XbaseSubscriber. List and detail loads
 * write their results into the lists held here, which the getters expose as read-only views. When
 * there is no network, several instance methods post a Runnable to the main handler that reports
 * the failure through the same callback.
 */
package com.leo.privacyshare.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import rx.Observable;
import rx.Subscription;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONBaseItemBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.POSTBaseBean;
import com.leo.network.model.POSTBaseBeanWrap;
import com.leo.network.model.POSTDeleteBaseBean;
import com.leo.network.model.POSTReportBaseBean;
import com.leo.network.model.POSTReportBaseDataBean;
import com.leo.network.model.POSTUpdateBaseBean;
import com.leo.network.model.POSTUpdateBaseDataBean;
import com.leo.network.param.DeleteResourceParam;
import com.leo.network.param.LikeParam;
import com.leo.network.param.ReportParam;
import com.leo.network.param.SaveParam;
import com.leo.network.param.ShareFileParam;
import com.leo.network.param.UpdateFileParam;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.network.response.BaseMembersResponse;
import com.leo.network.response.MemberBasesResponse;
import com.leo.network.response.MyBaseDataResponse;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.database.ShareBaseTableDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.HashUtils;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.functions.Func1;

public class BaseManager {

    private static final String TAG = BaseManager.class.getSimpleName();
    /**
     * Bases the user owns: loadMyBases refills it, quitBase removes an entry by id, and addMyBase,
     * removeMyBase and setMyBaseThumb edit it by position, so indices refer to its current order.
     */
    private List<MyBaseBean> myBases = new ArrayList<MyBaseBean>();
    /**
     * Bases the user has joined: loadJoinedBases refills it, and addJoinedBase and
     * removeJoinedBase edit it by position.
     */
    private List<MyBaseBean> joinedBases = new ArrayList<MyBaseBean>();
    /**
     * Rows read from the local share-base table; refreshLocalBases clears and reloads it, and
     * insertLocalBase triggers that reload after a successful insert.
     */
    private List<MyBaseBean> localBases = new ArrayList<MyBaseBean>();
    /**
     * Bound to the main looper, so posted no-network tasks run on the UI thread after the calling
     * method has returned, the same thread on which network replies arrive through observeOn.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Most recently started download; cancelDownload resets only this one, and each new call to
     * downloadItem that starts a download overwrites it.
     */
    private DownloadTask downloadTask = null;
    /**
     * Items of the base detail being browsed; loadBaseDetailPage clears it for a first page and
     * appends to it for later pages.
     */
    private List<BaseItem> detailItems = new ArrayList<BaseItem>();
    /**
     * Base headers seen in detail loads, kept unique by id through cacheDetailBase.
     */
    private List<MyBaseBean> detailBases = new ArrayList<MyBaseBean>();
    /**
     * Photo downloads keyed by the index the caller passes to downloadItem; downloads of other
     * item types are not added here.
     */
    private HashMap<Integer, DownloadTask> downloadTasks = new HashMap<Integer, DownloadTask>();
    private boolean ready = true;
    private BaseDetailCallback callback = null;

    public final void clearDownloadTasks() {
        downloadTasks.clear();
    }

    /**
     * Returns null when no task was stored under that index.
     */
    public final DownloadTask getDownloadTask(int index) {
        DownloadTask task = (DownloadTask) this.downloadTasks.get(Integer.valueOf(index));
        return task;
    }

    public final int getDownloadTaskCount() {
        return this.downloadTasks.size();
    }

    /**
     * The holder class is initialised by the JVM on first access, so the single instance is
     * created lazily and without explicit locking.
     */
    public static BaseManager getInstance() {
        return BaseManager.SingletonHolder.instance;
    }

    private BaseManager() {
    }

    /**
     * Callers get a read-only view that still reflects later changes to the backing list; writes
     * must go through the add and remove methods here.
     */
    public final List<MyBaseBean> getMyBases() {
        return Collections.synchronizedList(Collections.unmodifiableList(this.myBases));
    }

    public final List<MyBaseBean> getJoinedBases() {
        return Collections.synchronizedList(Collections.unmodifiableList(this.joinedBases));
    }

    public final void addJoinedBase(MyBaseBean base) {
        this.joinedBases.add(base);
    }

    public final void addMyBase(MyBaseBean base) {
        this.myBases.add(base);
    }

    public final void removeMyBase(final int index) {
        this.myBases.remove(index);
    }

    public final void removeJoinedBase(int index) {
        this.joinedBases.remove(index);
    }

    public final void setMyBaseThumb(int index, String thumb) {
        ((MyBaseBean) this.myBases.get(index)).setThumb(thumb);
    }

    /**
     * Read-only view over detailItems; it changes as later pages are appended or a new first page
     * clears the list.
     */
    public final List<BaseItem> getDetailItems() {
        return Collections.synchronizedList((List) Collections.unmodifiableList(this.detailItems));
    }

    /**
     * Unlike getDetailItems, this hands out the live list, so any change a caller makes alters
     * what loadBaseDetailPage appends to and returns.
     */
    public final List<BaseItem> getDetailItemsDirect() {
         return this.detailItems;
    }

    /**
     * An index at or past the end of the list is ignored instead of being removed.
     */
    public final void removeDetailItem(final int index) {
        if (this.detailItems.size() > index) {
            this.detailItems.remove(index);
            return;
        }
    }

    public final List<MyBaseBean> getDetailBases() {
        return Collections.synchronizedList((List) Collections.unmodifiableList(this.detailBases));
    }

    /**
     * Linear search by id under the instance lock; returns the first match, or null when none is
     * found or the list is empty.
     */
    public final MyBaseBean findDetailBase(final String id) {
        synchronized(this) {
            Iterator iterator = this.detailBases.iterator();

            MyBaseBean base;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                base = (MyBaseBean)iterator.next();
            } while(!base.getId().equals(id));


            return base;
        }
    }

    /**
     * Replaces any earlier entry with the same id, so detailBases holds at most one base per id,
     * with the newest at the end. The nested findDetailBase call takes the same lock again, which
     * Java allows because monitors are reentrant.
     */
    public final void cacheDetailBase(MyBaseBean base) {
        synchronized(this) {
            MyBaseBean old = this.findDetailBase(base.getId());
            if (old != null) {
                this.detailBases.remove(old);
            }

            this.detailBases.add(base);
        }
    }

    /**
     * Sends a "new" base operation carrying the name, description and both permission flags; the
     * callback receives the server's ok flag and reason, or false with "request error" and the
     * throwable if the request fails.
     */
    public final void createBase(String name, String desc, boolean authUpload, boolean authPublic, final BaseManager.CreateBaseCallback callback) {
        // Without a network the task shows a toast and calls back with a "no network" result on
        // the main thread.
        if (!NetworkUtil.isNetworkConnected()) {  //no network
            this.mainHandler.post(new BaseManager.NoNetworkTask4CreateBase(callback));
        } else {
            // buildHeaders returns a new map on every call, so adding the user id header here
            // affects only this request.
            Map headersMap = this.buildHeaders();
            headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());
            POSTBaseBean postBaseBean = new POSTBaseBean();
            postBaseBean.name = name;
            postBaseBean.desc = desc;
            postBaseBean.authUpload = authUpload;
            postBaseBean.authPublic = authPublic;
            XbaseRequestClient.Instance.getXBaseApiService()
                    .getBaseOperation(headersMap, "new", new POSTBaseBeanWrap(postBaseBean))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
                        public void onNext(OkJson<JSONMyBaseBean> response) {
                            super.onNext(response);
                            if (callback != null) {
                                // A MyBaseBean is built from response.data whether or not ok is
                                // true, so the callback must check the flag before using the base.
                                callback.onResult(response.ok, response.reason, new MyBaseBean((JSONMyBaseBean)response.data), (Throwable)null);
                            }

                        }

                        public void onError(Throwable throwable) {
                            if (callback != null) {
                                callback.onResult(false, "request error", (MyBaseBean)null, throwable);
                            }

                        }
                    });
        }

    }

    /**
     * Sends an "update" operation for the base id with new name, description and permission flags;
     * success calls onResult(true), a rejected reply or a request error calls onError4(0), and an
     * invalid session calls onError4(2).
     */
    public final void updateBase(String baseId, String name, String desc, boolean authUpload, boolean authPublic, final BaseManager.BaseOperationCallback callback) {
        if (!NetworkUtil.isNetworkConnected()) {
            this.mainHandler.post(new NoNetworkTask(callback));
        } else {
            Map headersMap = this.buildHeaders();
            headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());

            POSTUpdateBaseBean postBaseBean = new POSTUpdateBaseBean();
            postBaseBean.bid = baseId;
            postBaseBean.data = new POSTUpdateBaseDataBean();
            postBaseBean.data.name = name;
            postBaseBean.data.desc = desc;
            postBaseBean.data.authUpload = authUpload;
            postBaseBean.data.authPublic = authPublic;
            XbaseRequestClient.Instance.getXBaseApiService().getBaseOperation(headersMap, "update", postBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
                public void onNext(OkJson<JSONMyBaseBean> response) {
                    super.onNext(response);
                    if (callback != null) {
                        if (response.ok) {
                            callback.onResult(true);
                        } else {
                            callback.onError4(0);
                        }
                    }

                }

                public void onError(Throwable throwable) {
                    if (callback != null) {
                        callback.onError4(0);
                    }

                }

                // Invalid sessions get their own code so the caller can tell them apart from
                // ordinary failures.
                public void onAccountSessionInvalid() {
                    if (callback != null) {
                        callback.onError4(2);
                    }

                }
            });
        }

    }

    /**
     * Files a report for a base and returns without reporting back; there is no network check, and
     * a request error only records the "info_report_fail" analytics event.
     */
    public final void reportBase(String baseId, String reason) {
        Map headersMap = this.buildHeaders();
        headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());

        POSTReportBaseBean postBaseBean = new POSTReportBaseBean();
        postBaseBean.bid = baseId;
        postBaseBean.data = new POSTReportBaseDataBean();
        postBaseBean.data.issue = reason;
        XbaseRequestClient.Instance.getXBaseApiService().getBaseOperation(headersMap, "report", postBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
            public void onError(Throwable throwable) {
                SdkWrapper.onEvent("info_report_fail");
            }
        });
    }

    /**
     * Updates only the privacy flag of the base through the same "update" operation as updateBase.
     * The whole method does nothing when callback is null, so no request is sent in that case.
     */
    public final void setBasePrivate(String baseId, boolean privated, final BaseManager.BaseOperationCallback callback) {
        if (callback != null) {
            if (!NetworkUtil.isNetworkConnected()) {
                this.mainHandler.post(new NoNetworkTask(callback));
            } else {
                Map headersMap = this.buildHeaders();
                headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());

                POSTUpdateBaseBean postBaseBean = new POSTUpdateBaseBean();
                postBaseBean.bid = baseId;
                postBaseBean.data = new POSTUpdateBaseDataBean();
                postBaseBean.data.isPrivate = privated;
                XbaseRequestClient.Instance.getXBaseApiService().getBaseOperation(headersMap, "update", postBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
                    public void onNext(OkJson<JSONMyBaseBean> response) {
                        super.onNext(response);
                        if (callback != null) {
                            if (response.ok) {
                                callback.onResult(true);
                            } else if ("463".equals(response.reason)) {
                                callback.onError4(2);
                            } else {
                                callback.onError4(0);
                            }
                        }

                    }

                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError4(0);
                        }

                    }
                });
            }
        }

    }

    /**
     * Without a network a toast is shown and the subscriber is never called, so the caller gets
     * neither onNext nor onError.
     */
    public static void joinBase(String bid, XbaseSubscriber<OkJson<JSONMyBaseBean>> xbaseSubscriber) {
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtils.showToast(R.string.network_inavailable);
        } else {
            POSTDeleteBaseBean postBaseBean = new POSTDeleteBaseBean();
            postBaseBean.bid = bid;
            // Uses the shared XBaseHeader headers rather than buildHeaders and reuses the bean
            // that holds only a base id for the "join" operation.
            XbaseRequestClient.Instance.getXBaseApiService().getBaseOperation(XBaseHeader.Instance.getHeadersMap(), "join", postBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(xbaseSubscriber);
        }
    }

    /**
     * With no network only a toast is shown and callback is not invoked; otherwise it receives the
     * reply's ok flag, or false on a request error.
     */
    public final void deleteBase(String baseId, final BaseManager.BoolCallback callback) {
        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(App.getInstance(), R.string.network_inavailable, Toast.LENGTH_SHORT).show();
        } else {
            Map headersMap = this.buildHeaders();
            headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());

            POSTDeleteBaseBean postBaseBean = new POSTDeleteBaseBean();
            postBaseBean.bid = baseId;
            XbaseRequestClient.Instance.getXBaseApiService().getBaseOperation(headersMap, "delete", postBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
                public void onNext(OkJson<JSONMyBaseBean> response) {
                    super.onNext(response);
                    if (callback != null) {
                        callback.onResult(response.ok);
                    }

                }

                public void onError(Throwable throwable) {
                    super.onError(throwable);
                    if (callback != null) {
                        callback.onResult(false);
                    }

                }
            });
        }

    }

    /**
     * Sends a "quit" operation and, on success, drops the base with that id from myBases before
     * calling onResult(true).
     */
    public final void quitBase(final String baseId, final BaseManager.BaseOperationCallback callback) {
        if (!NetworkUtil.isNetworkConnected()) {
            this.mainHandler.post(new NoNetworkTask(callback));
        } else {
            Map headersMap = this.buildHeaders();
            headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());

            POSTDeleteBaseBean postBaseBean = new POSTDeleteBaseBean();
            postBaseBean.bid = baseId;
            XbaseRequestClient.Instance.getXBaseApiService().getBaseOperation(headersMap, "quit", postBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
                public void onNext(OkJson<JSONMyBaseBean> response) {
                    super.onNext(response);
                    if (callback != null) {
                        if (response.ok) {
                            // Removes only the first entry whose id matches and stops there, so
                            // indices of later entries shift down by one.
                            for (int i = 0; i < BaseManager.this.myBases.size(); i++) {
                                if (((MyBaseBean) BaseManager.this.myBases.get(i)).getId().equals(baseId)) {
                                    BaseManager.this.myBases.remove(i);
                                    break;
                                }
                            }

                            callback.onResult(true);
                        } else {
                            // The failure code is the server reason parsed as an integer, so a
                            // reason of "12" arrives as onError4(12); request errors give 0 and an
                            // invalid session gives 401.
                            callback.onError4(Integer.parseInt(response.reason));
                        }
                    }

                }

                public void onError(Throwable throwable) {
                    if (callback != null) {
                        callback.onError4(0);
                    }

                }

                public void onAccountSessionInvalid() {
                    if (callback != null) {
                        callback.onError4(401);
                    }

                }
            });
        }

    }

    /**
     * Sends the file id with a name and desc map to the update-file endpoint, using the shared
     * headers; no network check is made, so offline failures reach the subscriber's onError.
     */
    public static void updateBaseFile(String mFid, String name, String desc, XbaseSubscriber<OkJson<String>> xbaseSubscriber) {
        UpdateFileParam param = new UpdateFileParam();
        param.mFid = mFid;
        param.mMap=new HashMap<>();
        param.mMap.put("name",name);
        param.mMap.put("desc",desc);
        XbaseRequestClient.Instance.getXBaseApiService().updateFile(XBaseHeader.Instance.getHeadersMap(),param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(xbaseSubscriber);
    }

    /**
     * Builds the common signed headers: app version code, a sequence value and a signature over
     * that sequence and the account session. Callers add the user id header themselves when they
     * need it.
     */
    private Map<String, String> buildHeaders() {
        // The current time in milliseconds serves as the sequence, so two calls in the same
        // millisecond share a seq and a sign.
        String seq = String.valueOf(System.currentTimeMillis());
        String session = AccountClient.getInstance().getAccount().getSession();
        String sign = "";

        try {
            // The digest input joins seq and session with an underscore: seq "12345" and session
            // "s1" give "12345_s1". If hashing throws, the header is sent with its initial value.
            sign = HashUtils.getStringDigest(seq + "_" + session, "MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(App.getInstance().getApplicationContext())));
        headers.put("X-Leo-seq", seq);
        headers.put("X-Leo-sign", sign);
        return headers;
    }

    /**
     * Starts a detail load from a next-page url, with a null base id, no notification flag and the
     * current account's user id.
     */
    public final void loadBaseDetail(String url, BaseDetailCallback callback) {
       loadBaseDetailPage((String)null, AccountClient.getInstance().getAccount().getUserId(), false, url, callback);
    }

    /**
     * Guards loadBaseDetailPage so only one detail request runs at a time; it is set before the
     * request and cleared in onNext and onError.
     */
    private boolean loading = false;

    public final boolean isLoading() {
        return this.loading;
    }

    /**
     * Loads one page of a base's detail. An empty url (or the text "null") requests the first page
     * by base id; otherwise the id, detail index and page token are parsed from the next-page url.
     * First pages replace detailItems and detailBases; later pages are appended.
     */
    public final void loadBaseDetailPage(String baseId, String myUserId, boolean fromNotification, final String url, final BaseDetailCallback callback) {
        // Default detail index used when the url has no parsable detail value.
        int index = 1;
        String p = null;
        if (callback != null) {
            if (!NetworkUtil.isNetworkConnected()) {
                callback.onError2(0);
            } else if (!this.loading) {
                this.loading = true;
                Map headersMap = this.buildHeaders();
                Observable<OkJson<BaseDetailDataResponse>> observable;
                if (!TextUtils.isEmpty(myUserId)) {
                    headersMap.put("X-Leo-userid", myUserId);
                }
                String requestUrl;
                // First-page path: the page argument is "1" when opened from a notification and
                // null otherwise, and the recorded request url gains a visit marker in that case.
                if (TextUtils.isEmpty(url) || url.equals("null")) {
                    observable = XbaseRequestClient.Instance.getXBaseApiService().getBaseDetailData(headersMap, baseId, fromNotification ? "1" : p);
                    requestUrl = "http://api.service.example/bases/show?id=" + baseId;
                    if (fromNotification) {
                        requestUrl = requestUrl + "&visit=1";
                    }
                } else {
                    // the next-page url carries the id, the detail index and the page token
                    String id;
                    if (!TextUtils.isEmpty(url)) {
                        // The id runs from just after "id=" up to "&detail". With url
                        // "x?id=ab&detail=2&p=q" it yields "ab". If "id=" is missing, sits at
                        // position 0, or no "&detail" follows, the id is null.
                        int start = url.indexOf("id=");
                        if (start > 0) {
                            start += 3;
                            int end = url.indexOf("&detail");
                            if (start < end) {
                                id = url.substring(start, end);
                            } else {
                                id = null;
                            }
                        } else {
                            id = null;
                        }
                    } else {
                        id = null;
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // Reads the number between "detail=" and the first "&p"; the example above
                        // gives 2. A value that is not a number makes Integer.valueOf throw.
                        int start = url.indexOf("detail=");
                        if (start > 0) {
                            start += 7;
                            int end = url.indexOf("&p");
                            if (start < end) {
                                index = Integer.valueOf(url.substring(start, end));
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // Everything after "&p=" becomes the page token, "q" in the example; when
                        // "&p=" ends the url, p stays null.
                        int start = url.indexOf("&p=");
                        if (start > 0) {
                            start += 3;
                            if (start < url.length()) {
                                p = url.substring(start);
                            }
                        }
                    }
                    observable = XbaseRequestClient.Instance.getXBaseApiService().getBaseDetailData(headersMap, id, index, p);
                    requestUrl = url;
                }
                // currentUrl equals url only on the next-page path, so the two checks in onNext
                // tell a first page from a later one.
                final String currentUrl = requestUrl;
                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<BaseDetailDataResponse>>() {

                    public void onNext(OkJson<BaseDetailDataResponse> response) {
                        super.onNext(response);
                        if (response.ok) {

                            // A first page discards items and cached bases from any earlier detail
                            // load.
                            if (!currentUrl.equals(url)) {
                                BaseManager.this.detailItems.clear();
                                BaseManager.this.detailBases.clear();
                            }

                            MyBaseBean baseBean = new MyBaseBean(((BaseDetailDataResponse)response.data).info);
                            List<BaseItem> baseItems = new ArrayList<BaseItem>();
                            Iterator iterator = ((BaseDetailDataResponse)response.data).list.iterator();

                            while(iterator.hasNext()) {
                                JSONBaseItemBean itemBean = (JSONBaseItemBean)iterator.next();
                                baseItems.add(new BaseItem(itemBean));
                            }

                            BaseManager.this.detailItems.addAll(baseItems);
                            // The same bean object is cached and then given its next url, so the
                            // cached entry also carries the next-page link; an empty string marks
                            // the last page.
                            BaseManager.this.cacheDetailBase(baseBean);
                            if (!TextUtils.isEmpty(((BaseDetailDataResponse)response.data).next)) {
                                baseBean.setNextUrl(((BaseDetailDataResponse)response.data).next);
                            } else {
                                baseBean.setNextUrl("");
                            }


                            // A first page reports the whole list held here; a later page reports
                            // only its own new items, which the caller is expected to append.
                            if (!currentUrl.equals(url)) {
                                callback.onSuccess(baseBean, BaseManager.this.detailItems);
                            } else {
                                callback.onSuccess(baseBean, baseItems);
                            }

                        } else {
                            // A failed reply passes the server reason parsed as an integer code.
                            callback.onError2(Integer.valueOf(response.reason));
                        }

                        BaseManager.this.loading = false;
                    }

                    // Request errors use code 5; no network uses 0 and an invalid session uses 2.
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onError2(5);
                        }
                        BaseManager.this.loading = false;
                    }

                    public void onAccountSessionInvalid() {
                        callback.onError2(2);
                    }
                });
            }
        }
    }

    /**
     * Loads the member list and base info for a base, adding the user id header only when myUserId
     * is non-empty. Codes to onError3 are 0 for no network, 1 for a request error, or the parsed
     * server reason for a rejected reply.
     */
    public final void loadMemberList(final String baseId, String myUserId, final BaseManager.MemberListCallback callback) {
        if (!NetworkUtil.isNetworkConnected()) {
            this.mainHandler.post(new BaseManager.NoNetworkTask3(callback));
        } else {
            Map headersMap = this.buildHeaders();
            if (!TextUtils.isEmpty(myUserId)) {
                headersMap.put("X-Leo-userid", myUserId);
            }

            XbaseRequestClient.Instance.getXBaseApiService().getBaseMemberList(headersMap, baseId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<BaseMembersResponse>>() {
                public void onNext(OkJson<BaseMembersResponse> response) {
                    super.onNext(response);
                    if (response.ok) {
                        List baseMemberBeans = ((BaseMembersResponse)response.data).list;
                        MyBaseBean baseBean = new MyBaseBean(((BaseMembersResponse)response.data).info);
                        callback.onSuccess(baseBean, baseMemberBeans);
                    } else {
                        callback.onError3(Integer.valueOf(response.reason));
                    }

                }

                public void onError(Throwable throwable) {
                    callback.onError3(1);
                }
            });
        }

    }

    /**
     * Looks up a base by its code with headers that omit the user id, delivering the raw reply to
     * the caller's subscriber.
     */
    public static void getBaseDetailByCode2(String baseCode, XbaseSubscriber<OkJson<BaseDetailDataResponse>> observable) {
        XbaseRequestClient.Instance.getXBaseApiService().getBaseDetailByCode(XBaseHeader.Instance.getHeadersMapWithOutUid(),baseCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observable);
    }

    /**
     * Resets only the most recently started task; earlier tasks, including those kept in
     * downloadTasks, are left running.
     */
    public final void cancelDownload() {
        if (this.downloadTask != null) {
            this.downloadTask.reset();
        }

    }

    /**
     * Starts downloading an item unless a copy already exists, and returns true only when a new
     * download was started. When a copy exists and showToast is set, a "downloaded" toast appears
     * and the method returns false.
     */
    public final boolean downloadItem(Context context, final BaseItem item, final DownloadTask.DownloadListener callback, boolean showToast, int index) {
        boolean result = false;
        // The file suffix depends on the item type: PHOTO, DOCUMENT and every other type each map
        // to their own fixed suffix.
        String suffix = item.type == BaseItem.ItemType.PHOTO ? ".mp4.xtmv" : (item.type == BaseItem.ItemType.DOCUMENT ? ".gif.xtmi" : ".png.xtmi");
        String  stringDir = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/Download/";
        AppLog.verbose(TAG, "stringDir ==" + stringDir);
        File fileDir = new File(stringDir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // Files are named by content hash, so a DOCUMENT item with hash "ab12" is saved as
        // "ab12.gif.xtmi" and a second request for it finds the existing file.
        String fileName = item.hash + suffix;
        AppLog.verbose(TAG, "fileName ==" + fileName);
        File downloadFile = new File(stringDir + fileName);
        // PHOTO items are checked in the download folder but fetched into the cache folder under
        // the bare hash, and they are also registered in downloadTasks under the caller's index.
        if(item.type== BaseItem.ItemType.PHOTO) {
            if (!downloadFile.exists()) {
                String savePath = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/cache/";
                AppLog.verbose(TAG, "stringDir ==" + savePath);
                File fileDir2 = new File(savePath);
                if (!fileDir2.exists()) {
                    fileDir2.mkdirs();
                }
                File tempFile = new File(savePath + item.hash);
                AppLog.verbose(TAG, "file path : " + tempFile.getAbsolutePath());
                if (!tempFile.exists()) {
                    this.downloadTask = DownloadTask.create(item.file, savePath, tempFile.getName());
                    // Any earlier task stored under the same index is replaced in the map.
                    this.downloadTasks.put(index, this.downloadTask);
                    this.downloadTask.setListener(callback);
                    this.downloadTask.start();
                    result = true;
                } else if (showToast) {
                    Toast.makeText(context, R.string.downloaded, Toast.LENGTH_SHORT).show();
                }
            } else if (showToast) {
                Toast.makeText(context, R.string.downloaded, Toast.LENGTH_SHORT).show();
            }
        }else{
            // Other types download straight into the download folder under hash plus suffix and
            // are not added to downloadTasks.
            if (!downloadFile.exists()) {
                this.downloadTask = DownloadTask.create(item.file, stringDir, fileName);
                this.downloadTask.setListener(callback);
                this.downloadTask.start();
                result = true;
            } else if (showToast) {
                Toast.makeText(context, R.string.downloaded, Toast.LENGTH_SHORT).show();
            }
        }

        return result;
    }

    /**
     * Reloads localBases from the share-base table and returns the internal list itself, not a
     * copy. If the query throws, the list has already been cleared and stays empty.
     */
    public final List<MyBaseBean> refreshLocalBases() {
        try {
            this.localBases.clear();
            this.localBases.addAll(ShareBaseTableDao.Instance.queryShareBases());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.localBases;
    }

    /**
     * Refreshes myBases from the server and reports only the ok flag; callers then read the list
     * through getMyBases. Does nothing when callback is null; no network or a request error gives
     * onError4(0) or onError4(1).
     */
    public final void loadMyBases(final BaseManager.BaseOperationCallback callback) {
        if (callback != null) {
            if (!NetworkUtil.isNetworkConnected()) {
                this.mainHandler.post(new BaseManager.NoNetworkTask(callback));
            } else {
                Map headersMap = this.buildHeaders();
                if (AccountClient.getInstance().isLoggedIn()) {
                    headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());
                }

                // observeOn comes before map, so the list rebuild below runs on the main thread,
                // the same thread that reads myBases.
                XbaseRequestClient.Instance.getXBaseApiService().getMyBaseList(headersMap, 0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(new Func1<OkJson<MyBaseDataResponse>, OkJson<List<MyBaseBean>>>() {
                    public OkJson<List<MyBaseBean>> call(OkJson<MyBaseDataResponse> data) {
                        // myBases is cleared and refilled only when the reply carries a list, so a
                        // reply without data keeps the previous entries.
                        if (data.data != null && ((MyBaseDataResponse)data.data).list != null) {
                            BaseManager.this.myBases.clear();
                            Iterator iterator = ((MyBaseDataResponse)data.data).list.iterator();

                            while(iterator.hasNext()) {
                                JSONMyBaseBean jsonBean = (JSONMyBaseBean)iterator.next();
                                BaseManager.this.myBases.add(new MyBaseBean(jsonBean));
                            }
                        }

                        OkJson result = new OkJson();
                        result.ok = data.ok;
                        result.reason = data.reason;
                        // The result carries the live myBases list, not a snapshot.
                        result.data = BaseManager.this.myBases;
                        return result;
                    }
                }).subscribe(new XbaseSubscriber<OkJson<List<MyBaseBean>>>() {
                    public void onNext(OkJson<List<MyBaseBean>> json) {
                        super.onNext(json);
                        callback.onResult(json.ok);
                    }

                    public void onError(Throwable throwable) {
                        callback.onError4(1);
                    }
                });
            }
        }

    }

    /**
     * Loads one page of bases for the given user and hands the converted list to the caller's
     * subscriber, leaving myBases untouched. There is no network check, so offline failures reach
     * the subscriber's onError.
     */
    public final void loadMyBasesPage(String myUserId, int index, XbaseSubscriber<OkJson<List<MyBaseBean>>> callback) {
        Map headersMap = this.buildHeaders();
        if (AccountClient.getInstance().isLoggedIn()) {
            headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());
        }

        // Here map precedes subscribeOn, so the conversion runs on the io thread; the result's
        // data stays null when the reply has no list.
        XbaseRequestClient.Instance.getXBaseApiService().getMyBaseList(headersMap, myUserId, index).map(new Func1<OkJson<MyBaseDataResponse>, OkJson<List<MyBaseBean>>>() {
            public OkJson<List<MyBaseBean>> call(OkJson<MyBaseDataResponse> data) {
                OkJson retData = new OkJson();
                if (data.data != null && ((MyBaseDataResponse)data.data).list != null) {
                    retData.data = new ArrayList(((MyBaseDataResponse)data.data).list.size());
                    Iterator iterator = ((MyBaseDataResponse)data.data).list.iterator();

                    while(iterator.hasNext()) {
                        JSONMyBaseBean bean = (JSONMyBaseBean)iterator.next();
                        ((List)retData.data).add(new MyBaseBean(bean));
                    }
                }

                retData.ok = data.ok;
                retData.reason = data.reason;
                return retData;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(callback);
    }

    /**
     * Same flow as loadMyBases but with list argument 1, refilling joinedBases instead of myBases.
     */
    public final void loadJoinedBases(final BaseManager.BaseOperationCallback callback) {
        if (callback != null) {
            if (!NetworkUtil.isNetworkConnected()) {
                this.mainHandler.post(new BaseManager.NoNetworkTask(callback));
            } else {
                Map headersMap = this.buildHeaders();
                if (AccountClient.getInstance().isLoggedIn()) {
                    headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());
                }

                XbaseRequestClient.Instance.getXBaseApiService().getMyBaseList(headersMap, 1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(new Func1<OkJson<MyBaseDataResponse>, OkJson<List<MyBaseBean>>>() {
                    public OkJson<List<MyBaseBean>> call(OkJson<MyBaseDataResponse> data) {
                        if (data.data != null && ((MyBaseDataResponse)data.data).list != null) {
                            // As with myBases, the list is replaced only when the reply carries
                            // data.
                            BaseManager.this.joinedBases.clear();
                            Iterator iterator = ((MyBaseDataResponse)data.data).list.iterator();

                            while(iterator.hasNext()) {
                                JSONMyBaseBean jsonBean = (JSONMyBaseBean)iterator.next();
                                BaseManager.this.joinedBases.add(new MyBaseBean(jsonBean));
                            }
                        }

                        OkJson result = new OkJson();
                        result.ok = data.ok;
                        result.reason = data.reason;
                        result.data = BaseManager.this.joinedBases;
                        return result;
                    }
                }).subscribe(new XbaseSubscriber<OkJson<List<MyBaseBean>>>() {
                    public void onNext(OkJson<List<MyBaseBean>> json) {
                        super.onNext(json);
                        callback.onResult(json.ok);
                    }

                    public void onError(Throwable throwable) {
                        callback.onError4(1);
                    }
                });
            }
        }
    }

    /**
     * Saves a local share-base row and, when the returned row id is positive, reloads localBases
     * so it includes the new row. Returns false when the save reports no row or throws.
     */
    public final boolean insertLocalBase(int id, String path, int type) {
        try {
            long rowId = ShareBaseTableDao.Instance.saveShareBase(id, path, type);
            if (rowId > 0L) {
                this.refreshLocalBases();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes a file from a base on behalf of its owner; offline, only a toast is shown and the
     * subscriber is not called.
     */
    public static void deleteFileResource(String fid, int time, String bid, String userId, XbaseSubscriber<OkJson<String>> xbaseSubscriber) {
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtils.showToast(R.string.network_inavailable);
            return;
        }

        DeleteResourceParam param = new DeleteResourceParam();
        param.mFileId = fid;
        param.mMap = new HashMap();
        param.mMap.put("ownerId", userId);
        param.mMap.put("bid", bid);
        // A negative time leaves out the timeToMute field, so -1 sends only ownerId and bid, while
        // 30 also sends "30".
        if (time >= 0) {
            param.mMap.put("timeToMute", String.valueOf(time));
        }
        XbaseRequestClient.Instance.getXBaseApiService().deleteFile(XBaseHeader.Instance.getHeadersMap(), param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(xbaseSubscriber);
    }

    /**
     * Posts a like for a file with the shared headers; the wildcard subscriber type lets callers
     * pass a subscriber for a supertype of the reply.
     */
    public static void likeFile2(String fid, int likeId, String bid, String uid, XbaseSubscriber<? super OkJson<String>> xbaseSubscriber) {
        LikeParam param = new LikeParam();
        param.mFid = fid;
        param.mLikeId = likeId;
        param.mBaseId = bid;
        param.mUid = uid;
        XbaseRequestClient.Instance.getXBaseApiService().likeFile(XBaseHeader.Instance.getHeadersMap(), param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(xbaseSubscriber);
    }

    /**
     * Saves a file from a base for the given user with the shared headers.
     */
    public static void saveFile2(String fid, String bid, String uid, XbaseSubscriber<OkJson<String>> xbaseSubscriber) {
        SaveParam saveParam = new SaveParam();
        saveParam.mFid = fid;
        saveParam.mBaseId = bid;
        saveParam.mUid = uid;
        XbaseRequestClient.Instance.getXBaseApiService().saveFile(XBaseHeader.Instance.getHeadersMap(), saveParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(xbaseSubscriber);
    }

    /**
     * Returns the Subscription so the caller can unsubscribe before the reply arrives.
     */
    public static Subscription uploadReport2(String fid, String bid, String issue, String ownerId, XbaseSubscriber<OkJson<String>> xbaseSubscriber) {
        ReportParam param = new ReportParam();
        param.mFid = fid;
        param.mBaseId = bid;
        param.mIssue = issue;
        param.mOwnerId = ownerId;
        return XbaseRequestClient.Instance.getXBaseApiService().uploadReport(XBaseHeader.Instance.getHeadersMap(), param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(xbaseSubscriber);
    }

    /**
     * The hash argument is sent in the base-id field of the share parameters; the Subscription is
     * returned for unsubscribing.
     */
    public static Subscription shareFile2(String mFid, String hash, String mOwnerId, XbaseSubscriber<OkJson<String>> calback) {
        ShareFileParam shareFileParam = new ShareFileParam();
        shareFileParam.mFid = mFid;
        shareFileParam.mBaseId = hash;
        shareFileParam.mOwnerId = mOwnerId;
        Subscription subscription = XbaseRequestClient.Instance.getXBaseApiService().shareFile(XBaseHeader.Instance.getHeadersMap(), shareFileParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(calback);
        return subscription;
    }

    /**
     * Loads a member's profile and the bases they belong to. A null callback skips the call
     * entirely; no network, a rejected reply and a request error all end in onFailure.
     */
    public final void loadMemberBases(final BaseManager.MemberBasesCallback callback, String memberId) {
        if (callback != null) {
            if (!NetworkUtil.isNetworkConnected()) {
                this.mainHandler.post(new BaseManager.NoNetworkTask5(callback));
            } else {
                Map headersMap = this.buildHeaders();
                if (AccountClient.getInstance().isLoggedIn()) {
                    headersMap.put("X-Leo-userid", AccountClient.getInstance().getAccount().getUserId());
                }

                XbaseRequestClient.Instance.getXBaseApiService().getMemberBaseList(headersMap, memberId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<MemberBasesResponse>>() {
                    public void onNext(OkJson<MemberBasesResponse> response) {
                        super.onNext(response);
                        AppLog.info("member_base", "member base status:" + response.ok);
                        if (response.ok) {
                            BaseMemberBean memberBean = ((MemberBasesResponse)response.data).info;
                            ArrayList baseList = new ArrayList();
                            // A missing or empty list still reaches onSuccess, as an empty list.
                            if (((MemberBasesResponse)response.data).list != null && ((MemberBasesResponse)response.data).list.size() > 0) {
                                Iterator iterator = ((MemberBasesResponse)response.data).list.iterator();

                                while(iterator.hasNext()) {
                                    JSONMyBaseBean jsonMyBaseBean = (JSONMyBaseBean)iterator.next();
                                    baseList.add(new MyBaseBean(jsonMyBaseBean));
                                }
                            }

                            callback.onSuccess(memberBean, baseList);
                        } else {
                            callback.onFailure();
                        }

                    }

                    // Request errors also record the "other_fail" analytics event after notifying
                    // the caller.
                    public void onError(Throwable throwable) {
                        callback.onFailure();
                        SdkWrapper.onEvent("other_fail");
                    }
                });
            }
        }
    }

    /**
     * Requests a page of a base's detail by its code with the shared headers.
     */
    public static void loadBaseDetailByPage(String code, boolean includeTrash, boolean includeTimeout, int page, int pageSize, XbaseSubscriber<? super OkJson<BaseShowInfo>> xbaseSubscriber) {
        Map headersMap = XBaseHeader.Instance.getHeadersMap();
        // The request is sent with the fixed values "0", 10 and null next to the code and page.
        XbaseRequestClient.Instance.getXBaseApiService().getBaseDetailByPage(headersMap, code, "0", page, 10,null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(xbaseSubscriber);
    }

    /**
     * Holder idiom: the instance is created when this class is first loaded, which the JVM does
     * once and thread-safely.
     */
    private static final class SingletonHolder {
        private static BaseManager instance = new BaseManager();

    }

    /**
     * No-network result for loadMemberBases, reported through onFailure.
     */
    private class NoNetworkTask5 implements Runnable {
        BaseManager.MemberBasesCallback callback;

        public NoNetworkTask5(BaseManager.MemberBasesCallback callback) {
            this.callback = callback;
        }

        public void run() {
            this.callback.onFailure();
        }
    }

    /**
     * No-network result for createBase: shows a toast, then reports failure with a "no network"
     * reason and throwable if a callback was given.
     */
    private class NoNetworkTask4CreateBase implements Runnable {
        BaseManager.CreateBaseCallback callback;

        public NoNetworkTask4CreateBase(BaseManager.CreateBaseCallback callback) {
            this.callback = callback;
        }

        public void run() {
            Toast.makeText(App.getInstance().getApplicationContext(), R.string.network_inavailable, Toast.LENGTH_SHORT).show();
            if (this.callback != null) {
                this.callback.onResult(false, "no network", (MyBaseBean) null, new Throwable("no network"));
            }

        }
    }

    /**
     * No-network result for loadMemberList, reported as code 0.
     */
    private class NoNetworkTask3 implements Runnable {
        BaseManager.MemberListCallback callback;

        public NoNetworkTask3(BaseManager.MemberListCallback callback) {
            this.callback = callback;
        }

        public void run() {
            this.callback.onError3(0);
        }
    }

    /**
     * Shared no-network result for the BaseOperationCallback methods, reported as code 0.
     */
    private class NoNetworkTask implements Runnable {
        BaseManager.BaseOperationCallback callback;

        public NoNetworkTask(BaseManager.BaseOperationCallback callback) {
            this.callback = callback;
        }

        public void run() {
            this.callback.onError4(0);
        }
    }

    /**
     * Result of createBase: on failure base is null and error carries the cause; on a reply, error
     * is null.
     */
    public interface CreateBaseCallback {
        void onResult(boolean success, String reason, MyBaseBean base, Throwable error);
    }

    /**
     * Result of deleteBase: the reply's ok flag, or false on a request error.
     */
    public interface BoolCallback {
        void onResult(boolean success);
    }

    /**
     * Result of loadMemberBases: the member's profile with their bases, or a failure without
     * detail.
     */
    public interface MemberBasesCallback {
        void onSuccess(BaseMemberBean member, List<MyBaseBean> bases);

        void onFailure();
    }

    /**
     * Result of loadMemberList; error codes are 0 for no network, 1 for a request error, otherwise
     * the server reason as a number.
     */
    public interface MemberListCallback {
        void onSuccess(MyBaseBean base, List<BaseMemberBean> members);

        void onError3(int code);
    }

    /**
     * Result of loadBaseDetailPage; items are the full list for a first page and only the new
     * items for later pages.
     */
    public interface BaseDetailCallback {
        void onSuccess(MyBaseBean base, List<BaseItem> items);

        void onError2(int code);
    }

    /**
     * Shared by several operations; the codes passed to onError4 depend on the method, for example
     * 2 for an invalid session in updateBase and 401 in quitBase.
     */
    public interface BaseOperationCallback {
        void onResult(boolean success);

        void onError4(int code);
    }
}
