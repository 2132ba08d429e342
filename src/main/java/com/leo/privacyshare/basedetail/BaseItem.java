/*
 * Holds one shared file entry (photo, video or document) with its owner, counters and flags, built
 * from either a network JSON bean or a BaseResourceModel. Both constructors pass the source's
 * numeric type through ItemType.fromCode and multiply the upload time by 1000. fromModels maps a
 * whole model list at once.
 */
package com.leo.privacyshare.basedetail;

import com.leo.network.model.JSONBaseItemBean;
import com.leo.privacyshare.base.BaseResourceModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class BaseItem implements Serializable {

    /**
     * Internal kind constants kept in type; the adapter compares against them to pick the
     * thumbnail source and the type icon.
     */
    public static final class ItemType {
        public static final int PHOTO = 1;
        public static final int VIDEO = 2;
        public static final int DOCUMENT = 3;

        private static final int[] VALUES = new int[]{PHOTO, VIDEO, DOCUMENT};

        /**
         * Maps a source type code to a kind: 0 gives VIDEO, 1 gives PHOTO and 3 gives DOCUMENT.
         * Anything else, including 2 and negative codes, falls back to VIDEO. So source code 1
         * agrees with the constant PHOTO, but source code 0 becomes VIDEO, whose constant is 2.
         */
        public static int fromCode(int type) {
            switch (type) {
                case 0:
                    return VIDEO;
                case 1:
                    return PHOTO;
                case 3:
                    return DOCUMENT;
                default:
                    return VIDEO;
            }
        }
    }

    public String description;// 描述
    public int type;// 类型，取值见 ItemType
    public String file;// 原始文件路径
    public String id;// ID
    public String thumb;// 图片截图路径
    public String name;// 文件名
    public String hash;// 文件HASH
    /**
     * Starts as an empty string. The adapter calls equals on it when binding, so it must not be
     * null by then.
     */
    public String ownerId = "";// 所有者ID
    public String owner;// 所有者
    public boolean commentable = false;// 是否可以评论
    public boolean downloadable = false;// 是否可被下载
    public long uploadTime;// 上传时间
    public int width = 0;// 宽
    public int height = 0;// 高
    public long likeCount = 0;// 喜欢总数
    public long saveCount = 0;// 下载总数
    public long videoLength = 0;// 视频长度
    public long length = 0;// 文件长度
    public long shareCount = 0;// 分享数
    public String avatar = "";// 头像
    public boolean liked = false;// 喜欢
    public boolean shareable = false;// 是否分享
    public boolean favorited = false;// 是否收藏

    public BaseItem() {
    }

    public BaseItem(JSONBaseItemBean baseItemBean) {
        this.description = baseItemBean.desc;
        this.type = ItemType.fromCode(baseItemBean.type);
        this.file = baseItemBean.file;
        this.id = baseItemBean.id;
        this.thumb = baseItemBean.thumb;
        this.name = baseItemBean.name;
        this.hash = baseItemBean.hash;
        this.ownerId = baseItemBean.ownerId;
        this.owner = baseItemBean.owner;
        // The L suffix keeps the multiplication in long arithmetic; for example, 1500 is stored as
        // 1500000.
        this.uploadTime = baseItemBean.tsUpload * 1000L;
        // wh must hold at least two entries, width first and height second, or get throws. Zero
        // values are kept and make the adapter fall back to a square thumbnail.
        this.width = baseItemBean.wh.get(0);
        this.height = baseItemBean.wh.get(1);
        this.likeCount = baseItemBean.nLike;
        this.saveCount = baseItemBean.nSave;
        this.videoLength = baseItemBean.video_length;
        this.length = baseItemBean.length;
        this.shareCount = baseItemBean.nShare;
        this.avatar = baseItemBean.avatar;
        this.liked = baseItemBean.liked;
    }

    /**
     * This source sets no owner, width, height or avatar. Width and height stay 0, and the list
     * then shows a square thumbnail.
     */
    public BaseItem(BaseResourceModel baseResourceModel) {
        this.description = baseResourceModel.mDesc;
        this.type = ItemType.fromCode(baseResourceModel.mType);
        this.file = baseResourceModel.mFile;
        this.hash = baseResourceModel.mHash;
        this.id = baseResourceModel.mId;
        this.thumb = baseResourceModel.mThumb;
        this.name = baseResourceModel.mName;
        this.ownerId = baseResourceModel.mUid;
        this.uploadTime = baseResourceModel.mTsUpload * 1000L;
        this.likeCount = baseResourceModel.mLikeCount;
        this.saveCount = baseResourceModel.mSaveCount;
        this.videoLength = baseResourceModel.mVideoLength;
        this.length = baseResourceModel.mLength;
        this.shareCount = baseResourceModel.mShareCount;
        this.liked = baseResourceModel.mLiked;
    }

    /**
     * Always returns a new modifiable list and never null; it is empty for null or empty input.
     * Each model becomes one BaseItem, in the same order.
     */
    public static List<BaseItem> fromModels(List<BaseResourceModel> baseResourceModels) {

        List<BaseItem> baseItems = new ArrayList<>();

        if (baseResourceModels == null || baseResourceModels.isEmpty()) {
            return baseItems;
        }

        for (BaseResourceModel model : baseResourceModels) {
            baseItems.add(new BaseItem(model));
        }

        return baseItems;
    }
}
