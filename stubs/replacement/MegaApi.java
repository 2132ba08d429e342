// Replacement for the login SDK's server: service tokens, SNS config, and a sign-in that signs in whoever asks.
package replacement;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers {"status":0,"data":...}. The auth pages stand in for Facebook, Weibo and Twitter sign-in:
 * they redirect at once to the redirect URI with a code (or oauth_token and oauth_verifier).
 */
class MegaApi {
    private static final String REDIRECT = "https://mega.service.example/callback";
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final ReplacementServer server;

    MegaApi(ReplacementServer server) {
        this.server = server;
    }

    synchronized void handle(ReplacementServer.Request req, HttpExchange ex) throws IOException {
        String path = req.path;
        if (path.startsWith("/auth/")) {
            String redirect = req.query.getOrDefault("redirect_uri", REDIRECT);
            String location = path.endsWith("twitter")
                    ? redirect + "?oauth_token=" + req.query.get("oauth_token") + "&oauth_verifier=" + UUID.randomUUID()
                    : redirect + "?code=" + UUID.randomUUID();
            ex.getResponseHeaders().set("Location", location);
            ReplacementServer.send(ex, 302, "");
            return;
        }
        JsonObject body = req.json();
        Object data;
        if (path.endsWith("/token")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, XBaseApi.str(body, "app_id"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("service_token", token);
            m.put("expires_in", 24L * 3600 * 1000);
            data = m;
        } else if (!tokens.containsKey(XBaseApi.str(body, "service_token"))) {
            ReplacementServer.send(ex, 200, "{\"status\":111}");
            return;
        } else if (path.endsWith("/config")) {
            Map<String, Object> configs = new LinkedHashMap<>();
            for (String sns : new String[]{"facebook", "twitter", "weibo", "weixin"}) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("app_id", sns + "-app");
                c.put("app_secret", sns + "-secret");
                c.put("redirect_uri", REDIRECT);
                configs.put(sns, c);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sns_configs", configs);
            data = m;
        } else if (path.endsWith("/request_token")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sns_name", "twitter");
            m.put("sns_request_token", UUID.randomUUID().toString());
            m.put("sns_token_secret", UUID.randomUUID().toString());
            data = m;
        } else {
            JsonObject sns = body.getAsJsonObject("sns");
            String name = XBaseApi.str(sns, "name");
            String proof = XBaseApi.str(sns, "access_code") + XBaseApi.str(sns, "access_token") + XBaseApi.str(sns, "verifier");
            if (proof.isEmpty()) {
                ReplacementServer.send(ex, 200, "{\"status\":1,\"errcode\":\"400\",\"message\":\"no grant\"}");
                return;
            }
            String id = ReplacementServer.md5(name + ":" + proof).substring(0, 12);
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("id", id);
            account.put("name", name + " user " + id.substring(0, 4));
            server.files.computeIfAbsent("sns-" + id + ".png", n -> ReplacementServer.image(java.awt.Color.MAGENTA, "png"));
            account.put("avatar_url", ReplacementServer.FILES + "sns-" + id + ".png");
            Map<String, Object> snsInfo = new LinkedHashMap<>();
            snsInfo.put("name", name);
            snsInfo.put("access_token", UUID.randomUUID().toString());
            snsInfo.put("token_secret", "");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("product_account_info", account);
            m.put("sns", snsInfo);
            m.put("session_id", UUID.randomUUID().toString());
            m.put("session_expires_in", 24L * 3600 * 1000);
            m.put("sid_seq", 1);
            data = m;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 0);
        reply.put("data", data);
        ReplacementServer.send(ex, 200, ReplacementServer.GSON.toJson(reply));
    }
}
