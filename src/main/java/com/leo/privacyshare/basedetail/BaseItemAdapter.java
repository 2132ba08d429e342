/*
 * Feeds a RecyclerView one mixed list of content rows, native ad rows and an optional trailing
 * loading footer. Each row is wrapped in an AdapterItem whose viewType drives view creation and
 * binding. setItems resets the list and the ad state, and appendItems adds pages in front of the
 * footer. showAdAt inserts ad rows at given positions and defers a position the list cannot reach
 * yet until the next appendItems. Two ad loaders share one listener that, once an ad loads, finds
 * its row and rebinds it. Clicks on content rows go to an OnItemActionListener along with the
 * row's BaseItem.
 */
package com.leo.privacyshare.basedetail;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.nativead.NativeAdFactory;
import com.leo.ad.nativead.impl.EmptyAdListener;
import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "BaseItemAdapter";

    /**
     * Single source of positions for the RecyclerView. Ad rows and the footer take indexes just
     * like content rows, so every position counts all three kinds.
     */
    private List<AdapterItem> items = new ArrayList<>();
    private Map<Integer, Ad2> adsByPosition = new HashMap<>();
    /**
     * Positions already passed to showAdAt; a repeated request is ignored until setItems clears
     * this set.
     */
    private Set<Integer> requestedPositions = new HashSet<>();
    /**
     * Position of one deferred ad row, or -1 for none. A newer deferral overwrites an older one.
     */
    private int pendingAdPosition = -1;

    /**
     * Handles loads from both loaders. It looks for the ad row holding this exact ad and refreshes
     * only that row, so onBindViewHolder attaches the ad. An ad whose row is no longer in the list
     * is ignored.
     */
    private EmptyAdListener adListener = new EmptyAdListener() {
        @Override
        public void onAdLoaded(Ad2 ad, AdError2 adError) {
            super.onAdLoaded(ad, adError);

            int pos = -1;
            for (AdapterItem item : items) {
                if (item.viewType == AdapterItem.TYPE_AD
                        && ad.equals(item.ad)) {
                    // indexOf finds this same wrapper, because AdapterItem keeps Object's identity
                    // equals.
                    pos = items.indexOf(item);
                    break;
                }
            }

            if (pos != -1) {
                notifyItemChanged(pos);
            }
        }
    };

    /**
     * Set by addFooter and cleared when the footer row goes away; it is the view wrapped by the
     * footer holder.
     */
    private View footerView;
    /**
     * Taken from the footer layout when its holder is created and null until then, so the
     * animation methods do nothing before that point.
     */
    private AnimationDrawable footerAnimation;

    protected ImageOptions imageOptions;
    protected ImageLoader imageLoader;
    private int screenWidth;
    private OnItemActionListener itemListener;

    private BaseNativeAd2 otherAdLoader;
    private BaseNativeAd2 firstAdLoader;

    public BaseItemAdapter() {

        imageOptions = com.leo.privacyshare.utils.ImageOptions.fadeOptions();
        imageLoader = ImageLoader.getInstance();

        screenWidth = NumberFormatUtils.getScreenWidth();

        // Loader 2 serves every ad position except 3. Loader 1 serves position 3 only (see
        // showAdAt). Both report loads to the same listener.
        otherAdLoader = NativeAdFactory.create(2);
        firstAdLoader = NativeAdFactory.create(1);

        firstAdLoader.setListener(adListener);
        otherAdLoader.setListener(adListener);
    }

    /**
     * Wraps each BaseItem in a content row, keeping the order; ad and footer rows are never made
     * here.
     */
    private List<AdapterItem> toItems(List<BaseItem> members) {
        List<AdapterItem> data = new ArrayList<>();

        for (BaseItem member : members) {
            data.add(new AdapterItem(member));
        }

        return data;
    }

    /**
     * Adds a page of content rows. With a footer, the rows go just before it so it stays last:
     * with 9 content rows plus the footer and 5 new rows, they land at 9 to 13 and the notify
     * starts at 15 - 1 - 5 = 9. Without a footer, a page added to an empty list gets a full
     * refresh and later pages get a range insert at the end.
     */
    public void appendItems(List<BaseItem> members) {
        AppLog.debug(TAG, "size = " + members.size());

        List<AdapterItem> data = toItems(members);

        if (footerView != null) {
            items.addAll(getItemCount() - 1, data);
            notifyItemRangeInserted(getItemCount() - 1 - data.size(), data.size());
        } else {
            items.addAll(data);
            if (items.size() > data.size()) {
                notifyItemRangeInserted(getItemCount() - data.size(), data.size());
            } else {
                notifyDataSetChanged();
            }
        }

        // The retry always goes through insertAdAt, so it uses loader 2 and the
        // "ad.baseflow.other" setting even when the deferred position is 3.
        if (pendingAdPosition != -1) {
            AppLog.debug(TAG, "ad position : " + pendingAdPosition);
            insertAdAt(pendingAdPosition);
        }
    }

    /**
     * Replaces all rows. It releases both loaders' ads, forgets requested and pending ad
     * positions, and drops the footer. A footer and ads come back only after new addFooter and
     * showAdAt calls.
     */
    public void setItems(List<BaseItem> members) {

        if (firstAdLoader != null) {
            firstAdLoader.releaseAll();
        }

        if (otherAdLoader != null) {
            otherAdLoader.releaseAll();
        }

        requestedPositions.clear();
        pendingAdPosition = -1;
        items.clear();

        footerView = null;

        List<AdapterItem> adapterItems = toItems(members);
        items.addAll(adapterItems);

        notifyDataSetChanged();
    }

    /**
     * Removes the first content row whose BaseItem is this same object, since BaseItem keeps
     * identity equals, and skips ad and footer rows. Then, if fewer than 10 rows remain and a
     * footer exists, the last row is dropped as the footer. After that removal, items.size()
     * equals the footer's old index.
     */
    public void removeItem(BaseItem member) {
        for (AdapterItem item : items) {
            if (item.item == null) {
                continue;
            }

            if (item.item.equals(member)) {
                int pos = items.indexOf(item);
                items.remove(pos);
                notifyItemRemoved(pos);
                break;
            }
        }

        if (items.size() < 10) {
            if (footerView != null) {
                items.remove(items.size() - 1);
                notifyItemRemoved(items.size());
                footerView = null;
            }
        }
    }

    /**
     * The footer holder wraps footerView, so addFooter must have set it before a footer row is
     * created. Ad rows get a new empty RelativeLayout that a loader later fills. Any other view
     * type throws IllegalStateException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case AdapterItem.TYPE_ITEM:
                View view = View.inflate(App.getInstance(), R.layout.view_base_grid_item, null);
                vh = new ItemViewHolder(view);
                break;

            case AdapterItem.TYPE_AD:
                RelativeLayout container = new RelativeLayout(App.getInstance());
                vh = new AdViewHolder(container);
                break;

            case AdapterItem.TYPE_FOOTER:
                vh = new FooterViewHolder(footerView);
                break;

            default:
                throw new IllegalStateException("no this type");
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case AdapterItem.TYPE_ITEM:
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;

                final BaseItem item = items.get(position).item;
                imageLoader.displayImage(item.avatar, itemHolder.avatarView, imageOptions);
                itemHolder.nameView.setText(item.name);
                itemHolder.timeView.setText(TimeUtils.formatTime(item.uploadTime));
                // Drives both the owner mark and the add-description prompt below; ownerId must be
                // non-null here.
                boolean isMyself = item.ownerId.equals(AccountClient.getInstance().getAccount().getUserId());

                if (isMyself) {
                    itemHolder.ownerMark.setImageResource(R.drawable.ic_base_me);
                } else {
                    itemHolder.ownerMark.setImageResource(R.drawable.ic_base_others);
                }

                // The image URI is "networkcrypto" plus the path from its first ':' onward, taken
                // from file for videos and from thumb otherwise. For example, "abc:/p/1.jpg"
                // becomes "networkcrypto:/p/1.jpg". The path must contain ':', because indexOf
                // would return -1 and substring(-1) throws.
                String thumb;
                if (item.type == BaseItem.ItemType.VIDEO) {
                    thumb = "networkcrypto" + item.file.substring(item.file.indexOf(':'));
                } else {
                    thumb = "networkcrypto" + item.thumb.substring(item.thumb.indexOf(':'));
                }

                // The tag records the latest URI requested for this possibly recycled view, so
                // onLoadingComplete can tell a load from an earlier bind apart.
                itemHolder.thumbnail.setTag(thumb);
                imageLoader.displayImage(thumb, itemHolder.thumbnail, imageOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        itemHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        itemHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                        SdkWrapper.onEvent("base_file_fail");

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // CENTER_CROP is applied only when the finished URI still matches the tag,
                        // so a stale load does not change the current row. While loading or after
                        // a failure the image uses FIT_XY, and each failure is reported as a
                        // "base_file_fail" event.
                        if (imageUri.equals(itemHolder.thumbnail.getTag().toString())) {
                            itemHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                // Photos and documents show their own icon; every other type, VIDEO included,
                // hides it.
                if (item.type == BaseItem.ItemType.PHOTO) {
                    itemHolder.typeIcon.setVisibility(View.VISIBLE);
                    itemHolder.typeIcon.setImageResource(R.drawable.ic_base_list_picture);
                } else if (item.type == BaseItem.ItemType.DOCUMENT) {
                    itemHolder.typeIcon.setVisibility(View.VISIBLE);
                    itemHolder.typeIcon.setImageResource(R.drawable.ic_base_list_document);
                } else {
                    itemHolder.typeIcon.setVisibility(View.GONE);
                }

                AppLog.verbose(TAG, "w = " + item.width + " h = " + item.height);

                // fit the thumbnail to the screen width, never taller than that width
                View thumbView = itemHolder.thumbnail;
                ViewGroup.LayoutParams layoutParams = thumbView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The height keeps the item's aspect ratio, computed in float: a 1000x500 item on
                // a 1080-wide screen gets 540. A zero width or height gives a square of
                // screenWidth.
                if (item.height != 0 && item.width != 0) {
                    layoutParams.height = (int) ((float) item.height * screenWidth / item.width);
                } else {
                    layoutParams.height = screenWidth;
                }
                boolean clipped;
                // A taller result is capped and flagged: 1000x2000 gives 2160, which is capped to
                // 1080, and the expand hint is shown.
                if (layoutParams.height > screenWidth) {
                    layoutParams.height = screenWidth;
                    clipped = true;
                } else {
                    clipped = false;
                }
                thumbView.setLayoutParams(layoutParams);

                if (clipped) {
                    itemHolder.expandHint.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.expandHint.setVisibility(View.GONE);
                }

                itemHolder.descriptionView.setText(item.description);

                // The add-description prompt replaces the text only for the logged-in owner of an
                // item with no description. Otherwise the description view is shown only when
                // there is text.
                if (AccountClient.getInstance().isLoggedIn()
                        && TextUtils.isEmpty(item.description)
                        && isMyself) {
                    itemHolder.addDescriptionView.setVisibility(View.VISIBLE);
                    itemHolder.descriptionView.setVisibility(View.GONE);
                } else {
                    itemHolder.addDescriptionView.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(item.description)) {
                        itemHolder.descriptionView.setVisibility(View.GONE);
                    } else {
                        itemHolder.descriptionView.setVisibility(View.VISIBLE);
                    }
                }

                itemHolder.downloadCountView.setText(NumberFormatUtils.formatCount(item.saveCount));
                itemHolder.shareCountView.setText(NumberFormatUtils.formatCount(item.shareCount));
                itemHolder.likeCountView.setText(NumberFormatUtils.formatCount(item.likeCount));

                // Liked items use ic_base_unliked; all others use ic_base_like.
                int drawableRes = R.drawable.ic_base_like;
                if (item.liked) {
                    drawableRes = R.drawable.ic_base_unliked;
                }

                // The cast needs a bitmap resource. setBounds is required because
                // setCompoundDrawables draws with the drawable's own bounds.
                BitmapDrawable likeDrawable =
                        (BitmapDrawable) App.getInstance().getResources().getDrawable(drawableRes);

                likeDrawable.setBounds(0, 0, likeDrawable.getBitmap().getWidth(), likeDrawable.getBitmap().getHeight());
                itemHolder.likeCountView.setCompoundDrawables(likeDrawable, null, null, null);

                ItemViewHolder holder1 = (ItemViewHolder) holder;
                holder1.positionView.setText(String.valueOf(position));

                break;
            case AdapterItem.TYPE_AD:
                // The container is handed to whichever loader reports this ad as shown. The
                // listener's notifyItemChanged after a load runs this bind again.
                Ad2 ad = items.get(position).ad;

                if(ad != null) {
                    if (otherAdLoader.isShown(ad)) {
                        otherAdLoader.attachContainer(ad, (RelativeLayout) holder.itemView);
                    }

                    if (firstAdLoader.isShown(ad)) {
                        firstAdLoader.attachContainer(ad, (RelativeLayout) holder.itemView);
                    }
                }

                break;
            case AdapterItem.TYPE_FOOTER:

                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Treats a null list as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        AdapterItem item = items.get(position);
        return item.viewType;
    }

    /**
     * Appends the footer as the last row; appendItems, removeItem and removeFooter rely on it
     * staying last.
     */
    public void addFooter(View view) {
        footerView = view;
        items.add(new AdapterItem(AdapterItem.TYPE_FOOTER));
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Stops the animation first, then removes the last row as the footer only when a footer is
     * present.
     */
    public void removeFooter() {

        if (footerAnimation != null) {
            footerAnimation.stop();
        }

        if (footerView != null) {
            int pos = items.size() - 1;
            items.remove(pos);
            footerView = null;
            notifyItemRemoved(pos);
        }
    }

    public void startAnimation() {
        if (footerAnimation != null) {
            footerAnimation.start();
        }
    }

    public void stopAnimation() {
        if (footerAnimation != null) {
            footerAnimation.stop();
        }
    }

    public boolean isAnimating() {
        return footerAnimation == null ? false : footerAnimation.isRunning();
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        itemListener = listener;
    }

    /**
     * Requests an ad row at an adapter position, at most once per position between setItems calls.
     * Position 3 uses loader 1 and needs "ad.baseflow.first" to be 1; every other position goes to
     * insertAdAt. If the setting is off, the position is still marked as requested, so it is not
     * tried again.
     */
    public void showAdAt(int position) {

        if (!requestedPositions.contains(position)) {
            requestedPositions.add(position);
        } else {
            return;
        }

        AppLog.debug(TAG, "position = " + position);

        if (position == 3) {
            if (PrefsUtils.getInt("ad.baseflow.first") == 1) {
                // A position past the end, or equal to the size while a footer is last, would put
                // the ad after the footer, so it waits in pendingAdPosition. For example, with 5
                // content rows plus the footer (size 6), positions 6 and 7 are both deferred.
                if (position > items.size() || (footerView != null && position == items.size())) {
                    pendingAdPosition = position;
                } else {
                    pendingAdPosition = -1;

                    Ad2 ad = firstAdLoader.load();
                    adsByPosition.put(position, ad);

                    AdapterItem item = new AdapterItem(ad);
                    // Inserting shifts every later row, the footer included, down by one.
                    items.add(position, item);
                    notifyItemInserted(position);
                }
            }
        } else {
            insertAdAt(position);
        }
    }

    /**
     * Applies the same placement rule as position 3 in showAdAt, but with loader 2 and the
     * "ad.baseflow.other" setting. A successful insert clears any pending position.
     */
    private void insertAdAt(int position) {
        if (PrefsUtils.getInt("ad.baseflow.other") == 1) {
            if (position > items.size() || (footerView != null && position == items.size())) {
                pendingAdPosition = position;
            } else {
                pendingAdPosition = -1;

                Ad2 ad = otherAdLoader.load();
                adsByPosition.put(position, ad);

                AdapterItem item = new AdapterItem(ad);
                items.add(position, item);
                notifyItemInserted(position);
            }
        }
    }

    /**
     * Releases both loaders' ads without touching rows, so ad rows stay in items.
     */
    public void destroyAds() {
        if (otherAdLoader != null) {
            otherAdLoader.releaseAll();
        }

        if (firstAdLoader != null) {
            firstAdLoader.releaseAll();
        }
    }

    /**
     * Holds the views of one content row. Avatar, name, time, owner mark, thumbnail,
     * add-description and the three counters all route their clicks through onClick. The type
     * icon, expand hint and description text get no click listener.
     */
    final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView avatarView;
        TextView nameView;
        TextView timeView;
        ImageView ownerMark;
        ImageView thumbnail;
        ImageView typeIcon;
        View expandHint;
        TextView descriptionView;
        TextView addDescriptionView;
        TextView downloadCountView;
        TextView shareCountView;
        TextView likeCountView;

        TextView positionView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.list_item_image_avatar);
            avatarView.setOnClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.base_list_item_account_name);
            nameView.setOnClickListener(this);
            timeView = (TextView) itemView.findViewById(R.id.time);
            timeView.setOnClickListener(this);
            ownerMark = (ImageView) itemView.findViewById(R.id.base_list_details);
            ownerMark.setOnClickListener(this);
            thumbnail = (ImageView) itemView.findViewById(R.id.base_list_item_photo);
            thumbnail.setOnClickListener(this);
            typeIcon = (ImageView) itemView.findViewById(R.id.base_list_item_play_icon);
            expandHint = itemView.findViewById(R.id.base_list_expand_hint);
            descriptionView = (TextView) itemView.findViewById(R.id.base_list_item_description);
            addDescriptionView = (TextView) itemView.findViewById(R.id.add_description);
            addDescriptionView.setOnClickListener(this);
            downloadCountView = (TextView) itemView.findViewById(R.id.base_list_item_download_count);
            downloadCountView.setOnClickListener(this);
            shareCountView = (TextView) itemView.findViewById(R.id.base_list_item_share_count);
            shareCountView.setOnClickListener(this);
            likeCountView = (TextView) itemView.findViewById(R.id.base_list_item_like_count);
            likeCountView.setOnClickListener(this);

            positionView = (TextView) itemView.findViewById(R.id.position);
        }

        @Override
        public void onClick(View v) {
            // Ignores the click when there is no listener or the holder has no adapter position,
            // for example during removal. Otherwise it maps the view id to one callback with the
            // row's BaseItem. Avatar, name and time share onAccountClick, and only the download
            // callback also gets the position.
            if (itemListener == null) {
                return;
            }

            final int id = v.getId();
            final int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }

            switch (id) {
                case R.id.list_item_image_avatar:
                case R.id.base_list_item_account_name:
                case R.id.time:
                    itemListener.onAccountClick(v, items.get(pos).item);
                    break;

                case R.id.base_list_details:
                    itemListener.onOptionClick(v, items.get(pos).item);
                    break;

                case R.id.base_list_item_photo:
                    itemListener.onContentClick(v, items.get(pos).item);
                    break;

                case R.id.add_description:
                    itemListener.onAddDescriptionClick(v, items.get(pos).item);
                    break;

                case R.id.base_list_item_download_count:
                    itemListener.onDownloadClick(v, items.get(pos).item, pos);
                    break;

                case R.id.base_list_item_share_count:
                    itemListener.onShareClick(v, items.get(pos).item);
                    break;

                case R.id.base_list_item_like_count:
                    itemListener.onLikeClick(v, items.get(pos).item);
                    break;

                default:
                    break;
            }
        }
    }

    private final class AdViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            adContainer = (RelativeLayout) itemView;
        }
    }

    /**
     * Stores the footer's AnimationDrawable in the adapter. The progress image in the footer
     * layout must carry an AnimationDrawable, or the cast throws.
     */
    private final class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public FooterViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            ImageView image = (ImageView) view.findViewById(R.id.refresh_bottom_progressImageView);
            BaseItemAdapter.this.footerAnimation = (AnimationDrawable) image.getDrawable();
        }
    }

    public static interface OnItemActionListener {
        public void onOptionClick(View view, BaseItem member);
        public void onAccountClick(View view, BaseItem member);
        public void onContentClick(View view, BaseItem member);
        public void onAddDescriptionClick(View view, BaseItem member);
        public void onDownloadClick(View view, BaseItem member, int pos);
        public void onShareClick(View view, BaseItem member);
        public void onLikeClick(View view, BaseItem member);
    }

    /**
     * One row of items. Content rows set item, ad rows set ad, and the footer row sets neither,
     * which is why removeItem skips rows with a null item.
     */
    private final class AdapterItem {

        private static final int TYPE_ITEM = 1;
        private static final int TYPE_AD = 2;
        private static final int TYPE_FOOTER = 3;

        private int viewType;
        private BaseItem item;
        private Ad2 ad;

        private AdapterItem(int type) {
            viewType = type;
        }

        public AdapterItem(BaseItem item) {
            viewType = TYPE_ITEM;
            this.item = item;
        }

        public AdapterItem(Ad2 ad) {
            viewType = TYPE_AD;
            this.ad = ad;
        }
    }
}
