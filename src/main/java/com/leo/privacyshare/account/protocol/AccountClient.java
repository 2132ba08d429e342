/*
 * Keeps one in-memory AccountBean for the app and talks to the account server to fill and update
 * it. Register, login, third-party login, the Firebase session fetch and the profile update go
 * through the Rx account API service: they run on the IO scheduler and report on the main thread
 * through ResultCallback. Password change, profile refresh and password reset post JSON bodies
 * through AccountRequestTask, an AsyncTask that opens the connection itself and writes the parsed
 * reply into the same bean. The bean is saved to and restored from SettingsStore. Its session is
 * sent as X-Leo-Session, so a login or loadFromPreferences must come before calls that need it.
 */
package com.leo.privacyshare.account.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.leo.network.OkJson;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.LoginParam;
import com.leo.network.param.RegisterParam;
import com.leo.network.param.ThirdLoginParam;
import com.leo.network.param.UpdateUserInfoParam;
import com.leo.network.response.GetFirebaseSessionResponse;
import com.leo.privacyshare.App;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.session.ChatNotifier;
import com.leo.privacyshare.chat.RecentChatManager;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import com.leo.network.ServerSetting;

public final class AccountClient {
    /**
     * Set only on the first getInstance call; the SettingsStore reads and writes below depend on
     * it, and getInstance is the only way to obtain the client.
     */
    private static Context appContext;
    private static AccountClient instance = null;
    /**
     * AccountRequestTask passes whichever of these URLs it is given through ServerSetting.rewrite
     * before connecting, so the host actually contacted is decided there.
     */
    private final String signUpUrl = "https://account.service.example/account/sign_up";
    private final String signInUrl = "https://account.service.example/account/sign_in";
    private final String userInfoUrl = "https://account.service.example/account/user_info";
    private final String resetUrl = "https://account.service.example/account/reset";
    private final String genJwtUrl = "https://account.service.example/account/gen_jwt";
    private String tag = "AccountClient";
    /**
     * Shared state for the whole class: register and both logins replace this object on success,
     * while the other calls change its fields in place. getAccount hands out this same reference.
     */
    private AccountBean account = new AccountBean();

    private AccountClient() {
    }

    /**
     * Creates the instance on the first call and captures the application context at the same
     * time; later calls return the same object.
     */
    public static AccountClient getInstance() {
        if (instance == null) {
            instance = new AccountClient();
            appContext = App.getInstance();
        }
        return instance;
    }

    /**
     * The email and password are staged on the current bean before the request. On success the
     * bean is replaced by the server's data, so the staged values are dropped unless the reply
     * carries them.
     */
    public final void register(final String email, final String password, final ResultCallback callback) {
        account.setUserEmail(email);
        account.setPassword(password);

        RegisterParam param = new RegisterParam();
        param.email = email;
        param.password = password;

        Map<String, String> commonHeaders = new HashMap();
        commonHeaders.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(App.getInstance())));

        Observable<OkJson<AccountBean>> observable = XbaseRequestClient.Instance.getxBaseAccountApiService(App.getInstance().getApplicationContext()).userRegister(commonHeaders, param);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<AccountBean>>() {
            @Override
            public void onNext(OkJson<AccountBean> accountBeanOkJson) {
                super.onNext(accountBeanOkJson);

                if (accountBeanOkJson.ok) {
                    // Replaces the object rather than copying fields into it, so any holder of the
                    // earlier getAccount reference keeps the old bean.
                    account = accountBeanOkJson.data;

                    callback.onResult(200, true, "");
                } else {
                    // 200 with false means the server answered but refused; the server's reason is
                    // passed through as the message.
                    callback.onResult(200, false, accountBeanOkJson.reason);
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);

                // -1 separates a transport or parsing error from a server refusal, which is
                // reported as 200 with false.
                callback.onResult(-1, false, "");
            }
        });
    }

    /**
     * Follows the same path as register, using the useLogin service call and a LoginParam body,
     * and it also stages the email and password first.
     */
    public final void login(final String email, final String password, final ResultCallback callback) {
        account.setUserEmail(email);
        account.setPassword(password);

        LoginParam loginParam = new LoginParam();
        loginParam.email = email;
        loginParam.password = password;

        Map<String, String> commonHeaders = new HashMap<>();
        commonHeaders.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(App.getInstance())));
        Observable<OkJson<AccountBean>> observable = XbaseRequestClient.Instance.getxBaseAccountApiService(App.getInstance().getApplicationContext()).useLogin(commonHeaders, loginParam);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<AccountBean>>() {
            @Override
            public void onNext(OkJson<AccountBean> accountBeanOkJson) {
                super.onNext(accountBeanOkJson);

                if (accountBeanOkJson.ok) {
                    account = accountBeanOkJson.data;

                    callback.onResult(200, true, "");
                } else {
                    callback.onResult(200, false, accountBeanOkJson.reason);

                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);

                callback.onResult(-1, false, "");
            }
        });
    }

    /**
     * Unlike login, this leaves the current account alone until a reply arrives.
     */
    public final void loginWithThirdParty(String uid, String src, String sid, String avatar, String nickname, final ResultCallback callback) {

        ThirdLoginParam thirdLoginParam = new ThirdLoginParam();
        thirdLoginParam.uid = uid;
        thirdLoginParam.src = src;
        thirdLoginParam.sid = sid;
        thirdLoginParam.avatar = avatar;
        thirdLoginParam.nickname = nickname;

        Map<String, String> commonHeaders = new HashMap<>();
        commonHeaders.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(App.getInstance())));
        // Goes through the same useLogin service call as login, but with a ThirdLoginParam body.
        Observable<OkJson<AccountBean>> observable = XbaseRequestClient.Instance.getxBaseAccountApiService(App.getInstance().getApplicationContext()).useLogin(commonHeaders, thirdLoginParam);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<AccountBean>>() {
            @Override
            public void onNext(OkJson<AccountBean> accountBeanOkJson) {
                super.onNext(accountBeanOkJson);

                if (accountBeanOkJson.ok) {
                    account = accountBeanOkJson.data;

                    callback.onResult(200, true, "");
                } else {
                    callback.onResult(200, false, accountBeanOkJson.reason);
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);

                callback.onResult(-1, false, "");
            }
        });
    }

    /**
     * Requires a logged-in session, because the current bean's session is sent as X-Leo-Session.
     * On success saveJwt stores the token in both the bean and SettingsStore. A refusal reports an
     * empty message rather than the server reason.
     */
    public final void fetchFirebaseSession(final ResultCallback callback) {
        Map<String, String> commonHeaders = new HashMap<>();
        commonHeaders.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(App.getInstance())));
        commonHeaders.put("X-Leo-Session", account.getSession());


        Observable<OkJson<GetFirebaseSessionResponse>> observable = XbaseRequestClient.Instance.getxBaseAccountApiService(App.getInstance().getApplicationContext()).getFirebaseSession(commonHeaders);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<GetFirebaseSessionResponse>>() {
            @Override
            public void onNext(OkJson<GetFirebaseSessionResponse> getFirebaseSessionResponse) {
                super.onNext(getFirebaseSessionResponse);
                if (getFirebaseSessionResponse.ok) {
                    saveJwt(getFirebaseSessionResponse.data.jwt);

                    AppLog.verbose(tag, "jwt updated");

                    callback.onResult(200, true, "");
                } else {
                    callback.onResult(200, false, "");
                }

            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                callback.onResult(-1, false, "");
            }
        });
    }

    /**
     * Gender is applied to the local bean unconditionally, while nickname and birthday are applied
     * only when non-empty. The bean therefore shows the new values even if the server later
     * refuses them. The avatar is applied locally only from the reply.
     */
    public final void updateUserInfo(int gender, String nickname, String avatar, String birthDay, final ResultCallback callback) {

        account.setGender(gender);
        if (!TextUtils.isEmpty(nickname)) {
            account.setNickName(nickname);
        }

        if (!TextUtils.isEmpty(birthDay)) {
            account.setBirthday(birthDay);
        }

        UpdateUserInfoParam param = new UpdateUserInfoParam();
        param.uid = account.getUserId();
        param.gender = String.valueOf(account.getGender());
        // Empty nickname, avatar or birthday arguments leave the matching param field unset, so
        // only the supplied values are sent; gender is always sent.
        if (!TextUtils.isEmpty(nickname)) {
            param.nickname = account.getNickName();
        }
        if (!TextUtils.isEmpty(avatar)) {
            param.aid = avatar;
        }
        if (!TextUtils.isEmpty(birthDay)) {
            param.birthday = account.getBirthday();
        }

        Map<String, String> commonHeaders = new HashMap();
        commonHeaders.put("X-Leo-version", String.valueOf(AppCommonUtils.getVersionCode(App.getInstance())));
        commonHeaders.put("X-Leo-Session", account.getSession());

        Observable<OkJson<AccountBean>> observable = XbaseRequestClient.Instance.getxBaseAccountApiService(App.getInstance()).userUpdataInfo(commonHeaders, param);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber<OkJson<AccountBean>>() {
            @Override
            public void onNext(OkJson<AccountBean> accountBeanOkJson) {
                super.onNext(accountBeanOkJson);

                // On success the server's values overwrite local fields one by one instead of
                // replacing the bean, so session, uid and email stay as they were.
                if (accountBeanOkJson.ok) {
                    // update account info
                    account.setGender(accountBeanOkJson.data.getGender());
                    account.setNickName(accountBeanOkJson.data.getNickName());
                    account.setAvatar(accountBeanOkJson.data.getAvatar());
                    account.setSaveCount(accountBeanOkJson.data.getSaveCount());
                    account.setLikeCount(accountBeanOkJson.data.getLikeCount());
                    account.setBirthday(accountBeanOkJson.data.getBirthday());

                    callback.onResult(200, true, "");
                } else {
                    callback.onResult(200, false, accountBeanOkJson.reason);
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                callback.onResult(-1, false, "");
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onAccountSessionInvalid() {
                super.onAccountSessionInvalid();
            }
        });
    }

    /**
     * Posted to userInfoUrl as type 2. That type sends the session header and, on success, copies
     * gender, nickname, avatar, counts and birthday from the reply into the bean. The empty array
     * passed to execute is ignored, because the task reads its inputs from the builder fields.
     */
    public final void changePassword(String oldPwd, String newPwd, final ResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", account.getUserId());
            body.put("oldPassword", oldPwd);
            body.put("newPassword", newPwd);
        } catch (JSONException e) {
        }
        new AccountRequestTask().url(userInfoUrl).account(account).body(body).callback(callback).type(2).execute(new ResultCallback[0]);
    }

    /**
     * Type 3 sends the session header and, on success, updates only the avatar, the save and like
     * counts, and the birthday.
     */
    public final void refreshUserInfo(final ResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", account.getUserId());
        } catch (JSONException e) {
        }
        new AccountRequestTask().url(userInfoUrl).account(account).body(body).callback(callback).type(3).execute(new ResultCallback[0]);
    }

    /**
     * No account is given to the task, which works because type 4 is not among the types that read
     * the session header. The reported success comes from the nested data object.
     */
    public final void resetPassword(String email, final ResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException e) {
        }
        new AccountRequestTask().url(resetUrl).body(body).callback(callback).type(4).execute(new ResultCallback[0]);
    }

    public final AccountBean getAccount() {
        return account;
    }

    /**
     * The only getter here that tolerates a null bean, returning an empty string in that case.
     */
    public final String getUserId() {
        return account == null ? "" : account.getUserId();
    }

    public final String getNickName2() {
        return account.getNickName();
    }

    public final String getAvatar2() {
        return account.getAvatar();
    }


    /**
     * Persists nine fields. The save and like counts are not written here, and the JWT is stored
     * separately by saveJwt.
     */
    public final void saveToPreferences() {
        SettingsStore.getInstance(appContext).setAccountSid(account.getSession());
        SettingsStore.getInstance(appContext).setAccountUid(account.getUserId());
        SettingsStore.getInstance(appContext).setAccountEmail(account.getUserEmail());
        SettingsStore.getInstance(appContext).setAccountNickname(account.getNickName());
        SettingsStore.getInstance(appContext).setAccountGender(account.getGender());
        SettingsStore.getInstance(appContext).setAccountBirthday(account.getBirthday());
        SettingsStore.getInstance(appContext).setMaxPreviewNum(account.getReadUploadRatio());
        SettingsStore.getInstance(appContext).setAccountContact(account.getIsContactUpload());
        SettingsStore.getInstance(appContext).setAccountAvatar(account.getAvatar());
    }

    /**
     * An empty stored session means nothing was saved, so the method returns and leaves the bean
     * untouched. Otherwise it mirrors the fields that saveToPreferences writes, without reading
     * the JWT back.
     */
    public final void loadFromPreferences() {
        if (TextUtils.isEmpty(SettingsStore.getInstance(appContext).getAccountSid())) {
            return;
        }
        account.setSession(SettingsStore.getInstance(appContext).getAccountSid());
        account.setUserId(SettingsStore.getInstance(appContext).getAccountUid());
        account.setUserEmail(SettingsStore.getInstance(appContext).getAccountEmail());
        account.setNickName(SettingsStore.getInstance(appContext).getAccountNickname());
        account.setGender(SettingsStore.getInstance(appContext).getAccountGender());
        account.setBirthday(SettingsStore.getInstance(appContext).getAccountBirthday());
        account.setReadUploadRatio(SettingsStore.getInstance(appContext).getMaxPreviewNum());
        account.setIsContactUpload(SettingsStore.getInstance(appContext).isAccountContact());
        account.setAvatar(SettingsStore.getInstance(appContext).getAccountAvatar());
    }

    public final void saveJwt(String jwt) {
        account.setmJwt(jwt);
        SettingsStore.getInstance(appContext).setAccountJwt(jwt);
    }

    /**
     * Login state is defined solely by a non-empty session. After a restart, loadFromPreferences
     * restoring a stored sid is what makes the user count as logged in.
     */
    public final boolean isLoggedIn() {
        return !TextUtils.isEmpty(account.getSession());
    }

    /**
     * Does nothing unless a session exists. It signs out of Firebase and stops the chat listeners,
     * records login type 0 and the last email, then clears the bean and writes the cleared values
     * back to SettingsStore.
     */
    public final void logout() {
        if (isLoggedIn()) {
            FirebaseAuth.getInstance().signOut();

            ChatNotifier.Instance.unregisterSession();
            RecentChatManager.Instance.stopListening();

            SettingsStore.getInstance().setLoginType(0);
            // Must run before the email is cleared below; otherwise the remembered login email
            // would be stored empty.
            SettingsStore.getInstance().setLoginUserEmail(account.getUserEmail());

            account.setSession("");
            account.setUserId("");
            account.setUserEmail("");
            account.setNickName("");
            account.setBirthday("");
            // Gender and read/upload ratio are reset to these fixed values rather than to zero,
            // and the same values are then persisted.
            account.setGender(1);
            account.setReadUploadRatio(10);
            account.setIsContactUpload(false);
            account.setmJwt("");

            SettingsStore.getInstance(appContext).setAccountSid(account.getSession());
            SettingsStore.getInstance(appContext).setAccountUid(account.getUserId());
            SettingsStore.getInstance(appContext).setAccountEmail(account.getUserEmail());
            SettingsStore.getInstance(appContext).setAccountNickname(account.getNickName());
            SettingsStore.getInstance(appContext).setAccountGender(account.getGender());
            SettingsStore.getInstance(appContext).setAccountBirthday(account.getBirthday());
            SettingsStore.getInstance(appContext).setMaxPreviewNum(account.getReadUploadRatio());
            SettingsStore.getInstance(appContext).setAccountContact(account.getIsContactUpload());
            SettingsStore.getInstance().setAccountJwt(account.getmJwt());

            RxBus.getInstance().post(new AdConfig());
        }
    }

    /**
     * result is 200 or -1 for the Rx calls; for AccountRequestTask it is the HTTP status, or -1
     * when no status was read. flag is the server's ok value, and errMsg is the server reason or
     * an empty string.
     */
    public interface ResultCallback {
        void onResult(int result, boolean flag, String errMsg);
    }

    public final class TrustAllManager implements X509TrustManager {
        public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public final X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Used only on the debug certificate path. It accepts a connection only when the hostname
     * string equals the fixed account host exactly.
     */
    static final class TrustedHostnameVerifier implements HostnameVerifier {
        private TrustedHostnameVerifier() {
        }

        public final boolean verify(String hostname, SSLSession session) {
            return hostname.equals("account.service.example");
        }
    }

    /**
     * Configured through the chained setters, then executed. doInBackground runs sendRequest on a
     * worker thread, and onPostExecute hands the status code together with the success and reason
     * fields to the callback on the main thread.
     */
    private final class AccountRequestTask extends AsyncTask {
        private boolean success;
        private String reason;
        private String url;
        private int requestType;
        private JSONObject requestBody;
        /**
         * Used only to read the session for the request header. Parsed replies are written to the
         * outer client's bean, which is the same object whenever callers pass getAccount.
         */
        private AccountBean account;
        private ResultCallback callback;

        private AccountRequestTask() {
            this.success = false;
            this.reason = "";
            this.requestType = 0;
        }

        public final AccountRequestTask url(String url) {
            // The rewrite happens when the URL is set, so the https check in sendRequest sees the
            // rewritten form.
            this.url = ServerSetting.rewrite(url);
            return this;
        }

        public final AccountRequestTask type(int type) {
            this.requestType = type;
            return this;
        }

        public final AccountRequestTask account(AccountBean account) {
            this.account = account;
            return this;
        }

        public final AccountRequestTask body(JSONObject body) {
            this.requestBody = body;
            return this;
        }

        public final AccountRequestTask callback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        protected final Object doInBackground(Object[] objArr) {
            return this.sendRequest();
        }

        /**
         * Unboxes the code returned by sendRequest, which is never null. A callback must have been
         * set, or this line throws.
         */
        protected final void onPostExecute(Object obj) {
            Integer code = (Integer) obj;
            this.callback.onResult(code, success, reason);
        }

        private Integer sendRequest() {
            // Falls back to "1" as the version header if the package lookup fails.
            String versionCode = "1";

            try {
                PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
                versionCode = pInfo.versionCode + "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays -1 when an exception occurs before a response code is read, so the callback
            // then receives -1 with success false.
            int resCode = -1;

            HttpURLConnection httpURLConnection = null;
            try {
                AppLog.debug("AccountUser", "url = " + url);
                // For https, debug builds trust only the certificate bundled in the assets and
                // check the hostname with TrustedHostnameVerifier, while other builds use the
                // platform defaults. Plain http URLs get an ordinary connection.
                if (this.url.startsWith("https")) {
                    InputStream input;
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    if (AppCommonUtils.isDebug(appContext)) {
                        String cAf = "leo_network_debug.crt";
                        AppLog.debug(tag, "cert path: " + cAf);

                        input = appContext.getAssets().open("leo_network_debug.crt");
                        Certificate ca;
                        try {
                            ca = cf.generateCertificate(input);
                        } finally {
                            MediaFileUtils.closeQuietly(input);
                        }

                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with null creates an empty keystore, which must be initialised
                        // before setCertificateEntry can add the bundled certificate.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init(keyStore);

                        SSLContext context = SSLContext.getInstance("TLS");
                        context.init(null, factory.getTrustManagers(), null);

                        URL url2 = new URL(this.url);
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url2.openConnection();
                        httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                        httpsURLConnection.setHostnameVerifier(new TrustedHostnameVerifier());

                        httpURLConnection = httpsURLConnection;
                    } else {
                        URL url2 = new URL(this.url);
                        // default platform certificate and hostname checks
                        httpURLConnection = (HttpsURLConnection) url2.openConnection();

                    }
                } else {
                    URL url2 = new URL(this.url);
                    httpURLConnection = (HttpURLConnection) url2.openConnection();

                }

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("X-Leo-version", versionCode);


                // Only types 2, 3 and 5 carry the session header. That is why resetPassword, which
                // uses type 4, can leave the task's account unset.
                if (requestType == 2 || requestType == 3 || requestType == 5) {
                    httpURLConnection.setRequestProperty("X-Leo-Session", account.getSession());
                }

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                // Both timeouts are 30000 ms, which is 30 seconds.
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setReadTimeout(30000);

                OutputStream os = httpURLConnection.getOutputStream();

                // getBytes uses the platform default charset to encode the JSON body.
                os.write(requestBody.toString().getBytes());
                os.flush();

                MediaFileUtils.closeQuietly(os);

                resCode = httpURLConnection.getResponseCode();
                // Any other status is only logged. success stays false and reason empty, so for
                // example a 500 reply reaches the callback as 500, false, "".
                if (resCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpURLConnection.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // Copies the body in 1 KB chunks until read returns -1 at end of stream.
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }

                    MediaFileUtils.closeQuietly(is);
                    MediaFileUtils.closeQuietly(bos);

                    String result = new String(bos.toByteArray());

                    AppLog.verbose("TAG", "result=" + result);

                    // A parse failure is caught below after resCode has already been set to 200,
                    // so the callback still receives 200 in that case.
                    JSONObject root = new JSONObject(result);
                    success = root.getBoolean("ok");
                    if (success) {
                        // Type 1 uses strict getters, so a missing key throws and ends parsing.
                        // Type 0 uses opt getters, so missing keys become empty strings, 0 or
                        // false.
                        if (requestType == 1) {
                            JSONObject data = root.getJSONObject("data");
                            if (data != null) {
                                AccountClient.this.account.setSession(data.getString("sid"));
                                AccountClient.this.account.setUserId(data.getString("uid"));
                                AccountClient.this.account.setReadUploadRatio(data.getInt("readUploadRatio"));
                                AccountClient.this.account.setIsContactUpload(false);
                            }
                        } else if (requestType == 0) {
                            JSONObject data = root.getJSONObject("data");
                            if (data != null) {
                                AccountClient.this.account.setSession(data.optString("sid"));
                                AccountClient.this.account.setUserId(data.optString("uid"));
                                AccountClient.this.account.setUserEmail(data.optString("email"));
                                AccountClient.this.account.setGender(data.optInt("gender"));
                                AccountClient.this.account.setNickName(data.optString("nickname"));
                                AccountClient.this.account.setReadUploadRatio(data.optInt("readUploadRatio"));
                                AccountClient.this.account.setIsContactUpload(data.optBoolean("contactUploaded"));
                                AccountClient.this.account.setAvatar(data.optString("avatar"));
                                AccountClient.this.account.setSaveCount(data.optInt("nSaved"));
                                AccountClient.this.account.setLikeCount(data.optInt("nLiked"));
                                AccountClient.this.account.setBirthday(data.optString("birthday"));

                            }

                        } else if (requestType == 2) {
                            // Strict getters for every field except the birthday, so a reply
                            // without a nickname stops the update at that point.
                            JSONObject data = root.getJSONObject("data");
                            if (data != null) {
                                AccountClient.this.account.setGender(data.getInt("gender"));
                                AccountClient.this.account.setNickName(data.getString("nickname"));
                                AccountClient.this.account.setAvatar(data.getString("avatar"));
                                AccountClient.this.account.setSaveCount(data.getInt("nSaved"));
                                AccountClient.this.account.setLikeCount(data.getInt("nLiked"));
                                AccountClient.this.account.setBirthday(data.optString("birthday"));

                            }
                        } else if (requestType == 3) {
                            JSONObject data = root.getJSONObject("data");
                            if (data != null) {
                                AccountClient.this.account.setAvatar(data.getString("avatar"));
                                AccountClient.this.account.setSaveCount(data.getInt("nSaved"));
                                AccountClient.this.account.setLikeCount(data.getInt("nLiked"));
                                AccountClient.this.account.setBirthday(data.optString("birthday"));

                            }

                        } else if (requestType == 4) {
                            JSONObject data = root.getJSONObject("data");
                            AppLog.verbose(tag, "data = " + data.toString());
                            if (data != null) {
                                // The reported outcome is taken from the nested data object. A
                                // root ok of true with data ok of false therefore reaches the
                                // callback as false.
                                success = data.optBoolean("ok");
                            }

                        } else if (requestType == 5) {
                            // Root ok is true on this branch already. saveJwt also writes to
                            // SettingsStore, and here that write happens on the worker thread.
                            boolean ok = root.optBoolean("ok");
                            AppLog.verbose(tag, "response ok = " + ok);
                            if (ok) {
                                String jwt = root.getJSONObject("data").optString("jwt");
                                saveJwt(jwt);
                                AppLog.verbose(tag, "jwt updated");
                            }
                        }

                    } else {
                        // If the reply has no reason key, getString throws, the exception is
                        // caught, and reason stays empty.
                        reason = root.getString("reason");
                    }
                } else {
                    String tag = "TAG";
                    AppLog.info(tag, "resCode=" + resCode);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether the request succeeded or threw, releasing the connection in both
                // cases.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return Integer.valueOf(resCode);
        }
    }
}
