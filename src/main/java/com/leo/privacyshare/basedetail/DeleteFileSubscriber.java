/*
 * Handles the reply to a file deletion requested from the list fragment's owner confirmation or
 * admin options menu. The constructor captures the item at the given index. On a removing reply
 * the row is found again by identity, so rows that shifted after other removals are still matched
 * correctly. It edits the fragment's `items`, adapter and empty view directly.
 */
package com.leo.privacyshare.basedetail;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.Listener;

/**
 * Reply handler for deleteFileResource. It removes the row of the item it was created for when the server
 * deletes the file or answers "404". A "401" reply shows the session toast.
 */
final class DeleteFileSubscriber extends XbaseSubscriber {
	private final BaseItemListFragment fragment;
	private final int position;
	private final BaseItem item;

	DeleteFileSubscriber(BaseItemListFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
		// `position` must be a valid index into `fragment.items` when this object is built.
		item = fragment.items.get(position);
	}

	@Override
	public void onNext(Object response) {
		OkJson okJson = (OkJson) response;
		super.onNext(okJson);
		if (okJson.ok) {
			this.removeItemAt();
		} else if ("401".equals(okJson.reason)){
			ToastUtils.showToast(R.string.session_invalid);
		} else if ("404".equals(okJson.reason)) {
			this.removeItemAt();
		} else {
			ToastUtils.showToast(R.string.delete_failed);
		}
	}
	
	private void removeItemAt() {
		FragmentActivity fragmentActivity = fragment.getActivity();
		int index = fragment.items.indexOf(this.item);
		if (fragmentActivity != null && index >= 0) {
			BaseItem resource = this.item;
			fragment.items.remove(index);
			// `BaseManager`'s detail list is trimmed at the same index, so it must mirror
			// `fragment.items`.
			BaseManager.getInstance().removeDetailItem(index);
			fragment.adapter.removeItem(resource);
			if (fragment.items.size() <= 0) {
				fragment.emptyView.setVisibility(View.VISIBLE);
			}
			RxBus.getInstance().post(new Listener());
			((BaseDetailActivity) fragmentActivity).decrementFileCount();
			
		}
	}
}
