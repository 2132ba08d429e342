/*
 * Bundles a login result: the platform type, an AccountInfo, the session id, session expiry, sid
 * sequence number, and the platform token and secret, all set once by a constructor. Getters exist
 * for the account info, platform type and session id, and toString prints every field.
 */
package com.velvilix.mega;

/**
 * 账号实体
 */
public final class AccountProxy {
    /**
     * Null when the one-argument constructor is used.
     */
    private AccountInfo accountInfo;
    private AccountManager.SnsType snsType;
    private String sessionId;
    private long sessionExpires;
    private long sidSeq;
    private String snsAccessToken;
    private String snsTokenSecret;

    /**
     * 构造一个账号实体
     *
     * @param snsType        平台类型
     * @param accountInfo    账号信息实体
     * @param sessionId      会话id，sid
     * @param sessionExpires 会话有效期
     * @param sidSeq         sid序列号
     * @param snsToken       平台token
     * @param snsSecret      平台secret
     */
    public AccountProxy(final AccountManager.SnsType snsType, final AccountInfo accountInfo,
                        final String sessionId, final long sessionExpires, final long sidSeq,
                        final String snsToken, final String snsSecret) {
        this.snsType = snsType;
        this.accountInfo = accountInfo;
        this.sessionId = sessionId;
        this.sessionExpires = sessionExpires;
        this.sidSeq = sidSeq;
        this.snsAccessToken = snsToken;
        this.snsTokenSecret = snsSecret;
    }

    /**
     * 账号信息实体
     *
     * @return 账号信息实体
     */
    public final AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * 平台类型
     *
     * @return 平台类型,参见{@link AccountManager.SnsType}
     */
    public final AccountManager.SnsType getSnsType() {
        return snsType;
    }

    /**
     * 会话 ID（sid）
     *
     * @return 会话 ID（sid）
     */
    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Sets only the platform type. accountInfo, sessionId and the two token strings stay null, and
     * sessionExpires and sidSeq stay 0, which is how toString then shows them.
     */
    public AccountProxy(final AccountManager.SnsType snsType) {
        this.snsType = snsType;
    }


    @Override
    public final String toString() {
        // Nests AccountInfo.toString inside the output, so a null accountInfo prints as
        // mLeoAccountInfo=null while the other values are quoted.
        return "LeoMegaAccountProxy{" +
                "mLeoAccountInfo=" + accountInfo +
                ", mSnsType='" + snsType + '\'' +
                ", mSessionId='" + sessionId + '\'' +
                ", mSessionExpires='" + sessionExpires + '\'' +
                ", mSidSeq='" + sidSeq + '\'' +
                ", mSnsAccessToken='" + snsAccessToken + '\'' +
                ", mSnsTokenSecret='" + snsTokenSecret + '\'' +
                '}';
    }
}
