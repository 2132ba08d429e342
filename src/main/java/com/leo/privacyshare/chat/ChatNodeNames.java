/*
 * Holds the root node names for the chat database and picks them once when the class loads: debug
 * builds get test- prefixed names and other builds get the plain names, so the two builds keep
 * their chat data under separate nodes.
 */
package com.leo.privacyshare.chat;

import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.AppCommonUtils;

/**
 * Class loading calls App.getInstance(), so the application instance must exist before any field
 * is first read, for example by the ChatBlockManager or ChatMessageRepository constructors.
 */
public final class ChatNodeNames {
    public static String messageNode;
    public static String recentNode;
    public static String userNode;
    public static String groupNode;
    public static String forbidNode;
    public static String sessionNode;

    static {
        // 测试节点
        if (AppCommonUtils.isDebug(App.getInstance().getApplicationContext())) {
            messageNode = "test-message";
            recentNode = "test-recent";
            userNode = "test-user";
            groupNode = "test-group";
            forbidNode = "test-forbid";
            sessionNode = "test-session";
        } else {
            // 正式节点
            messageNode = "message";
            recentNode = "recent";
            userNode = "user";
            groupNode = "group";
            forbidNode = "forbid";
            sessionNode = "session";
        }
    }

}
