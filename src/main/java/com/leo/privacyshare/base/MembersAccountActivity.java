/*
 * Shows one member's profile: a header with name and gender icon above a list of that member's
 * bases, which BaseManager loads using the uid of the member passed in the launching intent.
 * onCreate reads the intent extras, wires the adapter and a scroll listener that slides the name
 * into the title bar, then calls loadMembers. Its callback either fills the list or shows an empty
 * or error panel, and a tap on that panel retries. Tapping a public base opens its detail screen,
 * while a private one shows a dialog that can lead to a chat asking for the base code; the avatar
 * opens a plain chat, and both chats require login first. A bus subscription drops a base from the
 * list when an event carries its id, and onDestroy releases it.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;
import com.leo.imageloader.ImageLoader;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.ItemListener;
import com.leo.privacyshare.widget.dialog.MessageDialog2;

import pl.droidsonroids.gif.GifDrawable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MembersAccountActivity extends Activity implements View.OnClickListener, AvatarViewHolder.AvatarActionListener, ItemListener{
    private static final String TAG = MembersAccountActivity.class.getSimpleName();
    private View loadingView;
    private Animation loadingAnimation;
    View headerView;

    private RelativeLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    private RelativeLayout loadingContainer;

    TextView nameText;
    ImageView genderIcon;
    LinearLayout backLayout;
    private BaseMemberBean memberBean;
    CustomRecyclerView recyclerView;
    MembersAdapter adapter;
    /**
     * Bus subscription created at the end of onCreate; onDestroy unsubscribes it so events stop
     * reaching this destroyed activity's adapter.
     */
    private Subscription eventSubscription;
    /**
     * Bases shown in the list: empty at first, replaced by the loaded list on a non-empty success,
     * and shrunk by bus events; onItemClick indexes into it.
     */
    private List<MyBaseBean> bases = new ArrayList<>();
    /**
     * Filled from the base_id, basename and isadmin intent extras; onAvatarClick only forwards
     * them to the chat screen, and openAskCode forwards isAdmin as well.
     */
    private String baseId = "";
    private String baseName = "";
    private boolean isAdmin = false;
    @Override
    protected void onDestroy() {
        eventSubscription.unsubscribe();
        super.onDestroy();
    }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_members_account);

        headerView = findViewById(R.id.headerView);
        recyclerView = (CustomRecyclerView) findViewById(R.id.recyclerView);

        emptyLayout = (RelativeLayout)findViewById(R.id.contact_empty_layout);
        emptyLayout.setOnClickListener(this);
        emptyImage = (ImageView) findViewById(R.id.empty_image);
        emptyText = (TextView) findViewById(R.id.empty_text);

        nameText = (TextView) findViewById(R.id.nameText);
        genderIcon = (ImageView) findViewById(R.id.genderIcon);

        backLayout = (LinearLayout) findViewById(R.id.backLayout);
        backLayout.setOnClickListener(this);
            topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        loadingContainer = (RelativeLayout) findViewById(R.id.loading_container);

        // The member arrives as the Serializable "bean" extra; loadMembers requests bases by its
        // uid, and the load callback later replaces it with the server copy.
        memberBean = (BaseMemberBean) getIntent().getSerializableExtra("bean");

        baseId = getIntent().getStringExtra("base_id");
        baseName = getIntent().getStringExtra("basename");
        isAdmin = getIntent().getBooleanExtra("isadmin",false);

        if(memberBean!=null) {
            nameText.setText(memberBean.name);
        }
        // gender 0 picks the girl icon; every other value picks the boy icon.
        if(memberBean.gender == 0){
            genderIcon.setImageResource(R.drawable.pc_girl);
        }else{
            genderIcon.setImageResource(R.drawable.pc_boy);
        }
        adapter = new MembersAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the intent's member now, and onSuccess hands it the loaded member
        // later.
        adapter.setAccount(memberBean);
        recyclerView.setAdapter(adapter);

            // shrink the name into the title bar while the header scrolls out
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // While item 0 is visible, the share of it scrolled away, scrollDistance /
                    // height, moves the name and gender icon from their layout spot toward the
                    // title bar. For example, a 300 px item under a 100 px header gives a height
                    // of 200, so 100 px of scrolling moves them halfway, scales the name to 1 -
                    // 0.2 * 0.5 = 0.9 and sets the icon alpha to 0.5. Past that range, or once
                    // item 0 is off screen, they snap to the end state.
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager mgr = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int fistItemPosition = mgr.findFirstVisibleItemPosition();

                    if (fistItemPosition == 0) {

                        int scrollDistance = 0;

                        // Child 0 of the RecyclerView is item 0 here because
                        // findFirstVisibleItemPosition returned 0; the negated top is how far it
                        // has moved up.
                        View item = MembersAccountActivity.this.recyclerView.getChildAt(0);
                        scrollDistance = -item.getTop();

                        int top = item.getTop();

                        // The animation runs over item 0's height minus the header's height.
                        int height = item.getHeight() - headerView.getHeight();

                        // getTop and getLeft return layout positions, which translation does not
                        // change, so the end offsets stay the same from frame to frame.
                        int nameTextTop = nameText.getTop();
                        int nameTextLeft = nameText.getLeft();

                        // Vertical target centres the name, at 0.8 scale, within the back bar's
                        // height; the horizontal target puts the name's left edge at the back
                        // bar's right edge.
                        int nameTextTopY = (int) ((backLayout.getHeight() - nameText.getHeight() * 0.8f) / 2);
                        int backLayoutRight = backLayout.getRight();
                        //移动中心点
                        nameText.setPivotX(0);
                        nameText.setPivotY(0);
                        // With the pivot at the top-left corner, scaling keeps the left and top
                        // edges in place, so the translations alone decide where those edges land.
                        // The offsets are stored in fields so the snap branches, including later
                        // scrolls with item 0 off screen, reuse the last end point.
                        translationX = backLayoutRight - nameTextLeft;
                        translationY = nameTextTopY - nameTextTop;


                        // Proportional motion only while item 0 has moved up by no more than
                        // height; anything further applies the fixed end state.
                        if (top <= 0 && scrollDistance <= height) {

                            nameText.setTranslationX((backLayoutRight - nameTextLeft) * (float) scrollDistance / height);
                            nameText.setTranslationY((nameTextTopY - nameTextTop) * (float) scrollDistance / height);

                            nameText.setScaleX(1f - 0.2f * (float) scrollDistance / (float) height);
                            nameText.setScaleY(1f - 0.2f * (float) scrollDistance / (float) height);

                            genderIcon.setTranslationX((backLayoutRight - nameTextLeft) * (float) scrollDistance / height);
                            genderIcon.setTranslationY((nameTextTopY - nameTextTop) * (float) scrollDistance / height);

                            genderIcon.setAlpha(1f - (float) scrollDistance / (float) height);
                        } else {
                            nameText.setTranslationX(translationX);
                            nameText.setTranslationY(translationY);
                            nameText.setScaleX(0.8f);
                            nameText.setScaleY(0.8f);

                            genderIcon.setTranslationX(translationX);
                            genderIcon.setTranslationY(translationY);
                            genderIcon.setAlpha(0f);
                        }
                    } else {

                        // Item 0 is off screen, so the end state is held using the offsets last
                        // computed while it was visible.
                        nameText.setTranslationX(translationX);
                        nameText.setTranslationY(translationY);
                        nameText.setScaleX(0.8f);
                        nameText.setScaleY(0.8f);

                        genderIcon.setTranslationX(translationX);
                        genderIcon.setTranslationY(translationY);
                        genderIcon.setAlpha(0f);
                    }
                }


                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Images and GIFs run only while the list is idle. Idle resumes ImageLoader
                    // and restarts each cached GIF; any other state pauses the loader and stops
                    // them.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        ImageLoader.getInstance().resume();

                        Map<String, SoftReference<GifDrawable>> gifCache = adapter.getGifCache();

                        for (String key : gifCache.keySet()) {
                            GifDrawable bGifDrawable = null;
                            // Entries whose SoftReference is missing or already cleared by the
                            // garbage collector are skipped, as are recycled drawables.
                            if(gifCache.get(key)!=null) {
                                bGifDrawable = gifCache.get(key).get();
                            }
                            if (bGifDrawable == null) {
                                continue;
                            }

                            if (!bGifDrawable.isRecycled()) {
                                bGifDrawable.start();
                            }
                        }
                    } else {
                        ImageLoader.getInstance().pause();

                        Map<String, SoftReference<GifDrawable>> gifCache = adapter.getGifCache();
                        for (String key : gifCache.keySet()) {

                            GifDrawable bGifDrawable = null;
                            if(gifCache.get(key)!=null) {
                                bGifDrawable = gifCache.get(key).get();
                            }

                            if (bGifDrawable == null) {
                                continue;
                            }

                            if (!bGifDrawable.isRecycled()) {
                                bGifDrawable.stop();
                            }
                        }
                    }
                }
            });
            // Linear interpolation keeps the spinner turning at a constant speed; loadMembers
            // starts it on loadingView.
            loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.rotating);
            LinearInterpolator lin = new LinearInterpolator();
            loadingAnimation.setInterpolator(lin);
            loadMembers();
            SdkWrapper.onEvent("other_shw");
            // Each TextHolder event's text is compared with base ids: the first base with a
            // matching id is removed, then the adapter is refreshed.
            eventSubscription = RxBus.getInstance().observe(TextHolder.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
                @Override
                public void call(Object event) {
                    TextHolder textHolder = (TextHolder) event;
                    for (MyBaseBean bean : MembersAccountActivity.this.bases) {
                        AppLog.verbose(TAG, "event3 = " + bean.getId());
                        if (bean.getId().equals(textHolder.getText())) {
                            MembersAccountActivity.this.bases.remove(bean);
                            AppLog.verbose(TAG, "event2 = " + textHolder.getText());
                            // break is required, because iterating the for-each again after
                            // removing from bases can throw ConcurrentModificationException.
                            break;
                        }
                    }


                    // The adapter is handed bases again even when no id matched.
                    adapter.setItems(bases);
                    adapter.notifyDataSetChanged();
                }
            });


        }

        /**
         * Callback for loadMemberBases. Both paths first take the spinner off loadingContainer, so
         * the next loadMembers call finds it without a parent and re-adds it.
         */
        private BaseManager.MemberBasesCallback loadCallback = new BaseManager.MemberBasesCallback() {
            @Override
            public void onSuccess(BaseMemberBean baseMemberBean, List<MyBaseBean> list) {
                AppLog.verbose(TAG,"loadSuccess baseMemberBean == "+baseMemberBean+";list == "+list);
                if (loadingView != null && loadingView.getParent() == loadingContainer) {
                    loadingContainer.removeView(loadingView);
                }
                // The loaded member replaces the intent's one, including for later chat extras; a
                // null member leaves the name text unchanged but is still passed to the adapter.
                memberBean = baseMemberBean;
                if(memberBean!=null){
                    nameText.setText(memberBean.name);
                }
                adapter.setAccount(memberBean);
                // A non-empty list becomes both the adapter's items and bases, which onItemClick
                // and bus events use. An empty list leaves bases as it was and shows the no-bases
                // panel.
                if (list.size() > 0) {
                    adapter.setItems(list);
                    bases = list;
                } else {
                    SdkWrapper.onEvent("other_no");
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImage.setImageResource(R.drawable.bg_network_blank);
                    emptyText.setText(R.string.no_bases);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                if (loadingView != null && loadingView.getParent() == loadingContainer) {
                    loadingContainer.removeView(loadingView);
                }
                adapter.notifyDataSetChanged();

                // The error panel is tappable, and onClick sends that tap back to loadMembers to
                // retry.
                emptyLayout.setVisibility(View.VISIBLE);
                emptyImage.setImageResource(R.drawable.bg_network_error);
                emptyText.setText(R.string.failed_to_load);
            }
        };
        /**
         * Shows the spinner, hides the empty panel and requests the member's bases; the result
         * arrives in loadCallback. memberBean must be set before this runs.
         */
        private void loadMembers() {
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                // With attachToRoot true, inflate returns loadingContainer itself, so the spinner
                // is found by searching it. Later calls reuse that view and re-add it only when a
                // callback has removed it.
                View view = inflater.inflate(R.layout.contact_loading_layout, loadingContainer, true);
                loadingView = view.findViewById(R.id.contact_loading_layout_animation);
            } else if (loadingView.getParent() == null) {
                loadingContainer.addView(loadingView);
            }
            loadingView.startAnimation(loadingAnimation);
            emptyLayout.setVisibility(View.GONE);
            BaseManager.getInstance().loadMemberBases(loadCallback,memberBean.uid);
        }

        private RelativeLayout topLayout;


        /**
         * End offsets of the name's move into the title bar. The scroll listener recomputes them
         * whenever item 0 is visible; they stay 0 until the first scroll event.
         */
        int translationX = 0 ;
        int translationY = 0 ;
        @Override
        public void onItemClick(int position) {

            // Positions run one ahead of bases: position 1 opens bases.get(0), and a position
            // greater than bases.size() is ignored. Public bases open BaseDetailActivity with the
            // base as the "baseInfo" extra; other bases show the locked-base dialog.
            AppLog.verbose(TAG,"onItemClick position == "+position);
            if(bases.size() < position){
                return;
            }
            final MyBaseBean bean = bases.get(position - 1);
            if(bean.isAuthPublic()) {
                try{
                    Intent intent = new Intent(MembersAccountActivity.this,BaseDetailActivity.class);
                    if(bases.size() >= 0){
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("baseInfo", bean);
                        intent.putExtras(bundle);
                        MembersAccountActivity.this.startActivity(intent);
                        SdkWrapper.onEvent("other_base_cli");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                // Private base: button 1 in the dialog leads to openAskCode for this base, and any
                // other button only logs an event. The back key cannot close the dialog, but a tap
                // outside it does.
                SdkWrapper.onEvent("other_pri_cli");
                final MessageDialog2 dialog = new MessageDialog2(this);
                dialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {
                    @Override
                    public void onButtonClick(int which) {
                        dialog.dismiss();
                        if(which == 1) {
                            openAskCode(bean);
                            SdkWrapper.onEvent("other_pri_18yes");
                        }else{
                            SdkWrapper.onEvent("other_pri_18no");
                        }
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.setBackPressEnabled(false);
                dialog.setTitleText(getString(R.string.base_locked));
                dialog.setSecondaryText(getString(R.string.is_address_book));
                dialog.setPrimaryText(getString(R.string.cancel));
                dialog.show();
            }
        }

        /**
         * Long clicks do nothing on this screen.
         */
        @Override
        public void onItemLongClick(int position, View view) {

        }

        @Override
        public void onClick(View v) {
            // The back bar closes the screen, and the empty or error panel retries the load.
            if (v.getId() == R.id.backLayout) {
                finish();
            } else if (v.getId() == R.id.contact_empty_layout) {
                loadMembers();
            }
        }

        @Override
        public final void onAvatarClick() {
            // Without login, the guide screen opens with the slide-up transition. Otherwise a chat
            // with this member opens, carrying the base extras from the intent and extra_from 2.
            if (!AccountClient.getInstance().isLoggedIn()) {
                final Intent guideIntent = new Intent(MembersAccountActivity.this, LoginSignupGuidActivity.class);
                startActivity(guideIntent);
                overridePendingTransition(R.anim.up_slide_in, R.anim.stay_fade_out);
            } else {
                Intent intent = new Intent(MembersAccountActivity.this, MessageActivity.class);
                intent.putExtra("extra_uid", memberBean.uid);
                intent.putExtra("extra_nickname", memberBean.name);
                intent.putExtra("extra_avatar", memberBean.avatar);
                intent.putExtra("extra_base_id",baseId);
                intent.putExtra("extra_base_name",baseName);
                intent.putExtra("extra_is_admin",isAdmin);
                intent.putExtra("extra_from",2);
                MembersAccountActivity.this.startActivity(intent);
            }
        }
    /**
     * Like onAvatarClick, but marks the chat as a code request and sends the clicked base's id and
     * name instead of the intent's base; only the locked-base dialog calls it.
     */
    public final void openAskCode(MyBaseBean bean) {
        if (!AccountClient.getInstance().isLoggedIn()) {
            final Intent guideIntent = new Intent(MembersAccountActivity.this, LoginSignupGuidActivity.class);
            startActivity(guideIntent);
            overridePendingTransition(R.anim.up_slide_in, R.anim.stay_fade_out);
        } else {
            Intent intent = new Intent(MembersAccountActivity.this, MessageActivity.class);
            intent.putExtra("extra_is_askcode",true);
            intent.putExtra("extra_uid", memberBean.uid);
            intent.putExtra("extra_nickname", memberBean.name);
            intent.putExtra("extra_avatar", memberBean.avatar);
            intent.putExtra("extra_base_id", bean.getId());
            intent.putExtra("extra_base_name",bean.getShareBaseName());
            intent.putExtra("extra_is_admin",isAdmin);
            intent.putExtra("extra_from",2);
            MembersAccountActivity.this.startActivity(intent);
        }
    }
}
