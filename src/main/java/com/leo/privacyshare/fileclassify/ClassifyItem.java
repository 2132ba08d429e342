/*
 * Serializable album record holding its database id (default -1), display name and the mutable
 * list of assets it contains, which the manager and adapters change in place.
 */
package com.leo.privacyshare.fileclassify;

import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.utils.AppLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ClassifyItem implements Serializable {
	public int id = -1;
	public String name = "";
	public List<AssetBean> files = new ArrayList<AssetBean>();

	public ClassifyItem(String classifyName) {
		AppLog.info("ClasssifyBean", "classifyName=" + classifyName);
		this.name = classifyName;
	}
}
