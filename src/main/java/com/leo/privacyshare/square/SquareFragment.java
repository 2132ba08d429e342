/*
 * Shows a discovery screen: a vertical list of bases fetched for the account's country, an
 * optional grid of categories and an optional native ad handed to the same list adapter, plus
 * buttons that open an external page, a code entry screen or a retry. onViewCreated configures the
 * ImageLoader singleton, attaches a SquareAdapter over the shared bases list and then calls
 * loadData. onRefresh and changeCountry fetch again through the same SquareApi.requestSquareData
 * call. A successful response refills bases in place and notifies the adapter, records the
 * server's country, and, when categories are present, replaces classifies and builds a fresh
 * GridView backed by classifyAdapter. onDetach releases the ad loader if one was created.
 */
package com.leo.privacyshare.square;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.ad.nativead.BaseNativeAd2;
import com.leo.ad.nativead.NativeAdFactory;
import com.leo.ad.nativead.impl.EmptyAdListener;
import com.leo.ad.model.Ad2;
import com.leo.ad.model.AdError2;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageLoaderConfig;
import com.leo.imageloader.cache.CacheFileNameGenerator;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.imageloader.listener.ProcessingType;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.ClassifyBean;
import com.leo.network.response.SquareDataResponse;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.GifUtils;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.PrefsUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SquareFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    private static final String TAG = SquareFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private TextView facebookView;
    private TextView codeView;
    private RelativeLayout errorLayout;
    private RelativeLayout retryLayout;

    private SwipeRefreshLayout refreshLayout;
    private HomeActivity homeActivity;

    private SquareAdapter adapter;
    /**
     * Responses change this list in place with clear and addAll rather than replacing it, so the
     * object passed to SquareAdapter is the one being filled.
     */
    private ArrayList<SquareBase> bases = new ArrayList<>();
    /**
     * The country from the last successful response. It is an empty string before any response and
     * when the server sends none; changeCountry compares it with the stored setting.
     */
    private String country = "";
    /**
     * True while a pull-to-refresh request is pending. Both onNext and onError of that request set
     * it back to false.
     */
    private boolean refreshing = false;
    /**
     * Replaced by each response that carries categories. classifyAdapter reads this field directly
     * on every call.
     */
    private List<ClassifyBean> classifies = new ArrayList<>();
    RelativeLayout adLayout;
    /**
     * Created only on a successful loadData while the "ad.discovery.banner" preference equals 1,
     * so it may stay null until onDetach.
     */
    BaseNativeAd2 adLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a HomeActivity, and that activity serves as the context
        // for the adapter, the image loader and the settings calls.
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_square, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.square_list);
        facebookView = (TextView) view.findViewById(R.id.facebook);
        codeView = (TextView) view.findViewById(R.id.code);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_layout);
        retryLayout = (RelativeLayout) view.findViewById(R.id.square_retry_tv);
        retryLayout.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        codeView.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        com.leo.imageloader.ImageOptions options = new com.leo.imageloader.ImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Default options show the transparent placeholder while loading and cache images in
        // memory and on disk. Tasks use ProcessingType.LIFO ordering.
        ImageLoaderConfig config = new com.leo.imageloader.config.ImageLoaderBuilder(homeActivity)
                .setDefaultOptions(options)
                .setThreadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new CacheFileNameGenerator())
                .tasksProcessingOrder(ProcessingType.LIFO)
                .build();

        // The singleton is configured on each view creation. This must happen before either
        // adapter calls loadImage.
        ImageLoader.getInstance().init(config);

        LinearLayoutManager layoutManager = new LinearLayoutManager(homeActivity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SquareAdapter(homeActivity, bases);
        recyclerView.setAdapter(adapter);

        // loadData runs only after the adapter is attached, because its callback calls
        // notifyDataSetChanged on it.
        loadData();

    }

    /**
     * Suppose the last response reported "US" and the stored setting is now "IN": the strings
     * differ, so the data is fetched again. When they are equal nothing is requested.
     */
    public void changeCountry() {
        if (!country.equals(SettingsStore.getInstance().getAccountCountry())) {
            loadData();
        }
    }

    private void loadData() {
        // The error layout is hidden first so that a retry starts without it; the failure paths
        // below show it again.
        errorLayout.setVisibility(View.GONE);
        String cc = SettingsStore.getInstance().getAccountCountry();
        SquareApi.getInstance();
        SquareApi.requestSquareData(cc, new XbaseSubscriber() {

            @Override
            public void onNext(Object o) {
                OkJson json = (OkJson) o;
                super.onNext(json);

                if (json.ok) {
                    // Only a non-empty list replaces the bases, so a missing or empty list leaves
                    // the previous rows on screen.
                    if (((SquareDataResponse) json.data).mBases != null && !((SquareDataResponse) json.data).mBases.isEmpty()) {
                        bases.clear();
                        bases.addAll(((SquareDataResponse) json.data).mBases);
                    }

                    country = ((SquareDataResponse) json.data).mCountry;
                    if (country == null) {
                        country = "";
                    }
                    // The server's country is stored only when no account country exists yet, so
                    // an existing value is never overwritten here.
                    if (TextUtils.isEmpty(SettingsStore.getInstance(homeActivity).getAccountCountry())) {
                        SettingsStore.getInstance(homeActivity).setAccountCountry(country);
                    }
                    adapter.notifyDataSetChanged();
                    refreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);

                    if (((SquareDataResponse) json.data).mCateGories != null
                            && ((SquareDataResponse) json.data).mCateGories.size() > 0) {
                        classifies = ((SquareDataResponse) json.data).mCateGories;

                        // A new GridView is inflated without a parent on each response and handed
                        // to the list adapter through setClassifyView.
                        GridView gridView = (GridView) LayoutInflater.
                                from(getActivity()).inflate(R.layout.layout_classifies, null);
                        gridView.setAdapter(classifyAdapter);
                        adapter.setClassifyView(gridView);
                    }
                    // Each successful load with this preference set to 1 builds a new ad layout
                    // and loader and assigns them to the fields.
                    if (PrefsUtils.getInt("ad.discovery.banner") == 1) {
                        // loadAd
                        adLayout = (RelativeLayout) View.inflate(getActivity().getApplicationContext(), R.layout.ad_entry_layout, null);
                        adLayout.setBackgroundColor(getResources().getColor(R.color.bg_gradient_start2));
                        // Six dp of padding on every side, converted for this device.
                        int pad = DensityUtils.dpToPx(getActivity().getApplicationContext(), 6.0F);
                        adLayout.setPadding(pad, pad, pad, pad);
                        adapter.setAdView(adLayout);
                        adLoader = NativeAdFactory.create(3);
                        // When an ad arrives, the listener attaches it into adLayout, which the
                        // list adapter already holds from setAdView.
                        adLoader.setListener(new EmptyAdListener() {

                            @Override
                            public void onAdLoaded(Ad2 ad, AdError2 adError) {
                                super.onAdLoaded(ad, adError);
                                adLoader.attachContainer(ad, adLayout);
                            }
                        });
                        adLoader.load();

                    }
                } else {
                    // A response that is not ok swaps the list for the error layout, from which
                    // the retry button calls loadData again.
                    errorLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);

                    SdkWrapper.onEvent("dis_fail");
                }

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A network or parsing error takes the same path as a failed response: the list is
                // hidden and the error layout is shown.
                refreshLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.facebook) {
            // open the Facebook page

            LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
            // The lock manager is told to skip its next lock screen before control passes to
            // another app.
            lockManager.skipNextLockScreen();

            // If that package is installed, the page opens in it through an explicit component;
            // otherwise the web URL goes to any ACTION_VIEW handler. Both starts catch and log
            // exceptions, so a missing handler does not crash the fragment.
            if (AppCommonUtils.isPackageInstalled(getActivity(), "com.facebook.katana")) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse("fb://page/1000000000000000"));
                facebookIntent.setComponent(new ComponentName("com.facebook.katana",
                        "com.facebook.katana.IntentUriHandler"));
                facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(facebookIntent);
                } catch (Exception e) {
                    AppLog.error(TAG, "jumpFacebook appInstalled start error: " + e);
                }
            } else {
                Intent googlePlayStore = new Intent(Intent.ACTION_VIEW);
                googlePlayStore.setData(Uri.parse("https://www.facebook.com/Example-Page-1000000000000000/"));
                googlePlayStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(googlePlayStore);
                } catch (Exception e) {
                    AppLog.error(TAG, "jumpFacebook not appInstalled start error: " + e);
                }
            }

            // The event is sent whether or not either activity actually started.
            SdkWrapper.onEvent("dis_findcode");
        } else if (v.getId() == R.id.code) {

            startActivity(new Intent(getActivity(), InputBaseCodeActivity.class));
            // The transition override must follow startActivity so it applies to that launch.
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_stay);
            SdkWrapper.onEvent("dis_code");

        } else if (v.getId() == R.id.square_retry_tv) {
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        // A second pull while a request is pending is ignored. Unlike loadData, a failed response
        // here does not show the error layout, and no ad is loaded.
        if (!refreshing) {
            refreshing = true;
            SdkWrapper.onEvent("dis_refresh");
            String cc = SettingsStore.getInstance().getAccountCountry();
            SquareApi.getInstance();
            SquareApi.requestSquareData(cc, new XbaseSubscriber() {

                @Override
                public void onNext(Object o) {
                    OkJson json = (OkJson) o;
                    super.onNext(json);
                    // The spinner and the flag are reset before json.ok is checked, so a failed
                    // response still allows the next pull.
                    refreshLayout.setRefreshing(false);
                    refreshing = false;
                    if (json.ok) {
                        if (((SquareDataResponse) json.data).mBases != null && !((SquareDataResponse) json.data).mBases.isEmpty()) {
                            bases.clear();
                            bases.addAll(((SquareDataResponse) json.data).mBases);
                        }

                        country = ((SquareDataResponse) json.data).mCountry;
                        if (country == null) {
                            country = "";
                        }
                        if (TextUtils.isEmpty(SettingsStore.getInstance(homeActivity).getAccountCountry())) {
                            SettingsStore.getInstance(homeActivity).setAccountCountry(country);
                        }
                        adapter.notifyDataSetChanged();
                        refreshLayout.setVisibility(View.VISIBLE);
                        refreshLayout.setRefreshing(false);
                        if (((SquareDataResponse) json.data).mCateGories != null
                                && ((SquareDataResponse) json.data).mCateGories.size() > 0) {
                            classifies = ((SquareDataResponse) json.data).mCateGories;

                            GridView gridView = (GridView) LayoutInflater.
                                    from(getActivity()).inflate(R.layout.layout_classifies, null);
                            gridView.setAdapter(classifyAdapter);
                            adapter.setClassifyView(gridView);
                        }
                    } else {

                        SdkWrapper.onEvent("dis_fail");
                    }

                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    refreshing = false;
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Caches the views of one category cell; getView stores an instance as the convertView tag so
     * recycled cells skip findViewById.
     */
    private final class ClassifyHolder extends RecyclerView.ViewHolder {

        private GifImageView iconView;
        private TextView twoLine2;
        private View line2;

        public ClassifyHolder(View itemView) {
            super(itemView);
            iconView = (GifImageView) itemView.findViewById(R.id.two_icon2);
            twoLine2 = (TextView) itemView.findViewById(R.id.two_line2);
            line2 = itemView.findViewById(R.id.line2);
        }

    }

    /**
     * Backs every category grid. Because it reads the classifies field on each call, a grid built
     * from a new response sees the new list.
     */
    private BaseAdapter classifyAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return classifies.size();
        }

        @Override
        public Object getItem(int position) {
            return classifies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassifyHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.two_cover_item, null);
                // If the screen is 1080 px wide and dpToPx gives 60 for 20 dp, each cell is (1080
                // − 60) / 3 = 340 px wide and 80 dp tall, three to a row.
                int itemWidth = (getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(parent.getContext(), 20.0F))/3;
                int itemHeight = DensityUtils.dpToPx(parent.getContext(), 80.0F);
                convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                holder = new ClassifyHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ClassifyHolder) convertView.getTag();
            }

            final ClassifyBean bean = (ClassifyBean) classifies.get(position);
            // An empty name hides both the label and its line, leaving only the icon.
            if (!TextUtils.isEmpty(bean.getmClassifyName())) {
                holder.twoLine2.setText(bean.getmClassifyName());

                holder.line2.setVisibility(View.VISIBLE);
                holder.twoLine2.setVisibility(View.VISIBLE);
            } else {
                holder.line2.setVisibility(View.GONE);
                holder.twoLine2.setVisibility(View.GONE);
            }

            final String url = bean.getmClassifyUrl();
            AppLog.verbose(TAG, "url = " + url);

            final GifImageView thumb = holder.iconView;

            // The url is stored as the tag so that the callbacks can drop results meant for a url
            // this recycled cell no longer shows.
            thumb.setTag(url);
            thumb.setImageResource(R.drawable.transparent_bg);
            // The request size is read from the layout params set when the cell was created, so it
            // matches the cell.
            ImageLoader.getInstance().loadImage(url, new ImageSize(convertView.getLayoutParams().width, convertView.getLayoutParams().height),
                    ImageOptions.fadeOptions(), new ImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (!imageUri.equals(thumb.getTag()))
                                return;
                            final File cacheFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                            if (null == cacheFile) {
                                thumb.setImageBitmap(loadedImage);
                            } else {
                                // The GIF is decoded on the io scheduler, and the result is
                                // delivered on the main thread, where views may be touched.
                                if (FileTypeUtils.isGif(cacheFile.getAbsolutePath())) {
                                    // decode the gif off the main thread, then show it on the main thread
                                    Observable.create(new Observable.OnSubscribe() {
                                        @Override
                                        public void call(Object lazy) {
                                            Subscriber subscriber = (Subscriber) lazy;

                                            GifDrawable gif = GifUtils.loadGifDrawable(cacheFile);

                                            SoftReference<GifDrawable> softReference = new SoftReference<>(gif);
                                            subscriber.onNext(softReference);
                                            subscriber.onCompleted();
                                        }
                                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Subscriber<SoftReference<GifDrawable>>() {
                                                @Override
                                                public void onCompleted() {
                                                    // The subscriber unsubscribes itself once the single
                                                    // value has been delivered.
                                                    unsubscribe();
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                }

                                                @Override
                                                public void onNext(SoftReference<GifDrawable> softReference) {
                                                    // If the collector has already cleared the
                                                    // reference, get() returns null and the view is left
                                                    // with no drawable.
                                                    GifDrawable gifDrawable = softReference.get();
                                                    thumb.setImageDrawable(gifDrawable);
                                                }
                                            });
                                } else {
                                    thumb.setImageBitmap(loadedImage);
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (!imageUri.equals(thumb.getTag()))
                                return;
                            thumb.setImageResource(R.drawable.transparent_bg);
                            thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                    });

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap logs the category name, then opens BaseClassifyActivity with the name
                    // and category as extras.
                    SdkWrapper.onEventWithLabel("dis_classify_clk", bean.getmClassifyName());
                    Intent intent = new Intent(getActivity(), BaseClassifyActivity.class);
                    intent.putExtra("extra_classify_name", bean.getmClassifyName());
                    intent.putExtra("extra_category", bean.getmCategory());
                    startActivity(intent);
                }
            });

            return convertView;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // The loader exists only if an ad was requested during a successful loadData.
        if (adLoader != null) {
            adLoader.releaseAll();
        }
    }
}
