package com.leo.privacyshare.basedetail;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;

// resets the favorited flag when the like message could not be sent
final class LikeMessageSubscriber extends XbaseSubscriber {
	private final BaseItem item;

	LikeMessageSubscriber(BaseItem item) {
		this.item = item;
	}

	@Override
	public void onNext(Object response) {
		OkJson okJson = (OkJson) response;
		super.onNext(okJson);
		boolean sended = okJson.ok;
		if(!sended){
			item.favorited = false;
		}
	}
	
	/**
	 * A refused reply or an error resets favorited.
	 */
	@Override
	public void onError(Throwable e) {
		super.onError(e);
		item.favorited = false;
	}
}
