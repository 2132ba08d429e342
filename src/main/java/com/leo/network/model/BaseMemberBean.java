package com.leo.network.model;

import java.io.Serializable;

/**
 * base成员信息
 */

public class BaseMemberBean  implements Serializable {

    public String uid ;//	String	棱目账号ID
    /**
     * name starts as an empty string, while uid and avatar start as null.
     */
    public String name = "" ;//	String	账号昵称
    public String avatar ;//	String	头像地址
    public int  gender ;//	int	性别, 0:未知, 1:男, 2:女
    public int  nSave ;//	int	保存棱目数
}
