/*
 * Hosts the "my bases" screen: a two-page ViewPager with the public folder fragment at index 0 and
 * the private one at index 1, plus two tabs and a new-base button. onViewCreated runs initView,
 * then initData, then builds the pager adapter over pages, so pages exists before the adapter is
 * set. Tab taps and page swipes both go through showPublicBase or showPrivateBase, which keep the
 * pager position, content panels and tab selection in step. notifyUI, showLock and the show
 * methods reach the child fragments or the pager, so onViewCreated must have run before they are
 * called.
 */
package com.leo.privacyshare.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.widget.dialog.CreateBaseDialog;
import com.leo.rx.model.Counter;

public class MybaseFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MybaseFragment.class.getSimpleName();


    private ImageView newBaseButton;
    private RelativeLayout privateTab;
    private RelativeLayout publicTab;
    private TextView privateTabText;
    private TextView publicTabText;
    private View privateContent;
    private View publicContent;

    private MyBasePublicFolderFragment publicFolderFragment;
    private MyBasePrivateFolderFragment privateFolderFragment;


    /**
     * The array order sets the index used everywhere: 0 is public and 1 is private.
     */
    private Fragment[] pages;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;


    public MybaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mybase_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();

        // Built after initData so pages is already filled. The adapter uses this fragment's
        // child FragmentManager.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        };

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Asks both pages to refresh; the page fragments exist only after initData has run.
     */
    public void notifyUI(){
        publicFolderFragment.update();
        privateFolderFragment.update();
    }

    /**
     * Always returns false, leaving back handling to the caller.
     */
    public boolean onBackPressed(){

        return false;
    }

    public void initView(View view) {

        newBaseButton = (ImageView) view.findViewById(R.id.new_button);
        publicTab = (RelativeLayout) view.findViewById(R.id.public_tab);
        privateTab = (RelativeLayout) view.findViewById(R.id.private_tab);
        publicTabText = (TextView) view.findViewById(R.id.public_tab_text);
        privateTabText = (TextView) view.findViewById(R.id.private_tab_text);
        publicContent = view.findViewById(R.id.public_ll);
        privateContent = view.findViewById(R.id.private_ll);

        newBaseButton.setOnClickListener(this);
        publicTab.setOnClickListener(this);
        privateTab.setOnClickListener(this);
        // Public is the starting tab, matching the pager's starting item 0.
        publicTabText.setSelected(true);
        privateTabText.setSelected(false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Swipes go through the same show methods as tab taps, so the tabs follow the pager.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        showPublicBase();
                        break;
                    case 1:
                        showPrivateBase();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    public void initData() {
        // The pager keeps the pages it attached; they reload themselves on login (AdConfig).
        if (pages != null) {
            return;
        }
        publicFolderFragment = new MyBasePublicFolderFragment();
        privateFolderFragment = new MyBasePrivateFolderFragment();
        // Only the private page gets a link back to this fragment.
        privateFolderFragment.setMybaseFragment(this);

        pages = new Fragment[]{
                publicFolderFragment,
                privateFolderFragment,
        };
    }


    @Override
    public void onClick(View v) {
        // Logged-in users get the create-base dialog, with the keyboard requested 200 ms after
        // show() so the request comes after the dialog is up. Other users go to the login guide
        // with request code 10001.
        if (v.getId() == R.id.new_button) {
            if (AccountClient.getInstance().isLoggedIn()) {
                final CreateBaseDialog dialog = new CreateBaseDialog(getActivity());
                dialog.show();
                TaskExecutor.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.showKeyboard();
                    }
                }, 200L);
                SdkWrapper.onEvent("newbase_show");
            } else {
                startActivityForResult(new Intent(getActivity(), LoginSignupGuidActivity.class), 10001);
                getActivity().overridePendingTransition(R.anim.up_slide_in, R.anim.stay_fade_out);
            }
        }  else if (v.getId() == R.id.public_tab) {
            showPublicBase();
            SdkWrapper.onEvent("mybase_pub_show");
            SdkWrapper.onEvent("mybase_puc_cli");
        } else if (v.getId() == R.id.private_tab) {
            SdkWrapper.onEvent("mybase_pri_cli");
            showPrivateBase();
        }
    }

    public void showPublicBase() {
        viewPager.setCurrentItem(0);
        publicContent.setVisibility(View.VISIBLE);
        privateContent.setVisibility(View.GONE);
        publicTabText.setSelected(true);
        privateTabText.setSelected(false);
    }

    public void showPrivateBase() {
        // Sets the shared Counter.count to 2 before switching pages; nothing else in this class
        // reads it.
        Counter.count = 2;
        viewPager.setCurrentItem(1);
        publicContent.setVisibility(View.GONE);
        privateContent.setVisibility(View.VISIBLE);
        publicTabText.setSelected(false);
        privateTabText.setSelected(true);
    }

    /**
     * Returns false before initView has assigned the pager.
     */
    public boolean isPrivateBaseShowing() {
        return viewPager != null && viewPager.getCurrentItem() == 1;
    }


    /**
     * Delegates to the private page, so initData must have run first.
     */
    public void showLock() {
        privateFolderFragment.showLock();
    }
}
