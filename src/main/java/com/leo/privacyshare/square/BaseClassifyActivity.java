/*
 * Shows a paged, pull-to-refresh list of bases for the category named in the launch intent, and
 * opens BaseDetailActivity when an item is tapped. loadPage fetches the current page through
 * BaseManager: page 1 replaces the list, later pages append, and a page with fewer than 20 results
 * or none clears hasMore. The scroll listener loads the next page once the list is idle at its
 * last item, guarded by loading, and pauses or resumes cached GIFs. Refresh and reload reset page
 * and hasMore. An RxBus subscription removes the item whose id matches a posted TextHolder's text.
 */
package com.leo.privacyshare.square;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.ViewHolderCallback;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class BaseClassifyActivity extends BaseActivity {
    RecyclerView recyclerView;
    ShareBaseAdapter adapter;
    private String category;

    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private View reloadView;

    /**
     * Next page to request. It starts at 1 and increases only after a successful non-empty page.
     */
    int page = 1;
    boolean hasMore = true;
    /**
     * Set by the scroll listener before loadPage and cleared on every completion path, so
     * scrolling cannot start a second fetch while one is running.
     */
    boolean loading = false;

    /**
     * Backing list shared with the adapter. Every change here must be followed by the matching
     * notify call.
     */
    List<MyBaseBean> items = new ArrayList<>();

    /**
     * The position indexes items directly, so adapter positions must match list order. The bean is
     * passed as Serializable under "baseInfo".
     */
    private ViewHolderCallback<ShareBaseAdapter.ShareBaseViewHolder> itemClickListener = new ViewHolderCallback() {
        @Override
        public void bind(RecyclerView.ViewHolder holder, int position) {
            SdkWrapper.onEventWithLabel("dis_classify_list_base_clk", category);
            Intent intent = new Intent(BaseClassifyActivity.this, BaseDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("baseInfo", (Serializable) items.get(position));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903069);
        String classifyName = getIntent().getStringExtra("extra_classify_name");
        category = getIntent().getStringExtra("extra_category");

        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(classifyName);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new ShareBaseAdapter(items);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_view);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        emptyView = findViewById(R.id.empty_view);
        reloadView = findViewById(R.id.reload_view);

        recyclerView.addOnScrollListener(new LoadMoreScrollListener(this));

        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        reloadView.setOnClickListener(new ReloadClickListener(this));

        // Without a network at start, nothing loads and the empty view is shown.
        if (NetworkUtil.isNetworkConnected()) {
            loadPage();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // Delivered on the main thread, so items and the adapter change on the UI thread.
        // Returning right after the removal keeps the for-each from advancing over a modified
        // list, which would throw ConcurrentModificationException, and means at most one item is
        // removed.
        subscription = RxBus.getInstance()
                .observe(TextHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TextHolder>() {
                    @Override
                    public void call(TextHolder holder) {
                        for (MyBaseBean bean: items) {
                            if (bean.getId().equals(holder.getText())) {
                                int index = items.indexOf(bean);
                                items.remove(bean);
                                adapter.notifyItemRemoved(index);
                                return;
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles GIFs whose soft references have not been cleared and are not already recycled.
        for (SoftReference<GifDrawable> reference : adapter.getCachedGifs()) {
            GifDrawable gif = reference.get();
            if (gif != null && !gif.isRecycled()) {
                gif.recycle();
            }
        }
        TaskExecutor.release();
        // Stops the RxBus removal callback so it cannot touch this destroyed activity's list.
        RxBus.getInstance().unsubscribeAll(subscription);
    }

    final void loadPage() {
        // Offline: a toast is shown and the loading flag and spinner are reset. Past page 1, the
        // list is nudged upward.
        if (!NetworkUtil.isNetworkConnected()) {
            String noNetworkMsg = getString(2131099938);
            Toast.makeText(this.getApplicationContext(), noNetworkMsg, Toast.LENGTH_SHORT).show();
            loading = false;
            refreshLayout.setRefreshing(false);
            if (page > 1)
                scrollToTop();

        } else {
            BaseManager.getInstance().loadMyBasesPage(category, page, new XbaseSubscriber() {
                @Override
                public void onError(Throwable throwable) {
                    // Failure clears loading and the spinner but leaves page and items unchanged,
                    // so a later scroll retries the same page.
                    SdkWrapper.onEventWithLabel("dis_classify_list_fail", category);
                    if (page > 1)
                        scrollToTop();
                    adapter.stopAnimation();
                    loading = false;
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onNext(Object o) {
                    super.onNext(o);
                    OkJson json = (OkJson) o;
                    adapter.stopAnimation();
                    refreshLayout.setRefreshing(false);

                    if (json.ok) {
                        emptyView.setVisibility(View.GONE);
                        loading = false;
                        List<MyBaseBean> results = (List<MyBaseBean>) json.data;
                        // Example: page 1 returns 20 items, which replace the list; hasMore stays
                        // true and page becomes 2. Page 2 returns 7 items, which are inserted at
                        // index 20 as a range of 7; hasMore becomes false and page becomes 3.
                        if (results != null && results.size() > 0) {
                            if (results.size() < 20) {
                                hasMore = false;
                            }
                            if (page == 1) {
                                items.clear();
                                items.addAll(results);
                                adapter.notifyDataSetChanged();

                            } else {
                                int start = items.size();
                                items.addAll(results);
                                adapter.notifyItemRangeInserted(start, results.size());
                            }
                            page++;
                        } else {
                            if (page > 1)
                                scrollToTop();
                            hasMore = false;
                        }
                    } else {
                        SdkWrapper.onEventWithLabel("dis_classify_list_fail", category);
                        if (page > 1)
                            scrollToTop();
                        loading = false;
                    }
                }
            });
        }
    }

    final void scrollToTop() {
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Moves the list up by 50dp converted to pixels. It is posted to the main thread
                // because the network callbacks also call it.
                recyclerView.smoothScrollBy(0, -DensityUtils.dpToPx(BaseClassifyActivity.this.getApplicationContext(), 50.0F));
                adapter.stopAnimation();
            }
        });
    }

    static final class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        final BaseClassifyActivity activity;

        LoadMoreScrollListener(BaseClassifyActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any state other than idle stops the GIFs.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // When scrolling settles, cached GIFs resume and the adapter animation restarts.
                for (SoftReference<GifDrawable> reference : this.activity.adapter.getCachedGifs()) {
                    GifDrawable gif = reference.get();
                    if (gif != null) {
                        gif.start();
                    }
                }
                this.activity.adapter.startAnimation();
                LinearLayoutManager manager = (LinearLayoutManager) this.activity.recyclerView.getLayoutManager();
                int lastItem = manager.findLastVisibleItemPosition();
                int totalItem = this.activity.recyclerView.getLayoutManager().getItemCount();
                // Example: with 40 items, last visible index 39 and 40 items in the adapter, 39 >=
                // 39. If hasMore is true, page 3 loads. If no more pages exist and at least 20
                // items are shown, the list is nudged up instead.
                if (!this.activity.hasMore) {
                    if (lastItem >= totalItem - 1 && this.activity.items.size() >= 20) {
                        this.activity.scrollToTop();
                    }
                } else if (lastItem >= totalItem - 1 && !this.activity.loading) {
                    this.activity.loading = true;
                    this.activity.loadPage();
                }
            } else {
                for (SoftReference<GifDrawable> reference : this.activity.adapter.getCachedGifs()) {
                    GifDrawable gif = reference.get();
                    if (gif != null) {
                        gif.stop();
                    }
                }
            }
        }
    }

    static final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        final BaseClassifyActivity activity;

        RefreshListener(BaseClassifyActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onRefresh() {
            // Page 1 makes loadPage clear items on success. The loading flag is left as it is.
            this.activity.page = 1;
            this.activity.hasMore = true;
            this.activity.loadPage();
        }
    }

    static final class ReloadClickListener implements View.OnClickListener {
        final BaseClassifyActivity activity;

        ReloadClickListener(BaseClassifyActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            // Same reset as pull-to-refresh; a successful result hides the empty view.
            this.activity.page = 1;
            this.activity.hasMore = true;
            this.activity.loadPage();
        }
    }
}
