/*
 * Keeps the app's single in-memory model of albums in classifyList, classifyNames and classifyMap.
 * The model is loaded from ClassifyDao and updated as assets are loaded, moved, renamed or
 * deleted. classifyList and classifyNames are kept index-aligned, so an album is found by looking
 * up the index of its name; classifyMap is rebuilt by refreshClassifyList and patched by the edit
 * methods. createClassifyList must run first because it creates the DAO the other methods open,
 * and refreshClassifyList then fills albums from the loaded assets, whose thumb path holds the
 * album name. After both have run, index 0 is the synthetic "All" album and index 1 is the private
 * album.
 */
package com.leo.privacyshare.fileclassify;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.leo.privacyshare.App;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.database.ClassifyDao;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClassifyManager {
	private static final String TAG = ClassifyManager.class.getSimpleName();

	private static ClassifyManager instance;

	private List<ClassifyItem> classifyList = new ArrayList<ClassifyItem>();

	private List<String> classifyNames = new ArrayList<String>();

	private Map<String, ClassifyItem> classifyMap = new HashMap<String, ClassifyItem>();

	private ClassifyDao classifyDao;

	/**
	 * The assets shown under "All"; set when refreshClassifyList creates that album and shrunk
	 * when files move into the private album.
	 */
	private List<AssetBean> allFiles;

	private static Context appContext;

	private ClassifyManager() {

	}

	/**
	 * Lazily creates the single instance and captures the application context used for the DAO and
	 * media-store calls.
	 */
	public static ClassifyManager getInstance() {
		if (instance == null) {
			instance = new ClassifyManager();
			appContext = App.getInstance();
		}
		return instance;
	}

	public final List<ClassifyItem> getClassifyList() {
		return classifyList;
	}

	public final List<String> getClassifyNames(){
		return classifyNames;
	}

	/**
	 * Rebuilds both lists from the database, dropping any previous contents, and creates the DAO
	 * that later calls reuse.
	 */
	public final void createClassifyList() {
		AppLog.info(TAG, "createClassifyNameList");
		classifyList.clear();
		classifyNames.clear();

		classifyDao = new ClassifyDao(appContext);
		try {
			classifyDao.open();
			classifyList.addAll(classifyDao.queryAll());
			ClassifyItem classifyPrivate = null;
			for (ClassifyItem classifyItem : classifyList) {
				AppLog.info(TAG, "classifyItem.mClassifyName=" + classifyItem.name);
				if ("Private Album".equals(classifyItem.name)) {
					classifyPrivate = classifyItem;
				} else {
					classifyNames.add(classifyItem.name);
				}
			}

			// The private album is forced to index 0 and is created in memory if the database has
			// none. Its name was skipped in the loop and is added at the front, so both lists stay
			// aligned.
			if (classifyPrivate != null) {
				classifyList.remove(classifyPrivate);
				classifyList.add(0, classifyPrivate);
			} else {
				ClassifyItem privateItem = new ClassifyItem("Private Album");
				classifyList.add(0, privateItem);
			}

			classifyNames.add(0, "Private Album");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Distributes the loaded assets into albums by their thumb path. If needed, it also puts a
	 * synthetic "All" album at index 0, whose files are every asset not in the private album.
	 */
	public final synchronized void refreshClassifyList(List<AssetBean> result) {
		if (result.size() > 0) {
			// Statistics are sent at most once per calendar day, tracked by the stored time of the
			// last report.
			if (!TimeUtils.isSameDay(new Date().getTime(), PrefsUtils.getLong("everyday.open.first"))) {
				reportStatistics(result);
				PrefsUtils.putLong("everyday.open.first", new Date().getTime());
			}

			List<AssetBean> allListFiles = new ArrayList<AssetBean>();
			for (AssetBean asset : result) {
				String picThumbPath = asset.getThumbPath();
				if (!picThumbPath.equals("Private Album")) {
					allListFiles.add(asset);
				}

				// A known name goes to the matching album through the aligned index. An unknown
				// name creates a database row and puts the new album at index 1 of both lists, so
				// later assets with that name find it.
				if (classifyNames.contains(picThumbPath)) {
					classifyList.get(classifyNames.indexOf(asset.getThumbPath())).files.add(asset);
				} else {
					try {
						classifyDao.open();
						ClassifyItem newClassifyitem = classifyDao.insert(asset.getThumbPath(), System.currentTimeMillis());
						newClassifyitem.files.add(asset);
						if (newClassifyitem != null) {
							classifyList.add(1, newClassifyitem);
							classifyNames.add(1, newClassifyitem.name);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// "All" is added only once; if index 0 is already "All", its files and allFiles are
			// left as they were.
			if (!classifyList.get(0).name.equals("All")) {
				ClassifyItem allClassify = new ClassifyItem("All");
				allClassify.files = allListFiles;
				allFiles= allListFiles;
				classifyList.add(0, allClassify);
				classifyNames.add(0, "All");
			}
		} else if (classifyList.isEmpty() || !classifyList.get(0).name.equals("All")) {
			ClassifyItem allClassify = new ClassifyItem("All");
			allClassify.files = result;
			allFiles = result;
			classifyList.add(0, allClassify);
			classifyNames.add(0, "All");
		}

		// The name-to-album map is rebuilt from scratch to match the list.
		classifyMap.clear();
		for(ClassifyItem item: classifyList){
			classifyMap.put(item.name, item);
		}
		return;
	}

	/**
	 * Counts assets by getIndex: 0 as pictures, 1 as videos, and every other value under gif. The
	 * public counts leave out assets in the private album. Each count is reported as a bucket
	 * label from countRange, and the album count is taken before this refresh adds new albums.
	 */
	private void reportStatistics(List<AssetBean> result) {
		int picSize = 0;
		int videoSize = 0;
		int gifSize = 0;

		int visiblePicSize = 0;
		int visibleVideoSize = 0;
		int visibleGifSize = 0;

		for (AssetBean asset : result) {
			if (asset.getIndex() == 0) {
				picSize++;
				if(!asset.getThumbPath().equals("Private Album"))
					visiblePicSize++;
			} else if (asset.getIndex() == 1) {
				videoSize++;
				if(!asset.getThumbPath().equals("Private Album"))
					visibleVideoSize++;
			} else {
				gifSize++;
				if(!asset.getThumbPath().equals("Private Album"))
					visibleGifSize++;
			}
		}

		String label = countRange(picSize);
		SdkWrapper.onEventWithLabel("data_hide_pic", label);
		label = countRange(videoSize);
		SdkWrapper.onEventWithLabel("data_hide_vid", label);
		label = countRange(gifSize);
		SdkWrapper.onEventWithLabel("data_hide_gif", label);
		label = Integer.toString(classifyList.size());
		// Up to 10 albums, the exact number is the label; for example, 14 albums report "11-20"
		// and more than 50 report "50+".
		if (classifyList.size() <= 10) {
			SdkWrapper.onEventWithLabel("data_album", label);
		} else if (classifyList.size() > 10 && classifyList.size() <= 20) {
			label = "11-20";
			SdkWrapper.onEventWithLabel("data_album", label);
		} else if (classifyList.size() > 20 && classifyList.size() <= 30) {
			label = "21-30";
			SdkWrapper.onEventWithLabel("data_album", label);
		} else if (classifyList.size() > 30 && classifyList.size() <= 40) {
			label = "31-40";
			SdkWrapper.onEventWithLabel("data_album", label);
		} else if (classifyList.size() > 40 && classifyList.size() <= 50) {
			label = "41-50";
			SdkWrapper.onEventWithLabel("data_album", label);
		} else {
			label = "50+";
			SdkWrapper.onEventWithLabel("data_album", label);
		}

		label = countRange(visiblePicSize);
		SdkWrapper.onEventWithLabel("data_public_pic",label);
		label = countRange(visibleVideoSize);
		SdkWrapper.onEventWithLabel("data_public_vid",label);
		label = countRange(visibleGifSize);
		SdkWrapper.onEventWithLabel("data_public_gif",label);
	}

	/**
	 * Values up to 5 are reported exactly and larger ones are bucketed; for example, 7 gives
	 * "6-10", 51 gives "51-100" and 101 gives "100+".
	 */
	private static String countRange(int size) {
		String label = Integer.toString(size);
		if (size <= 5) {
			label = Integer.toString(size);
		} else if (size > 5 && size <= 10) {
			label = "6-10";
		} else if (size > 10 && size <= 20) {
			label = "11-20";
		} else if (size > 20 && size <= 30) {
			label = "21-30";
		} else if (size > 30 && size <= 50) {
			label = "31-50";
		} else if (size > 50 && size <= 100) {
			label = "51-100";
		} else {
			label = "100+";
		}
		return label;
	}

	/**
	 * Assigns the selected assets to another album. Each asset's media entry is written with the
	 * new album name, the in-memory albums are updated, and a media entry whose file is gone is
	 * removed.
	 */
	public final void moveFiles(final List<AssetBean> selectedFiles,
								final String classifyName) {

		final HiddenAssetManager assetManager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");

		try {
			MediaFileUtils.setMode(-1);

			if (selectedFiles != null && selectedFiles.size() > 0) {
				// Iterates a copy, so removing an asset from its old album's list below cannot
				// disturb the loop, even when the caller passed that same list.
				final List<AssetBean> copyFiles = new ArrayList<AssetBean>(selectedFiles);
				Iterator<AssetBean> iterator = copyFiles.iterator();
				// The privacy manager's media observer is off while entries are written and is
				// registered again after the loop.
				assetManager.unregisterMediaObserver();
				while (iterator.hasNext()) {
					AssetBean deleteBean = iterator.next();

					MediaFileUtils.setMode(0);
					String path = deleteBean.getPath();
					MediaFileUtils.insertMediaEntry(path, classifyName, appContext, deleteBean.getName());

					//update classify item files
					ClassifyItem oldItem =  classifyMap.get(deleteBean.getThumbPath());
					ClassifyItem newItem = classifyMap.get(classifyName);

					// The in-memory lists change only when both albums are known to the map; a
					// move into the private album also takes the asset out of the "All" list.
					if(oldItem != null && newItem != null){
						oldItem.files.remove(deleteBean);
						newItem.files.add(deleteBean);
						if(classifyName.equals("Private Album")){
							allFiles.remove(deleteBean);
						}
					}

					File file = new File(deleteBean.getPath());
					if (!file.exists()) {//如果文件不存在
						MediaFileUtils.removeMediaEntry(deleteBean.getPath(), appContext);
					}
				}

				assetManager.registerMediaObserver();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true for a null or empty album, and false as soon as the privacy manager's hideVideo
	 * reports "4" for any non-empty path.
	 */
	public static boolean hasNoLockedFiles(ClassifyItem sourceTreeNode) {
		if (sourceTreeNode == null ||
				sourceTreeNode.files == null ||
				sourceTreeNode.files.size() <= 0) {
			return true;
		}
		HiddenAssetManager manager = (HiddenAssetManager) ManagerFactory.get("mgr_local_privacy");
		for (AssetBean f : sourceTreeNode.files) {
			String path = f.getPath();
			if (TextUtils.isEmpty(path)) continue;
			String type = manager.hideVideo(path);
			if ("4".equals(type)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums the sizes of the album's existing regular files and asks MediaFileUtils whether
	 * external storage can hold them, passing 10 as its last argument. For example, files of 3 MB
	 * and 5 MB ask for 8 MB; a null or empty album returns false.
	 */
	public static boolean hasEnoughSpace(ClassifyItem sourceTreeNode) {
		boolean ret = false;
		if (sourceTreeNode != null &&
				sourceTreeNode.files != null &&
				sourceTreeNode.files.size() > 0) {
			long totalSize = 0;
			for (AssetBean f : sourceTreeNode.files) {
				String path = f.getPath();
				if (TextUtils.isEmpty(path)) continue;
				File file = new File(path);
				if (file.exists() && file.isFile()) {
					totalSize += file.length();
				}
			}
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			ret = MediaFileUtils.hasEnoughSpace(totalSize, dir, 10);
		}
		return ret;
	}

	public final List<AssetBean> getAllFiles(){
		return allFiles;
	}

	public final ClassifyItem getClassifyItem(String name){
		return classifyMap.get(name);
	}

	/**
	 * Renames in the database first. Only on success are the item, its slot in classifyNames, each
	 * asset's thumb path and media entry, and the map key updated. Returns the album's index in
	 * classifyNames, or -1 when the rename fails, throws, or the old name is not in the list.
	 */
	public final int renameClassify(int index, final String classifyName){
		int position = -1;
		try {
			classifyDao.open();
			if (classifyDao.rename(classifyList.get(index).id, classifyName)) {
				String oldClassifyName = classifyList.get(index).name;
				ClassifyItem renameClassifyItem = classifyList.get(index);
				renameClassifyItem.name = classifyName;
				int oldClassifyIndex = classifyNames.indexOf(oldClassifyName);
				position = oldClassifyIndex;
				if (oldClassifyIndex >= 0) {
					classifyNames.remove(oldClassifyIndex);
					classifyNames.add(oldClassifyIndex, classifyName);
				}

				for(AssetBean asset: renameClassifyItem.files){
					asset.setThumbPath(classifyName);
					MediaFileUtils.refreshMediaEntry(asset.getPath(), classifyName, App.getInstance());
				}

				classifyMap.remove(oldClassifyName);
				classifyMap.put(classifyName, renameClassifyItem);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return position;
	}

	/**
	 * Deletes an album. Its files leave the list of the album at index 0 (the "All" album after a
	 * refresh), the database row and all three in-memory entries are removed, and the files
	 * themselves are deleted on a background task.
	 */
	public final void removeClassify(final int index) {
		try {
			final ClassifyItem item = classifyList.get(index);
			classifyList.get(0).files.removeAll(item.files);

			classifyDao.open();
			classifyDao.delete(classifyList.get(index).id);
			classifyList.remove(index);
			classifyNames.remove(index);
			classifyMap.remove(item.name);

			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// The background task still holds the removed item, so it reads the file list
					// after the album has left the model. A media entry is removed only when
					// deleting the hidden file succeeds.
					int size = item.files.size();
					for(int i=0; i < size; i++ ){
						String path = item.files.get(i).getPath();
						ManagerFactory.get("mgr_local_privacy");
						if(HiddenAssetManager.deleteHiddenFile(path)) {
							MediaFileUtils.removeMediaEntry(path, appContext);
						}
					}
				}
			});

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * New albums go to index 2, right after "All" and the private album; the return value is that
	 * index even when the insert fails.
	 */
	public final int addClassify(String classifyName) {
		try {
			classifyDao.open();
			ClassifyItem classifyItem = null;
			classifyItem = classifyDao.insert(classifyName, System.currentTimeMillis());
			if (classifyItem != null) {
				classifyList.add(2, classifyItem);
				classifyNames.add(2, classifyItem.name);
				classifyMap.put(classifyName, classifyItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 2;
	}

	/**
	 * Puts the new album at the head of the caller's list and at index 1 in the manager's lists,
	 * and returns 0, its position in the caller's list, even when the insert fails.
	 */
	public final int insertClassify(String classifyName, List<ClassifyItem> classifyItems, int index){
		try {
			classifyDao.open();
			ClassifyItem item = null;
			item = classifyDao.insert(classifyName, System.currentTimeMillis());
			if (item != null) {
				// new albums always go right after the first entry; index is not used
				classifyItems.add(0, item);
				classifyList.add(1, item);
				classifyNames.add(1, item.name);
				classifyMap.put(classifyName, item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}
