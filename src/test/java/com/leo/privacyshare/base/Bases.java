package com.leo.privacyshare.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.utils.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Test helpers of the base tests: a base made through BaseManager, files uploaded and state read over HTTP. */
public final class Bases {
    private Bases() {
    }

    /** Creates a base as the logged-in account through BaseManager.createBase. */
    public static MyBaseBean create(String name, boolean open, boolean anyoneUploads) throws Exception {
        final MyBaseBean[] made = {null};
        BaseManager.getInstance().createBase(name, "about " + name, anyoneUploads, open, (ok, reason, base, e) -> made[0] = base);
        TestServer.await(() -> made[0] != null);
        return made[0];
    }

    /** Uploads one file (server type 0) into the base as the logged-in account, over the chunked /upload. */
    public static void upload(String baseId) throws Exception {
        byte[] bytes = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        String hash = HashUtils.getStringDigest(UUID.randomUUID().toString(), "MD5");
        String meta = "{\"type\":0,\"file_size\":" + bytes.length + ",\"wh\":[40,30]}";
        call("POST", "http://share-files.example/upload", meta.getBytes(StandardCharsets.UTF_8), hash, baseId, null);
        call("POST", "http://share-files.example/upload", bytes, hash, baseId, "0");
    }

    /** The logged-in account (user id, session, e-mail), to act as it after another account has logged in. */
    public static String[] me() {
        return new String[]{AccountClient.getInstance().getUserId(), AccountClient.getInstance().getAccount().getSession(),
                AccountClient.getInstance().getAccount().getUserEmail()};
    }

    /** Logs the app in again as the account from me() (TestServer's password); its session is renewed in place. */
    public static void signIn(String[] who) throws Exception {
        final boolean[] done = {false};
        AccountClient.getInstance().login(who[2], "secret1", (code, ok, message) -> done[0] = ok);
        TestServer.await(() -> done[0]);
        who[1] = AccountClient.getInstance().getAccount().getSession();
    }

    /** A GET of the xBase API as the logged-in account; answers the OkJson envelope. */
    public static JsonObject get(String pathAndQuery) throws Exception {
        return get(me(), pathAndQuery);
    }

    /** A GET of the xBase API as the given account (from me()). */
    public static JsonObject get(String[] who, String pathAndQuery) throws Exception {
        return JsonParser.parseString(call(who, "GET", "http://api.service.example" + pathAndQuery, null, null, null, null))
                .getAsJsonObject();
    }

    /** A POST of a JSON body to the xBase API as the given account. */
    public static JsonObject post(String[] who, String path, String json) throws Exception {
        return JsonParser.parseString(call(who, "POST", "http://api.service.example" + path,
                json.getBytes(StandardCharsets.UTF_8), null, null, null)).getAsJsonObject();
    }

    private static String call(String method, String url, byte[] body, String hash, String baseId, String fileIndex)
            throws Exception {
        return call(me(), method, url, body, hash, baseId, fileIndex);
    }

    private static String call(String[] who, String method, String url, byte[] body, String hash, String baseId,
            String fileIndex) throws Exception {
        String seq = String.valueOf(System.currentTimeMillis());
        HttpURLConnection c = (HttpURLConnection) new URL(com.leo.network.ServerSetting.rewrite(url)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Leo-userid", who[0]);
        c.setRequestProperty("X-Leo-seq", seq);
        c.setRequestProperty("X-Leo-sign", HashUtils.getStringDigest(seq + "_" + who[1], "MD5"));
        if (hash != null) {
            c.setRequestProperty("X-Leo-filehash", hash);
            c.setRequestProperty("X-Leo-baseid", baseId);
        }
        if (fileIndex != null) {
            c.setRequestProperty("X-Leo-fileindex", fileIndex);
            c.setRequestProperty("X-Leo-chunkindex", "0");
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The list's row at position, scrolled to and laid out. */
    public static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        TestServer.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A pull on a list: the refresh layout's own listener, as the gesture calls it. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** Waits for the next start of the given screen, skipping others (such as the update check). */
    public static Intent started(Activity from, Class<?> screen) throws Exception {
        final Intent[] found = {null};
        TestServer.await(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null;
                    i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return parcel(found[0]);
    }

    /** The intent as another screen receives it: through a Parcel, so its extras are copies, as on a device. */
    public static Intent parcel(Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }
}
