/*
 * Routes the buttons of the base-invite share popup for a `BaseItemListFragment`. The primary
 * button delegates to the host activity's Facebook share, then hides the popup. The WhatsApp
 * button builds an invitation text that carries the base code twice, in brackets and as a query
 * value, and passes it to the activity. Cancel hands the same text to the generic share helper
 * with request code 10002.
 */
package com.leo.privacyshare.basedetail;

import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.widget.SharePopup2;

final class BaseInviteShareListener implements SharePopup2.ActionListener {
	/**
	 * Reads `activity`, `shareMenu` and `baseBean` from this fragment when a button is pressed, so
	 * they must already be set when the popup is shown.
	 */
	private final BaseItemListFragment fragment;

	BaseInviteShareListener(BaseItemListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPrimaryAction() {
		((BaseDetailActivity) fragment.activity).shareToFacebook();
		fragment.shareMenu.hide();
	}

	@Override
	public void onWhatsAppAction() {
		((BaseDetailActivity) fragment.activity).shareToWhatsApp(
				"Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: \u3010"
						+ fragment.baseBean.getCode() + "\u3011 Download here:\nhttp://api.share.example/bases/web?code="
						+ fragment.baseBean.getCode());

		fragment.shareMenu.hide();
	}

	@Override
	public void onCancelAction() {
		String shareContent = "Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: \u3010"
				+ fragment.baseBean.getCode() + "\u3011 Download here:\nhttp://api.share.example/bases/web?code="
				+ fragment.baseBean.getCode();
		AppCommonUtils.shareText(fragment.getActivity(), shareContent, 10002);
	}
}
