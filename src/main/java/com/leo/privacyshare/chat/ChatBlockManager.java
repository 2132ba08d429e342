package com.leo.privacyshare.chat;

import com.google.firebase.database.b_2;
import com.google.firebase.database.c;
import com.google.firebase.database.e;
import com.google.firebase.database.g;
import com.google.firebase.database.o;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.sdk.SdkWrapper;

/**
 * Single instance. userId is read once when the constant is created, so a later account change is
 * not picked up.
 */
public enum ChatBlockManager {

    Instance;

    private String userId;
    private e chatRef;

    ChatBlockManager() {
        this.userId = AccountClient.getInstance().getUserId();
        this.chatRef = g.a().a(ChatNodeNames.forbidNode);
        this.chatRef.a(true);
    }

    /**
     * A failure only records an analytics event; the caller is not told.
     */
    public final void blockUser(final String userId) {
        chatRef.a(this.userId).a(userId).a(userId, new e.a_2() {
            @Override
            public final void a(c databaseError) {
                if (databaseError != null) {
                    SdkWrapper.onEvent("msg_chat_tap_block_fail");
                }
            }
        });
    }

    public final void unblockUser(String userId) {
        chatRef.a(this.userId).a(userId).b();
    }

    public final void isBlocked(String userId, final BlockCallback callback) {
        // The two ids go in the opposite order from blockUser and unblockUser. The callback runs
        // only on a result; on error it is never called.
        chatRef.a(userId).a(this.userId).b(new o() {
            @Override
            public final void a(b_2 dataSnapshot) {
                if (dataSnapshot.a()) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public final void a(c databaseError) {
            }
        });
    }

    public interface BlockCallback {
        void onResult(boolean result);
    }
}
