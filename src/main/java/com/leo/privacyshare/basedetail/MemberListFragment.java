/*
 * Lists the members of one shared base in a RecyclerView and refreshes the base's own details from
 * the same request. newInstance puts the list position in the arguments and sets the bean through
 * a setter; onCreateView builds the list over the members field and starts loadData. Each
 * successful load copies server fields onto that bean, replaces the list contents and asks the
 * host BaseDetailActivity to update its counts. Failures can show an empty view whose taps retry,
 * and tapping a member opens MembersAccountActivity with the member and base details.
 */
package com.leo.privacyshare.basedetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.parallaxviewpager.RecyclerViewFragment;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.scroll.HideListener;
import com.leo.privacyshare.widget.recycler.LoadMoreScrollListener.ScrollCallback;
import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;

import java.util.ArrayList;
import java.util.List;

public class MemberListFragment extends RecyclerViewFragment implements View.OnClickListener, MemberAdapter.OnItemClickListener {

    public static final String TAG = MemberListFragment.class.getSimpleName();
    private LinearLayoutManager layoutManager;

    /**
     * Shared with MemberAdapter. Loads clear and refill it in place, so the adapter sees the
     * changes after notifyDataSetChanged.
     */
    private List<BaseMemberBean> members = new ArrayList<BaseMemberBean>();
    private MemberAdapter memberAdapter;
    private View emptyView;
    
    /**
     * Held only in this field, not in the arguments; loadData does nothing while it is null.
     */
    private MyBaseBean shareBaseBean;

    private Activity activity;
    /**
     * Supplied by the host through setSwipeRefreshLayout. It must be set before a load completes,
     * because the result handlers stop its spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout loadingContainer;

    public static MemberListFragment newInstance(int position, MyBaseBean bean) {
        MemberListFragment memberListFragment = new MemberListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        memberListFragment.setArguments(args);
        memberListFragment.setShareBaseBean(bean);
        return memberListFragment;
    }

    public void setShareBaseBean(MyBaseBean shareBaseBean) {
        this.shareBaseBean = shareBaseBean;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // position belongs to RecyclerViewFragment and is read back from the arguments set in
        // newInstance.
        position = getArguments().getInt("position");
        View view = inflater.inflate(R.layout.basedetail_fragment, container, false);
        loadingContainer = (FrameLayout)view.findViewById(R.id.basedetail_loading_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.basedetail_recycler_view);
        recyclerView.addOnScrollListener(new HideListener<ScrollCallback>() {
            @Override
            public void onHide() {
            }

            @Override
            public void onShow() {
            }
        });
        emptyView = view.findViewById(R.id.error_alter);
        emptyView.findViewById(R.id.error_refresh_button).setOnClickListener(this);
        emptyView.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        memberAdapter = new MemberAdapter(members, this);
        recyclerView.setAdapter(memberAdapter);
        attachScrollListener();

        loadData(false);
        return view;
    }

    @Override
    protected final void updateScrollPosition(int position) {
        // Keeps item 0 at the top but shifted up by position pixels: a position of 120 puts its
        // top 120px above the list.
        layoutManager.scrollToPositionWithOffset(0, -position);
    }

    public void loadData(boolean showLoading) {
        if (shareBaseBean != null) {
            BaseManager.getInstance().loadMemberList(shareBaseBean.getId(),
                    AccountClient.getInstance().getAccount().getUserId(),
                    new BaseManager.MemberListCallback() {
                        @Override
                        public void onSuccess(MyBaseBean baseBean, List<BaseMemberBean> memberList) {
                    		// Fields from the server bean are copied onto the shared bean instead
                    		// of replacing it, so other holders of the same object see them.
                    		shareBaseBean.setDescription(baseBean.getDescription());
                    		shareBaseBean.setShareBaseName(baseBean.getShareBaseName());
                    		shareBaseBean.setShareBaseFileCount(baseBean.getShareBaseFileCount());
                    		shareBaseBean.setShareBaseUserCount(baseBean.getShareBaseUserCount());
                    		// 群主信息前端已知
                    		shareBaseBean.setOwner(baseBean.getOwner());
                    		shareBaseBean.setOwnerId(baseBean.getOwnerId());
                    		shareBaseBean.setAvatar(baseBean.getAvatar());
                    		shareBaseBean.setNickName(baseBean.getNickName());
                    		
                            members.clear();
                            members.addAll(memberList);
                            memberAdapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // Fewer than nine members shows the add-member footer: eight members
                            // shows it, while nine or more hides it.
                            if (memberList.size() < 9) {
                                memberAdapter.setFooterLayout(R.layout.basedetail_member_item_addmember);
                            } else {
                                memberAdapter.setFooterLayout(0);
                            }
                            
                            // The host must be a BaseDetailActivity; activity is null only if the
                            // fragment had no activity at onCreateView.
                            if (activity != null) {
                            	((BaseDetailActivity) activity).updateBaseCounts(shareBaseBean);
                            }
                        }

                        @Override
                        public void onError3(int errorCode) {
                        	SdkWrapper.onEvent("base_member_refresh_fail");
                        	// Error 410 shows the deleted-base message and posts the base id as a
                        	// TextHolder on RxBus. The refresh spinner is left as it is in this
                        	// branch.
                        	if (errorCode == 410) {
								ToastUtils.showToast(R.string.delete_base_title);
								RxBus.getInstance().post(new TextHolder(shareBaseBean.getId()));
                        	} else {
                        		swipeRefreshLayout.setRefreshing(false); 
                        		// The empty view replaces the list only if nothing was loaded
                        		// before, so a failed refresh keeps the previous members on
                        		// screen.
                        		if (members.size() == 0) {
                        			emptyView.setVisibility(View.VISIBLE);
                        			recyclerView.setVisibility(View.GONE);
                        		}
                                Toast.makeText(App.getInstance(), R.string.request_failed, Toast.LENGTH_SHORT).show();
                        	}
                        }
                    }
            );
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        SdkWrapper.onEvent("base_member_cli");
        Intent intent = new Intent(getActivity(), MembersAccountActivity.class);
        intent.putExtra("bean", members.get(position));
        intent.putExtra("base_id", shareBaseBean.getId());
        intent.putExtra("basename", shareBaseBean.getShareBaseName());
        // isadmin is true for auth role 2, the same test BaseInfoActivity uses.
        intent.putExtra("isadmin", shareBaseBean.getAuthRole() == 2);
        startActivity(intent);
    }

    public void addDescriptionClick(View v, int p) {
    }

	@Override
	public void onClick(View v) {
		// The error view and its refresh button both retry the load.
		switch (v.getId()) {
			case R.id.error_refresh_button:
			case R.id.error_alter:
					loadData(false);
					break;
			default:
					break;
		}
		
	}
}
