/*
 * Builds the headers for xBase calls from the app version, the current time and the account
 * session; getHeadersMap adds the user id, only while logged in, on top of
 * getHeadersMapWithOutUid.
 */
package com.leo.network;

import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.HashUtils;

import java.util.HashMap;
import java.util.Map;

/** The headers every xBase request carries: version, seq, sign = MD5("seq_session") and user id. */
public enum XBaseHeader {
    Instance;

    private String versionCode;

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public Map<String, String> getHeadersMap() {
        Map<String, String> headers = getHeadersMapWithOutUid();
        AccountClient client = AccountClient.getInstance();
        if (client.isLoggedIn()) {
            headers.put("X-Leo-userid", client.getAccount().getUserId());
        }
        return headers;
    }

    public Map<String, String> getHeadersMapWithOutUid() {
        // Read from the app once, unless setVersionCode ran first.
        if (versionCode == null) {
            versionCode = String.valueOf(AppCommonUtils.getVersionCode(App.getInstance()));
        }
        String seq = String.valueOf(System.currentTimeMillis());
        AccountBean account = AccountClient.getInstance().getAccount();
        String sign = "";
        try {
            // Seq is the current time in milliseconds, so each call yields a fresh seq and sign.
            // For example, seq 1234 with session abc signs MD5("1234_abc"), and with no account
            // the session part is the text null. If hashing throws, sign stays empty.
            sign = HashUtils.getStringDigest(seq + "_" + (account == null ? null : account.getSession()), "MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Leo-version", versionCode);
        headers.put("X-Leo-seq", seq);
        headers.put("X-Leo-sign", sign);
        return headers;
    }
}
