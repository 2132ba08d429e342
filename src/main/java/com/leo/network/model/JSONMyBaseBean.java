package com.leo.network.model;

public class JSONMyBaseBean {
    public String id ;//	String	可公开, 栋目ID， 作为文件在服务器的唯一标识
    /**
     * Kept as a String. getBaseDetailByCode takes the same value as its code query.
     */
    public String code ;//	String	可公开, 邀请码，作为房间号给其他用户查看，10进制数字
    public boolean authUpload ;//	boolean	可公开, 是否启用授权上传，true: 启用授权上传，普通用户上传需要审核。
    public boolean authPublic ;//	boolean	可公开, 是否对公众授权，true: 无需账号直接可以访问，false：必须获取授权
    public String owner ;//	String	非公开, 创建用户昵称
    public String ownerId ;//	String	非公开, 创建用户ID
    public String avatar ;//	String	可公开,等同创建者头像
    public String nickName;
    public int baseType ;//	int	可公开, 标识分类
    public String thumb;//	String	非公开,栋目头像
    public String desc ;//	String	可公开, 栋目描述
    public String name ;//	String	可公开, 栋目名称
    public int nUsers ;//	int	非公开, 好友总数
    public int nSaved ;//	int	非公开, 收藏总数
    public int nFiles ;//	int	非公开, 文件总数
    public int nVisitors ;//	int	非公开, 访客总数
    public int mode ;//	int	非公开, 操作权限（普通用户，管理员，创建者）
    /**
     * An unset int reads as 0, which is the first listed kind.
     */
    public int file_type ;    //	int	可公开, 0 -> 栋目 | 1 -> 网盘  | 2 -> 相册
    public int needShare;
    public int authRole;
    public int star;
}
