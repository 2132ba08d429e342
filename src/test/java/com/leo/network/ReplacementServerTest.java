/*
 * Each case runs against the test server started before it. The cases cover signing up and signing
 * in through AccountClient, creating a base and fetching it by its code, and uploading an avatar
 * and reading it back over HTTP. Callbacks arrive asynchronously, so each case stores its outcomes
 * in the shared result array and waits with TestServer.await.
 */
package com.leo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.TestServer;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.manager.upload.AvatarUploader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.leo.privacyshare.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

/** The replacement server, reached through the app's own clients with the xbase.server setting. */
@RunWith(FreshAppRunner.class)
public class ReplacementServerTest {
    /**
     * result[0] holds the success flag or the upload status, result[1] the reason or the created
     * base, and result[2] a detail response. Cases reset a slot before reusing it, so await does
     * not pass on a stale value.
     */
    private final Object[] result = new Object[3];

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * Clears result[0] first, because an earlier login leaves it non-null and await would then
     * return at once.
     */
    private void login(String email, String password) throws Exception {
        result[0] = null;
        AccountClient.getInstance().login(email, password, (code, ok, reason) -> {
            result[0] = ok;
            result[1] = reason;
        });
        TestServer.await(() -> result[0] != null);
    }

    @Test
    public void accountsSignUpAndSignIn() throws Exception {
        // Logging out first makes the following login the call that sets the logged-in state
        // checked below.
        String email = TestServer.signUp();
        AccountClient.getInstance().logout();
        login(email, "secret1");
        assertEquals(true, result[0]);
        assertTrue(AccountClient.getInstance().isLoggedIn());

        // A failed login reports ok false with the server's reason string: "462" for a wrong
        // password on a known email and "404" for an unknown email.
        login(email, "wrong");
        assertEquals(false, result[0]);
        assertEquals("462", result[1]);
        login("nobody@xbase.example", "secret1");
        assertEquals("404", result[1]);
    }

    @Test
    public void baseIsCreatedAndFoundByItsCode() throws Exception {
        TestServer.signUp();
        BaseManager.getInstance().createBase("Holiday", "pictures", false, true, (ok, reason, base, error) -> {
            result[0] = ok;
            result[1] = base;
        });
        TestServer.await(() -> result[0] != null);
        MyBaseBean created = (MyBaseBean) result[1];
        assertEquals(true, result[0]);
        // The created base carries a four-character code, which the lookup below uses.
        assertEquals(4, created.getCode().length());

        BaseManager.getBaseDetailByCode2(created.getCode(), new XbaseSubscriber<OkJson<BaseDetailDataResponse>>() {
            @Override
            public void onNext(OkJson<BaseDetailDataResponse> json) {
                result[2] = json;
            }
        });
        TestServer.await(() -> result[2] != null);
        OkJson<BaseDetailDataResponse> found = (OkJson<BaseDetailDataResponse>) result[2];
        assertTrue(found.ok);
        assertEquals("Holiday", found.data.info.name);

        // Reset so that await waits for the second lookup's reply instead of passing on the first.
        result[2] = null;
        BaseManager.getBaseDetailByCode2("ZZZZ", new XbaseSubscriber<OkJson<BaseDetailDataResponse>>() {
            @Override
            public void onNext(OkJson<BaseDetailDataResponse> json) {
                result[2] = json;
            }
        });
        TestServer.await(() -> result[2] != null);
        assertFalse(((OkJson<?>) result[2]).ok);
        assertEquals("404", ((OkJson<?>) result[2]).reason);
    }

    @Test
    public void avatarUploadComesBackFromItsUrl() throws Exception {
        TestServer.signUp();
        // 300 KB of bytes from a fixed seed make the final comparison repeatable.
        byte[] image = new byte[300 * 1024];
        new Random(7).nextBytes(image);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        Files.write(file.toPath(), image);

        new AvatarUploader((status, progress) -> result[0] = status)
                .uploadFile(file.getPath(), AccountClient.getInstance().getUserId());
        // Status 1 is passed over while waiting. The upload is expected to end with status 2.
        TestServer.await(() -> result[0] != null && (int) result[0] != 1);
        assertEquals(2, result[0]);

        String url = AccountClient.getInstance().getAccount().getAvatar();
        assertNotNull(url);
        // The account's avatar URL goes through ServerSetting.rewrite before it is opened. The
        // bytes read until read returns 0 or -1 must equal the uploaded ones.
        try (InputStream in = new URL(ServerSetting.rewrite(url)).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            assertArrayEquals(image, out.toByteArray());
        }
    }
}
