/*
 * Tracks distinct selected image paths and reports when eight have been picked. A separate static
 * check asks ShareBaseDao whether a user is linked to a share base.
 */
package com.leo.privacyshare.base;

import android.text.TextUtils;

import com.leo.privacyshare.database.ShareBaseDao;

import java.util.ArrayList;
import java.util.List;

public class SelectionLimiter {

	@SuppressWarnings("unused")
	private static final String TAG = SelectionLimiter.class.getSimpleName();

	private List<String> selected = new ArrayList<String>();
	private int count = 0;

	public final void add(String imagePath) {
		// Duplicate paths are skipped, so count always equals selected.size().
		if (!selected.contains(imagePath)) {
			selected.add(imagePath);
			++count;
		}
	}

	public final boolean isLimitReached() {
		// For example, adding seven distinct paths and one duplicate gives count 7 and false; an
		// eighth distinct path makes it true.
		if (count >= 8) {
			return true;
		}
		return false;
	}

	public static boolean checkAccess(String baseId, String userId) {
		// An empty or null user id returns false without querying the database.
		if (TextUtils.isEmpty(userId)) {
			return false;
		} else {
			return ShareBaseDao.Instance.exists(baseId, userId);
		}
	}
}
