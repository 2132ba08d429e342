package com.leo.privacyshare.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that inflates getLayoutId() and lets the subclass bind its views in initViews().
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    protected View rootView;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    /**
     * Views are bound once the fragment's view is in the activity, so initViews may also look up
     * views of the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    protected final View findView(int id) {
        return rootView.findViewById(id);
    }
}
