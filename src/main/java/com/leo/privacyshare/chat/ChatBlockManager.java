/*
 * Keeps per-user block lists in the database under the forbid node, with one entry per blocked
 * user whose value is that user's id. blockUser and unblockUser write beneath the current
 * account's id, while isBlocked reads beneath the other user's id, so it reports whether that user
 * has blocked the current one, answering through BlockCallback.
 */
package com.leo.privacyshare.chat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.sdk.SdkWrapper;

/**
 * A single-constant enum gives one shared instance; its constructor runs on first use of Instance,
 * reads ChatNodeNames.forbidNode and turns on keepSynced so block entries stay cached locally.
 */
public enum ChatBlockManager {

    Instance;

    private DatabaseReference chatRef;

    ChatBlockManager() {
        this.chatRef = FirebaseDatabase.getInstance().getReference(ChatNodeNames.forbidNode);
        this.chatRef.keepSynced(true);
    }

    public final void blockUser(final String userId) {
        // Writes forbid/<current user>/<userId>; a failed write is reported only as an analytics
        // event, and success gives no signal.
        chatRef.child(AccountClient.getInstance().getUserId()).child(userId).setValue(userId, new DatabaseReference.CompletionListener() {
            @Override
            public final void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    SdkWrapper.onEvent("msg_chat_tap_block_fail");
                }
            }
        });
    }

    public final void unblockUser(String userId) {
        // Deletes that same entry; no completion listener is attached, so a failed removal goes
        // unnoticed here.
        chatRef.child(AccountClient.getInstance().getUserId()).child(userId).removeValue();
    }

    public final void isBlocked(String userId, final BlockCallback callback) {
        // The two ids go in the opposite order from blockUser and unblockUser. On error the
        // callback is called with false.
        chatRef.child(userId).child(AccountClient.getInstance().getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
                callback.onResult(false);
            }
        });
    }

    public interface BlockCallback {
        void onResult(boolean result);
    }
}
