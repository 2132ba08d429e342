package com.leo.privacyshare.basedetail;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;

// resets the favorited flag when the like message could not be sent
final class LikeMessageSubscriber extends XbaseSubscriber {
	private final BaseItem two;

	LikeMessageSubscriber(BaseItem two) {
		this.two = two;
	}

	@Override
	public void onNext(Object paramObject) {
		OkJson okJson = (OkJson) paramObject;
		super.onNext(okJson);
		boolean sended = okJson.ok;
		if(!sended){
			two.favorited = false;
		}
	}
	
	/**
	 * A refused reply or an error resets favorited.
	 */
	@Override
	public void onError(Throwable e) {
		super.onError(e);
		two.favorited = false;
	}
}
