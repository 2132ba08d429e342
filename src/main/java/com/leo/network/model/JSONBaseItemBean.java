package com.leo.network.model;

import java.util.List;

public class JSONBaseItemBean {
    public String id ;//	String	可公开, 文件哈希值， 作为文件在服务器的唯一标识
    public String name ;//	String	可公开, 文件名称
    public String desc ;//	String	可公开, 文件描述
    public boolean liked ;//	boolean	可公开, 当前用户是否赞过
    public String owner ;//	String	可公开, 文件创建用户昵称
    public String hash ;//	String	可公开，栋目头像hash值
    public String avatar ;//	String	可公开, 栋目头像地址，这个地址是原始底图，若要用作缩略图，请剪裁
    public String thumb ;//	String	可公开, 文件缩略图
    public String file ;//	String	可公开，文件存储地址
    public int type ;    //	int	可公开, 文件类型
    /**
     * Width comes first and height second, so [320, 480] is 320 wide and 480 tall. The list
     * reference is null if nothing sets it.
     */
    public List<Integer> wh;//	List	可公开, 文件或视频宽高，在JSON定义中是[320, 480]这样的字段
    /**
     * A long holds byte counts above 2,147,483,647.
     */
    public long length ;//	int	可公开, 文件字节数
    public long video_length;//	seconds	可公开, 视频时长
    public int nLike ;//	int	可公开, 赞数
    public int nSave ;//	int	可公开, 收藏人数
    public int nShare ;//	int	可公开, 分享数
    public String ownerId ;//	String	可公开, 文件创建者ID
    /**
     * In seconds, so multiply by 1000 before passing it to java.util.Date, which counts
     * milliseconds.
     */
    public long tsUpload ;//	seconds	可公开, 上传时间
}
