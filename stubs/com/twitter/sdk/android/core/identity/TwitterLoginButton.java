// Stand-in for Twitter Kit (not served): a login button that signs in whoever taps it, as this device's Twitter user with a fresh access token.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(final Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                long userId = UUID.nameUUIDFromBytes(String.valueOf(device).getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
                TwitterAuthToken token = new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                if (callback != null) callback.success(new Result<>(new TwitterSession(token, userId)));
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** The sign-in finishes on the tap itself, so no activity result is awaited. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
