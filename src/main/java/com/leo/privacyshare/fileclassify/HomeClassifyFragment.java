/*
 * Shows the hidden-media categories from ClassifyManager as a two-column grid, and lets the user
 * open, rename, delete, move and copy them, or create new ones. Loading runs on TaskExecutor:
 * asyncLoad rebuilds the category list and asks HiddenAssetManager to fetch assets, and
 * onFetchDone refreshes ClassifyManager and then notifies the adapter on the UI thread. RxBus
 * events from onCreate trigger reloads or single-item redraws until onDetach unsubscribes them.
 * Long-running moves and copies run as static Runnables that report back through FragmentHandler.
 * The dataLoaded and pendingSelect flags hold back selectToShow until the first fetch has
 * finished.
 */
package com.leo.privacyshare.fileclassify;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import rx.Subscription;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.addhide.ImageFolderActivity;
import com.leo.privacyshare.addhide.VideoFolderActivity;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.database.FileRecordDao;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.ActionPopup;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.ItemListener;
import com.leo.privacyshare.widget.dialog.ArrayDialog;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.InputDialog;
import com.leo.privacyshare.widget.dialog.LoadingOverlay;
import com.leo.privacyshare.widget.dialog.MessageDialog2;

import com.leo.rx.RxBus;
import com.leo.rx.model.Message2;
import com.leo.rx.model.Monitor;
import com.leo.rx.model.Poller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.functions.Action1;

public class HomeClassifyFragment extends Fragment implements View.OnClickListener,
		HiddenAssetManager.FetchCallback, ActionPopup.Listener, ItemListener {
	private static final String TAG = HomeClassifyFragment.class.getSimpleName();
	/**
	 * Message codes that FragmentHandler switches on; the background tasks below post them when
	 * they finish.
	 */
	private static final int MSG_MOVE_TO_PRIVATE_COMPLETE = 17;
	private static final int MSG_MOVE_TO_SYSTEM_COMPLETE = 18;
	CustomRecyclerView recyclerView;
	private GridLayoutManager gridLayoutManager;
	private ClassifyGidFragment classifyGidFragment;
	private HomeActivity homeActivity;
	AlbumListAdapter classifyAdapter;
	private ImageView settingButton;
	private ImageView addButton;
	private ArrayDialog optionsDialog;
	private InputDialog newFolderDialog;
	private FileRecordDao fileIndexer;
	private ConfirmDialog confirmDialog;
	private LoadingOverlay progressDialog;
	private FragmentHandler handler;
	/**
	 * Copy of the last fetched asset list, refilled on each onFetchDone and passed to
	 * ClassifyManager.refreshClassifyList.
	 */
	private List<AssetBean> assetList = new ArrayList<AssetBean>();
	private View grayLayer;
	private ActionPopup popupMenu;
	/**
	 * Set on the UI thread once the first fetch has reached the adapter; selectToShow returns
	 * early until then.
	 */
	private boolean dataLoaded = false;
	/**
	 * Records a selectToShow call made before data loaded, so onFetchDone can run it afterwards.
	 */
	private boolean pendingSelect = false;
	private Subscription lockSubscription, refreshSubscription, itemChangedSubscription;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeActivity = (HomeActivity) getActivity();
		handler = new FragmentHandler(this);
		// Poller and Monitor events each start a reload with dataInvalid false; observeOn keeps
		// the callback on the main thread.
		lockSubscription = RxBus.getInstance().observe(Poller.class)
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
					@Override
					public final void call(Object obj) {
						asyncLoad(false);
					}
				});
		refreshSubscription = RxBus.getInstance().observe(Monitor.class)
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
					@Override
					public final void call(Object obj) {
						asyncLoad(false);
					}
				});

		// A Message2 carries a category name; only the matching grid cell is redrawn, not the
		// whole list.
		itemChangedSubscription = RxBus.getInstance().observe(Message2.class)
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
					@Override
					public final void call(Object obj) {
						Message2 message = (Message2) obj;
						// Maps the list index to an adapter position: when the adapter holds one
						// more item than the list, names at index 3 or above shift by one, e.g.
						// index 4 becomes position 5. A name not found gives -1 and nothing is
						// redrawn.
						int position = ClassifyManager.getInstance().getClassifyNames().indexOf(message.message);
						if (position >= 3 && classifyAdapter.getItemCount() > ClassifyManager.getInstance().getClassifyList().size()) {
							position++;
						}
						if (position >= 0) {
							classifyAdapter.notifyItemChanged(position);
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_classify_home, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Two columns, with 12 dp spacing that DensityUtils converts to pixels for the current
		// screen.
		gridLayoutManager = new GridLayoutManager(homeActivity, 2);
		grayLayer = view.findViewById(R.id.gray_layer);
		settingButton = (ImageView) view.findViewById(R.id.setting);
		settingButton.setOnClickListener(this);
		addButton = (ImageView) view.findViewById(R.id.add_icon);
		view.findViewById(R.id.add).setOnClickListener(this);
		recyclerView = (CustomRecyclerView) view.findViewById(R.id.classify_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setItemViewCacheSize(8);
		// With no item animator, notifyItemChanged redraws a cell in place without a change
		// animation.
		recyclerView.setItemAnimator(null);
		int spacing = DensityUtils.dpToPx(homeActivity, 12);
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacing, false));
		classifyAdapter = new AlbumListAdapter(ClassifyManager.getInstance().getClassifyList(), this);
		recyclerView.setAdapter(classifyAdapter);
		AppLog.verbose(TAG, "onViewCreated -> call asyncLoad");
		// The first load passes true for dataInvalid; reloads started by bus events pass false.
		asyncLoad(true);
	}

	/**
	 * Shows the offer to move every file into the private album, but only when files exist and the
	 * SettingsStore flag is set. A call made before the first load is stored in pendingSelect and
	 * replayed from onFetchDone.
	 */
	public void selectToShow() {
		if (!dataLoaded) {
			pendingSelect = true;
			return;
		}
		pendingSelect = false;

		final List<AssetBean> allFiles = ClassifyManager.getInstance().getAllFiles();
		if (allFiles != null && allFiles.size() > 0) {
			boolean moveToPrivateEvent = SettingsStore.getInstance().consumeMoveToPrivateFlag();
			if (moveToPrivateEvent) {
				final MessageDialog2 dialog = new MessageDialog2(getActivity());
				dialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {
					@Override
					public final void onButtonClick(int which) {
						// The button with index 1 is handled as yes: the overlay is shown and
						// CreateFolderTask moves every file. Any other button only shows a tips
						// dialog.
						if (which == 1) { // yes
							if (progressDialog == null) {
								progressDialog = new LoadingOverlay(HomeClassifyFragment.this.getActivity());
								progressDialog.setDimmed(true);
							}
							if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
							TaskExecutor.execute(new CreateFolderTask(HomeClassifyFragment.this, allFiles));
							dialog.dismiss();
						} else { // no
							final MessageDialog2 dialog2 = new MessageDialog2(HomeClassifyFragment.this.getActivity());
							dialog2.setOnButtonListener(new MessageDialog2.OnButtonListener() {
								@Override
								public final void onButtonClick(int arg0) {
									dialog2.dismiss();
								}
							});
							dialog2.setCanceledOnTouchOutside(false);
							dialog2.setBackPressEnabled(true);
							dialog2.setTitleText(HomeClassifyFragment.this.getString(R.string.tips));
							dialog2.setSecondaryText(HomeClassifyFragment.this.getString(R.string.move_to_private_tips));
							dialog2.show();
						}
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.setBackPressEnabled(true);
				dialog.setTitleText(getString(R.string.move_to_title));
				dialog.setMessageText(getString(R.string.want_move_to_private_album));
				dialog.setPrimaryText(getString(R.string.no_uppercase));
				dialog.setSecondaryText(getString(R.string.yes_uppercase));
				dialog.show();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the long-press menu so it does not stay on screen after the fragment is
		// destroyed.
		if (optionsDialog != null && optionsDialog.isShowing()) {
			optionsDialog.dismiss();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops all three subscriptions made in onCreate, so bus events no longer reach this
		// fragment.
		RxBus.getInstance().unsubscribeAll(refreshSubscription,
				itemChangedSubscription, lockSubscription);
		if (classifyAdapter != null) {
			classifyAdapter.destroyAd();
		}
	}

	/**
	 * Rebuilds the category list and starts the fetch on a TaskExecutor thread, off the UI thread;
	 * the result arrives in onFetchDone through the FetchCallback interface.
	 */
	public void asyncLoad(final boolean dataInvalid) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public final void run() {
				ClassifyManager.getInstance().createClassifyList();
				HiddenAssetManager mgr = (HiddenAssetManager) ManagerFactory
						.get("mgr_local_privacy");
				mgr.fetchAllHiddenAssets(HomeClassifyFragment.this, dataInvalid);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			SdkWrapper.onEvent("glry_add_clk");
			if (popupMenu == null) {
				popupMenu = new ActionPopup();
				popupMenu.setListener(this);
			}
			popupMenu.show(homeActivity, getView(), addButton, -1, 130);
			popupMenu.showOptionalItem();
			// Turns the plus icon 135 degrees over 300 ms while the popup is open.
			addButton.animate().rotation(135).setDuration(300).start();
			break;
		case R.id.setting:
			SdkWrapper.onEvent("glry_setting_clk");
			startActivity(new Intent(homeActivity, SettingsActivity.class));
			break;
		}
	}

	/**
	 * Opens the category grid, animating from the centre of the tapped cell.
	 */
	@Override
	public void onItemClick(final int position) {
		// Ignores taps while the grid container is already visible, so a second tap cannot start
		// another open.
		if (homeActivity.getClassifyGidContainer().getVisibility() == View.VISIBLE) {
			return;
		}
		List<ClassifyItem> classifyItems = ClassifyManager.getInstance().getClassifyList();
		int firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
		// getChildAt counts only attached children, starting at the first visible one. For
		// example, position 5 with first visible 2 gives child 3. A cell that cannot be found ends
		// the click.
		int viewPosition = position - firstVisiblePosition;

		View childView = recyclerView.getChildAt(viewPosition);
		if (childView == null) {
			return;
		}

		int wdth = childView.getWidth();
		int hegt = childView.getHeight();

		// Centre of the cell in RecyclerView coordinates, e.g. left 40 and width 300 give centerX
		// 40 + 150 = 190.
		int centerX = childView.getLeft() + (wdth >> 1);
		int centerY = childView.getTop() + (hegt >> 1);

		// With the album-list ad shown at position 3, later positions are one past their album.
		ClassifyItem item = classifyItems.get(classifyAdapter.getItemCount() > classifyItems.size() && position > 3 ? position - 1 : position);

		homeActivity.animateClassifyGid(View.VISIBLE);
		// Precondition: setClassifyGidFragment must have been called before any item click.
		classifyGidFragment.updateClassifyItemsData(item, centerX, centerY);
	}

	/**
	 * Long press opens a menu for one category. The same ArrayDialog is reused, and its items and
	 * listener are replaced on each press.
	 */
	@Override
	public void onItemLongClick(final int position, View view) {
		final List<ClassifyItem> classifyItems = ClassifyManager.getInstance().getClassifyList();
		final List<String> classifyNames = ClassifyManager.getInstance().getClassifyNames();
		// Same adapter-to-list mapping as onItemClick: past position 3 the index is one lower when
		// the adapter has one extra item.
		final int index = classifyAdapter.getItemCount() > classifyItems.size() && position > 3 ? position - 1 : position;
		final ClassifyItem item = classifyItems.get(index);
		final String itemTitleNew = item.name;
		// The "All" and "Private Album" categories get no menu.
		if (itemTitleNew.equals("All") || itemTitleNew.equals("Private Album")) {
			return;
		}
		String[] menuArr;
		// Move and copy are offered only for categories that contain files, so choices 2 and 3 can
		// only come from the four-entry menu.
		if (item.files != null && item.files.size() > 0) {
			menuArr = new String[] { getString(R.string.hiddenspacerename),
					getString(R.string.dialog_delete),
					getString(R.string.move_to_private_album),
					getString(R.string.copy_to_gallery) };
		} else {
			menuArr = new String[] { getString(R.string.hiddenspacerename),
					getString(R.string.dialog_delete) };
		}

		if (optionsDialog == null) {
			optionsDialog = new ArrayDialog(getActivity(), menuArr);
		} else {
			optionsDialog.setItems(menuArr);
		}
		optionsDialog.setOnItemListener(new ArrayDialog.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(int position2) {
				switch (position2) {
				case 0: {
					SdkWrapper.onEvent("glry_edt_rnm");
					if (newFolderDialog == null) {
						newFolderDialog = new InputDialog(homeActivity);
						newFolderDialog.setTitleText(getString(R.string.create_folder));
					}

					final EditText titleInput = newFolderDialog.getInput();
					titleInput.setText(getString(R.string.hiddenspacerename));
					String title = classifyItems.get(index).name;
					titleInput.setText(title);
					// Puts the cursor at the end of the current name.
					titleInput.setSelection(titleInput.getText().length());

					newFolderDialog.setCanceledOnTouchOutside(false);
					newFolderDialog.setOnInputListener(new InputDialog.OnInputListener() {
						@Override
						public void onButtonClick(int id) {
							if (id == 0) {
								newFolderDialog.dismiss();
							} else if (id == 1) {
								final String name = newFolderDialog.getInput().getText().toString().trim();
								// A duplicate name shows a toast and keeps the dialog open. The
								// old name itself is in the list, so keeping it unchanged also
								// counts as a duplicate.
								if (classifyNames.contains(name)) {
									Toast.makeText(homeActivity, R.string.same_classify_exists, Toast.LENGTH_SHORT).show();
									return;
								}
								if (name.length() > 0) {
									TaskExecutor.execute(new Runnable() {
										@Override
										public final void run() {
											// Rename runs off the UI thread; the cell is redrawn
											// on the main thread only when renameClassify returns
											// 0 or more.
											final int rename = ClassifyManager.getInstance().renameClassify(index, name);
											TaskExecutor.runOnMainThread(new Runnable() {
												@Override
												public final void run() {
													if (rename >= 0) {
														classifyAdapter.notifyItemChanged(position);
													}
												}
											});
										}
									});
									newFolderDialog.dismiss();
								} else {
									Toast.makeText(homeActivity, R.string.empty_folder_info, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					newFolderDialog.show();
					break;
				}
				case 1: {
					if (confirmDialog == null) {
						confirmDialog = new ConfirmDialog(homeActivity);
					}
					confirmDialog.setChoiceListener(new ConfirmDialog.ChoiceListener() {
						@Override
						public final void onClick(int which) {
							if (which == 1) {
								SdkWrapper.onEvent("glry_edt_dlt");
								// Removes the category at the list index; notifyItemRemoved then
								// works on the adapter position the user pressed.
								ClassifyManager.getInstance().removeClassify(index);
								classifyAdapter.notifyItemRemoved(position);
								recyclerView.getAdapter().notifyDataSetChanged();
							}
						}
					});
					confirmDialog.setCanceledOnTouchOutside(false);
					confirmDialog.setHeading(getString(R.string.hiddenspacedelete));
					confirmDialog.setContent(getString(R.string.folder_delete_msg));
					confirmDialog.show();
					break;
				}
				case 2: {// Private Album
					SdkWrapper.onEvent("glry_cover_movetopri");
					// The overlay is shared by all move and copy actions and is created dimmed on
					// first use. FragmentHandler hides it when the task reports back.
					if (progressDialog == null) {
						progressDialog = new LoadingOverlay(getActivity());
						progressDialog.setDimmed(true);
					}
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					TaskExecutor.execute(new CreateFolderTask(HomeClassifyFragment.this, item.files));
					break;
				}
				case 3: { // Copy to Gallery
					SdkWrapper.onEvent("glry_cover_copytosysglry");
					// Copying starts only if hasEnoughSpace passes; otherwise a dialog with the
					// out-of-memory title is shown and no task runs.
					boolean space = ClassifyManager.getInstance().hasEnoughSpace(item);
					if (space) {
						if (progressDialog == null) {
							progressDialog = new LoadingOverlay(getActivity());
							progressDialog.setDimmed(true);
						}
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
						TaskExecutor.execute(new MoveToSystemTask(HomeClassifyFragment.this, item));
					} else {
						final MessageDialog2 dialog2 = new MessageDialog2(getActivity());
						dialog2.setOnButtonListener(new MessageDialog2.OnButtonListener() {
							@Override
							public final void onButtonClick(int arg0) {
								dialog2.dismiss();
							}
						});
						dialog2.setCanceledOnTouchOutside(false);
						dialog2.setBackPressEnabled(true);
						dialog2.setTitleText(getString(R.string.copy_to_gallery_memory_not_enough));
						dialog2.setSecondaryText(getString(R.string.move_to_private_tips));
						dialog2.show();
					}
					break;
				}
				}
			}
		});
		optionsDialog.show();
	}

	/**
	 * Called by the host to give the grid fragment that onItemClick fills in.
	 */
	public void setClassifyGidFragment(ClassifyGidFragment gidFragment) {
		this.classifyGidFragment = gidFragment;
	}

	/**
	 * Popup choices: the first opens ImageFolderActivity and the second opens VideoFolderActivity,
	 * each logged with its own SdkWrapper event.
	 */
	@Override
	public void firstItemAction() {
		Intent intent = new Intent(homeActivity, ImageFolderActivity.class);
		homeActivity.startActivity(intent);
		SdkWrapper.onEvent("glry_add_pic");
	}

	@Override
	public void secondItemAction() {
		Intent intent = new Intent(homeActivity, VideoFolderActivity.class);
		homeActivity.startActivity(intent);
		SdkWrapper.onEvent("glry_add_vid");
	}

	@Override
	public void onDisplay() {
		// While the popup shows, scrolling is stopped and the gray layer and activity mask are
		// shown; onDismiss removes both.
		recyclerView.stopScroll();
		displayGrayLayer(true);
		homeActivity.setMaskVisible(true);
	}

	@Override
	public void onDismiss() {
		displayGrayLayer(false);
		homeActivity.setMaskVisible(false);
	}

	/**
	 * Popup choice for a new, empty category.
	 */
	@Override
	public void thirdItemAction() {
		SdkWrapper.onEvent("glry_add_new");
		if (newFolderDialog == null) {
			newFolderDialog = new InputDialog(homeActivity);
			newFolderDialog.setTitleText(getString(R.string.create_folder));
		}
		final EditText textView = newFolderDialog.getInput();
		textView.setText("");
		textView.setHint(R.string.new_folder_name);
		newFolderDialog.setCanceledOnTouchOutside(true);
		// Shows the soft keyboard each time the dialog appears. newFolderDialog is shared, so this
		// listener stays set when the rename and option paths show it later.
		newFolderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) textView.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(textView, 0);
			}
		});
		newFolderDialog.setOnInputListener(new InputDialog.OnInputListener() {
			@Override
			public void onButtonClick(int index) {
				if (index == 0) {
					newFolderDialog.dismiss();
				}
				if (index == 1) {
					String classifyName = newFolderDialog.getInput().getText().toString().trim();
					// Duplicate names are refused, and the dialog stays open for another try.
					if (ClassifyManager.getInstance().getClassifyNames().contains(classifyName)) {
						Toast.makeText(homeActivity, R.string.same_classify_exists, Toast.LENGTH_SHORT).show();
						return;
					}
					if (classifyName.length() > 0) {
						ClassifyManager.getInstance().addClassify(classifyName);
						// addClassify is followed by an insert at adapter position 2.
						classifyAdapter.notifyItemInserted(2);
						newFolderDialog.dismiss();
					} else {
						ToastUtils.showToast(R.string.empty_folder_info);
					}
				}
			}
		});
		newFolderDialog.show();
	}

	/**
	 * Handles option-menu choices: 0 creates a category the same way as thirdItemAction but
	 * without the keyboard listener and with outside taps ignored; 1 opens settings.
	 */
	public void onOptionItemClick(int position) {
		switch (position) {
		case 0: {
			SdkWrapper.onEvent("glry_crt");
			if (newFolderDialog == null) {
				newFolderDialog = new InputDialog(homeActivity);
				newFolderDialog.setTitleText(getString(R.string.create_folder));
			}
			final EditText textView = newFolderDialog.getInput();
			textView.setText("");
			textView.setHint(R.string.new_folder_name);
			newFolderDialog.setCanceledOnTouchOutside(false);
			newFolderDialog.setOnInputListener(new InputDialog.OnInputListener() {
				@Override
				public void onButtonClick(int index) {
					if (index == 0) {
						newFolderDialog.dismiss();
					}
					if (index == 1) {
						String classifyName = newFolderDialog.getInput().getText().toString().trim();
						if (ClassifyManager.getInstance().getClassifyNames().contains(classifyName)) {
							Toast.makeText(homeActivity, R.string.same_classify_exists, Toast.LENGTH_SHORT).show();
							return;
						}
						if (classifyName.length() > 0) {
							ClassifyManager.getInstance().addClassify(classifyName);
							classifyAdapter.notifyItemInserted(2);
							newFolderDialog.dismiss();
						} else {
							Toast.makeText(homeActivity, R.string.empty_folder_info, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			newFolderDialog.show();
			break;
		}
		case 1: {
			SdkWrapper.onEvent("glry_setting_clk");
			startActivity(new Intent(homeActivity, SettingsActivity.class));
			break;
		}
		}
	}

	/**
	 * Fades the dimming layer in from alpha 0 to 1, or out to 0, over 300 ms.
	 */
	public void displayGrayLayer(boolean popupMenuDisplayed) {
		if (popupMenuDisplayed) {
			grayLayer.setAlpha(0);
			grayLayer.setVisibility(View.VISIBLE);
			grayLayer.animate().alpha(1).setDuration(300).start();
		} else {
			// The layer is set to GONE only when the fade-out ends, so it stays visible for the
			// whole animation and then stops taking touches.
			grayLayer.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
				@Override
				public final void run() {
					grayLayer.setVisibility(View.GONE);
				}
			}).start();
		}
	}

	/**
	 * FetchCallback result. Adapter notification and flag changes are posted with runOnUiThread,
	 * because RecyclerView changes must happen on the main thread.
	 */
	@Override
	public void onFetchDone(List<AssetBean> dataList) {
		AppLog.debug(TAG, "[onFetchDone] begin: mAssetList.size = "
				+ assetList.size());

		// Clears before adding, so repeated fetches replace the list rather than append to it.
		assetList.clear();
		assetList.addAll(dataList);

		long startTime = SystemClock.elapsedRealtime();

		// The DAO is created once and opened on each fetch; any exception is only printed, so the
		// category refresh below still runs.
		try {
			if (fileIndexer == null) {
				fileIndexer = new FileRecordDao(App.getInstance());
			}
			fileIndexer.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ClassifyManager.getInstance().refreshClassifyList(assetList);

		AppLog.debug(TAG, "[onFetchDone] done: mAssetList.size = "
				+ assetList.size());
		// Time spent opening the DAO and refreshing categories, logged in milliseconds.
		long timeCost = SystemClock.elapsedRealtime() - startTime;
		AppLog.debug("StoneTime", "generate_folder_information: " + timeCost
				+ " ms");

		homeActivity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				recyclerView.getAdapter().notifyDataSetChanged();
				AppLog.debug(TAG, "[loadDone] mAssetList.size = "
						+ assetList.size());
				// dataLoaded is set before the pending check, so the replayed selectToShow goes
				// past its early return.
				dataLoaded = true;
				if (pendingSelect) {
					pendingSelect = false;
					selectToShow();
				}
			}
		});
	}

	/**
	 * Runs task results on the thread whose Looper it was created on; onCreate creates it on the
	 * UI thread. The weak reference lets the fragment be collected while a message is pending.
	 */
	private static final class FragmentHandler extends Handler {
		private WeakReference<HomeClassifyFragment> fragmentRef = null;

		public FragmentHandler(HomeClassifyFragment fragment) {
			fragmentRef = new WeakReference<HomeClassifyFragment>(fragment);
		}

		@Override
		public final void handleMessage(Message msg) {
			HomeClassifyFragment fragment = fragmentRef.get();
			// Messages that arrive after the fragment is collected or detached from its activity
			// are dropped.
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_MOVE_TO_PRIVATE_COMPLETE:
				if (fragment.progressDialog != null
						&& fragment.progressDialog.isShowing()) {
					fragment.progressDialog.hide();
				}
				// Rebinds the adapter to the current list from ClassifyManager, since the move
				// changes the categories.
				fragment.classifyAdapter.setItems(ClassifyManager.getInstance()
						.getClassifyList());
				fragment.classifyAdapter.notifyDataSetChanged();
				ToastUtils.showToast(R.string.move_to_private_complete);
				break;

			case MSG_MOVE_TO_SYSTEM_COMPLETE:
				if (fragment.progressDialog != null
						&& fragment.progressDialog.isShowing()) {
					fragment.progressDialog.hide();
				}
				// arg1 is set by MoveToSystemTask: 1 shows the success toast, any other value
				// shows the failure toast.
				if (msg.arg1 == 1) { // success
					ToastUtils.showToast(R.string.copy_to_gallery_complete);
				} else { // fail
					ToastUtils.showToast(R.string.copy_to_gallery_fail);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Moves the given assets into "Private Album" through ClassifyManager on a worker thread, then
	 * posts MSG_MOVE_TO_PRIVATE_COMPLETE. With a null or empty list nothing is moved and no
	 * message is posted.
	 */
	private static final class CreateFolderTask implements Runnable {
		private WeakReference<HomeClassifyFragment> fragmentRef = null;
		private List<AssetBean> assets = null;

		public CreateFolderTask(HomeClassifyFragment fragment, List<AssetBean> assets) {
			fragmentRef = new WeakReference<HomeClassifyFragment>(fragment);
			this.assets = assets;
		}

		@Override
		public final void run() {
			if (assets != null && assets.size() > 0) {
				ClassifyManager.getInstance().moveFiles(assets, "Private Album");
				// The fragment is looked up only after the move, so the move still finishes if the
				// fragment has been collected; only the notification is skipped.
				HomeClassifyFragment fragment = fragmentRef.get();
				if (fragment != null) {
					fragment.handler.sendEmptyMessage(MSG_MOVE_TO_PRIVATE_COMPLETE);
				}
			}
		}
	}

	/**
	 * Runs on a worker thread. The reported result is ClassifyManager.hasNoLockedFiles for the
	 * folder, posted as arg1 1 or 0 with MSG_MOVE_TO_SYSTEM_COMPLETE. A null folder posts nothing.
	 */
	private static final class MoveToSystemTask implements Runnable {
		private WeakReference<HomeClassifyFragment> fragmentRef = null;
		private ClassifyItem folder = null;

		public MoveToSystemTask(HomeClassifyFragment fragment, ClassifyItem folder) {
			fragmentRef = new WeakReference<HomeClassifyFragment>(fragment);
			this.folder = folder;
		}

		@Override
		public final void run() {
			if (folder != null) {
				boolean result = ClassifyManager.getInstance().hasNoLockedFiles(folder);
				HomeClassifyFragment fragment = fragmentRef.get();
				if (fragment != null) {
					Message message = fragment.handler.obtainMessage();
					message.what = MSG_MOVE_TO_SYSTEM_COMPLETE;
					message.arg1 = result ? 1 : 0; // 1:success; 0:fail
					fragment.handler.sendMessage(message);
				}
			}
		}
	}

}
