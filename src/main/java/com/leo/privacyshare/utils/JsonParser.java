/*
 * Turns server JSON into lists. Both methods catch every exception and return whatever was
 * collected before it, so bad input shortens the list instead of throwing.
 */
package com.leo.privacyshare.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.account.protocol.Credentials;

public class JsonParser {

    private static final String TAG = JsonParser.class.getSimpleName();


    /**
     * Expects an "avatars" array of objects with a "url" field; without the array the list is
     * empty, and an entry lacking "url" stops parsing there.
     */
    public static ArrayList<String> parseAvatarUrls(JSONObject jsonObject) {
        ArrayList<String> avatars = new ArrayList<String>();
        try {
            JSONArray array = jsonObject.getJSONArray("avatars");
            for (int i = 0; i < array.length(); i++) {
                avatars.add(array.getJSONObject(i).getString("url"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return avatars;
    }

    /**
     * The raw array text is stored in SettingsStore before parsing. Each element maps name to
     * email, code to password and img to token; optString gives an empty string for a missing key,
     * so only a non-object element stops the loop.
     */
    public static ArrayList<Credentials> parseAccounts(JSONArray jsonArray){
        ArrayList<Credentials> credentialList =new ArrayList<Credentials>();
        try {
                /**
                 * 保存json原始对象
                 */
                SettingsStore.getInstance().setLoginImage(jsonArray.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jj = jsonArray.getJSONObject(i);
                    Credentials credentials = new Credentials();
                    credentials.setEmail(jj.optString("name"));
                    credentials.setPassword(jj.optString("code"));
                    credentials.setToken(jj.optString("img"));
                    credentialList.add(credentials);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return credentialList;
    }


}
