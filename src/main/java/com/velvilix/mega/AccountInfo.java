/*
 * Holds the account id, nickname and avatar URL given at construction. The class has no setters,
 * so only the constructor assigns the fields, and the three getters and toString read them back.
 */
package com.velvilix.mega;

/**
 * 账号信息类
 */
public final class AccountInfo {
    private String productAccountId;
    private String nickname;
    private String avatarUrl;

    /**
     * 构造一个账号信息
     * @param productAccountId 账号id
     * @param nickname         昵称
     * @param avatarUrl        头像地址
     */
    public AccountInfo(final String productAccountId, final String nickname, final String avatarUrl) {
        this.productAccountId = productAccountId;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    /**
     * 账号id
     *
     * @return 产品账号
     */
    public final String getProductAccountId() {
        return productAccountId;
    }

    /**
     * 昵称
     *
     * @return 昵称
     */
    public final String getNickname() {
        return nickname;
    }

    /**
     * 头像，url地址
     *
     * @return 头像
     */
    public final String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public final String toString() {
        // Prints each field in single quotes, so a null field shows as the text null, for example
        // LeoMegaAccountInfo{mProductAccountId='null', ...}.
        return "LeoMegaAccountInfo{" +
                "mProductAccountId='" + productAccountId + '\'' +
                ", mNickname='" + nickname + '\'' +
                ", mAvatarUrl='" + avatarUrl + '\'' +
                '}';
    }
}
