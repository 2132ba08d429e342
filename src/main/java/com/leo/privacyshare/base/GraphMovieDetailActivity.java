/*
 * Shows a full-screen swipeable viewer for the items of one base, with like, save and share
 * actions and an expandable description for the item on screen. Items arrive from BaseManager and
 * are split into pages of ten in pageCache. Any page that is not cached is fetched from the server
 * as the user nears it, and loadingPages keeps a page from being requested twice. The pager
 * adapter builds each screen from getItem; it reports every screen as changed, so each finished
 * load rebuilds the pager with the new items. Swipes, seek-bar drags and edge taps all end in
 * onPageSelected, which sets currentPosition and calls refreshPage to redraw the counters, like
 * state and description.
 */
package com.leo.privacyshare.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.ErrorReporter;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.utils.ThreadUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.LeoViewPager;
import com.leo.privacyshare.widget.RoundProgressBar;
import com.leo.privacyshare.widget.SharePopup2;
import com.leo.rx.RxBus;
import com.leo.rx.model.TextHolder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;

public class GraphMovieDetailActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Holds the progress bar, placeholder and content views of one pager screen; instantiateItem
	 * fills a new one for each screen it builds.
	 */
	final class PageHolder {
		RoundProgressBar progressBar;
		View placeholderView;
		View contentView;
	}
	
	private final String TAG = GraphMovieDetailActivity.class.getSimpleName();
	/**
	 * Items per cached page; it must match the page size of 10 passed in loadPage so that server
	 * pages line up with cache indexes.
	 */
	private static final int NUM_EVERY_PAGE = 10;
	/**
	 * How many items ahead of and behind the selected one onPageSelected checks for a page that is
	 * missing.
	 */
	private final int PRELOAD_DISTANCE = 2;

	private LeoViewPager viewPager;
	private PhotoPagerAdapter pagerAdapter;
	private ImageView backButton;
	private TextView pageCounter;
	private TextView saveCountView;
	private View anchorView;
	private ImageView shareButton;
	private TextView likeCountView;
	SharePopup2 sharePopup;
	private ImageView likeIcon;
	private ImageView likeAnimIcon;
	private View likeButton;
	private View saveButton;
	private TextView descriptionView;
	private View descriptionContainer;
	private ImageView expandIcon;
	private TextView currentIndexView;
	private TextView totalCountView;
	private SeekBar seekBar;
	private View controlBar;
	private View overlayBar;

	private Intent intent;
	/**
	 * Index of the item on screen across the whole base, not within a page; getItem splits it into
	 * a page and a slot.
	 */
	private int currentPosition = 0;
	private String baseName = "";
	private String baseId = "";
	/**
	 * Total item count, first from the intent and then from each server reply; it sets the pager's
	 * count and the seek bar's range.
	 */
	private int fileCount = 0;
	/**
	 * File paths of the items saved during this visit, so a second save of the same file shows a
	 * toast instead of opening the chooser again.
	 */
	private List<String> selectedFiles = new ArrayList<String>();
	/**
	 * Maps a page index to the items of that page; buildPages fills it at start and loadPage fills
	 * it later, and a missing key means the page is not loaded.
	 */
	private Map<Integer, List<BaseItem>> pageCache = new HashMap<Integer, List<BaseItem>>();
	/**
	 * Page indexes with a request in flight; each is added before the request and removed on an ok
	 * reply or on a failure other than 410.
	 */
	private List<Integer> loadingPages = new ArrayList<Integer>();

	private AnimationDrawable heartAnimation;
	/**
	 * Like state for a position whose item is not loaded yet; refreshPage resets it on every page
	 * change.
	 */
	private boolean localLiked = false;
	private boolean isPrivate = false;
	/**
	 * Milliseconds (30 seconds) that loadPage waits before another offline toast may show.
	 */
	private int retryDelay = 30 * 1000;
	private Handler handler = new Handler();
	/**
	 * Cleared when the offline toast is shown and set again after retryDelay, so repeated loads
	 * while offline show at most one toast per 30 seconds.
	 */
	boolean canShowNetworkToast = true;

	private View primaryView;
	
	/**
	 * Holder of the screen that instantiateItem built last, which with the pager's neighbouring
	 * screens is not always the visible one.
	 */
	private PageHolder currentHolder;
	
	private com.facebook.CallbackManager callbackManager;
	com.facebook.share.widget.ShareDialog shareDialog;
    /**
     * Result handlers for the share dialog; on each outcome they leave the screen unchanged.
     */
    private com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> shareCallback = new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
        @Override
        public final void onSuccess(com.facebook.share.Sharer.Result result) {
        	if ( result != null ) {
        		TextUtils.isEmpty(result.getPostId());
        	}
        }

        @Override
        public final void onCancel() {
        	
        }

        @Override
        public final void onError(com.facebook.FacebookException error) {
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which follows it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_graph_movie_detail);

		intent = getIntent();
		if ( intent != null ) {
			List<BaseItem> baseResources = new ArrayList<BaseItem>();
			// Copies the items prepared for this screen into a local list; buildPages keeps
			// sublist views of this copy in pageCache.
			baseResources.addAll(BaseManager.getInstance().getDetailItems());
			
			// Nothing to show, so the screen closes; the else branch keeps the rest of the setup
			// from running.
			if ( baseResources.size() == 0 ) {
				finish();
			} else {
				buildPages(baseResources);
				int size = baseResources.size();
				// Last index of the items handed over, not a page count; a requested position past
				// it is clamped, so pos 50 with 23 items gives 22.
				int pageSize = size - 1;

				currentPosition = intent.getIntExtra("pos", 0);
				baseName = intent.getStringExtra("base_name");
				baseId = intent.getStringExtra("base_id");
				fileCount = intent.getIntExtra("base_file_count", 0);
				isPrivate = intent.getBooleanExtra("isPrivate", false);

				if (currentPosition >= pageSize) {
					currentPosition = pageSize;
				}

				anchorView = findViewById(R.id.container);
				backButton = (ImageView) findViewById(R.id.back_btn);
				backButton.setOnClickListener(this);
				pageCounter = (TextView) findViewById(R.id.page_counter);
				saveCountView = (TextView) findViewById(R.id.save_num);
				saveButton = findViewById(R.id.save_btn);
				saveButton.setOnClickListener(this);
				shareButton = (ImageView) findViewById(R.id.share_btn);
				shareButton.setOnClickListener(this);
				likeIcon = (ImageView) findViewById(R.id.like_icon);
				likeAnimIcon = (ImageView) findViewById(R.id.like_icon_anim);
				likeButton = findViewById(R.id.like_btn);
				likeButton.setOnClickListener(this);
				likeCountView = (TextView) findViewById(R.id.like_num);
				controlBar = findViewById(R.id.control_container);
				overlayBar = findViewById(R.id.top_container);
				descriptionContainer = findViewById(R.id.description_container);
				descriptionView = (TextView) findViewById(R.id.description_view);
				descriptionView
						.setMovementMethod(ScrollingMovementMethod.getInstance());
				expandIcon = (ImageView) findViewById(R.id.expand_btn);
				expandIcon.setOnClickListener(this);
				currentIndexView = (TextView) findViewById(R.id.current_index);
				totalCountView = (TextView) findViewById(R.id.itemtotal_count);
				seekBar = (SeekBar) findViewById(R.id.seekbar);
				seekBar.setOnSeekBarChangeListener(seekListener);
				// Seek positions are item indexes from 0 to fileCount - 1, so 40 items give a max
				// of 39.
				seekBar.setMax(fileCount - 1);

				viewPager = (LeoViewPager) findViewById(R.id.pager);
				pagerAdapter = new PhotoPagerAdapter(this);
				viewPager.setAdapter(pagerAdapter);
				// The pager moves to the start item before the page listener is attached, so this
				// first selection does not run onPageSelected; the refreshPage call below does
				// that work instead.
				viewPager.setCurrentItem(currentPosition);
				viewPager.setOnClickListener(this);
				viewPager.setOnPageChangeListener(pageListener);

				// 分享
				sharePopup = new SharePopup2(anchorView);
				// Both share actions act on the item on screen. They report and stop when that
				// item is not loaded, and refuse with a permission toast any item whose
				// downloadable flag is true.
				sharePopup.setListener(new SharePopup2.ActionListener() {
					@Override
					public void onPrimaryAction() {
						final BaseItem item = getItem(currentPosition);
						if (item == null) {
							ErrorReporter.reportMissingData();
							return;
						}
						
						if (item.downloadable) {
							ToastUtils.showToast(R.string.permission_deny);
							return;
						}
						
						// The link carries the base id and the file id as query values; the other
						// share action builds the same form.
						final String shareUrl = "http://api.example/files/web?bid="
								+ baseId + "&fid=" + item.id;
						ShareLinkContent content = new ShareLinkContent.Builder()
								.setContentTitle("Secret Base")
								.setContentDescription("Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:")
								.setContentUrl(Uri.parse(shareUrl)).build();
						shareDialog.show(content);
						sharePopup.hide();
					}

					@Override
					public void onWhatsAppAction() {
						final BaseItem item = getItem(currentPosition);
						if (item == null) {
							ErrorReporter.reportMissingData();
							return;
						}
						
						if (item.downloadable) {
							ToastUtils.showToast(R.string.permission_deny);
							return;
						}
						
						final String shareUrl = "http://api.example/files/web?bid="
								+ baseId + "&fid=" + item.id;
						final LockManager mgr = (LockManager) ManagerFactory
								.get("mgr_lock");
						// Called before the share chooser starts, so the lock manager skips its
						// next lock screen.
						mgr.skipNextLockScreen();
						// whatsapp share
						Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
						whatsappIntent.setType("text/plain");
						// Limits the plain-text intent to one app's package; the chooser wraps it
						// with the given title.
						whatsappIntent.setPackage("com.whatsapp");
						whatsappIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										"Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:"
												+ "\n" + shareUrl);
						startActivity(Intent.createChooser(whatsappIntent,
								"Share with"));
						sharePopup.hide();
					}

					@Override
					public void onCancelAction() {
					}
				});

				// shareDialog reports its results through callbackManager, which depends on
				// onActivityResult passing every result on to it.
				callbackManager = new com.facebook.internal.CallbackManagerImpl();
				shareDialog = new com.facebook.share.widget.ShareDialog(this);
				shareDialog.registerCallback(callbackManager, shareCallback);

				// Fills the counters, seek position and description for the start item, since the
				// page listener was not attached when the pager moved to it.
				refreshPage();

				// 默认显示
				setControlsVisible(true);

				// Draws the like and save counts again, as refreshPage already did; keep the two
				// in step if either changes.
				updateLikeState(getItem(currentPosition));
			}
		}
	}
	
	/**
	 * Splits the loaded items into consecutive pages of NUM_EVERY_PAGE. With 23 items the bound is
	 * (23 - 1) / 10 = 2, so pages 0, 1 and 2 get items 0-9, 10-19 and 20-22. An empty list would
	 * give one empty page 0, but onCreate only calls this with items.
	 */
	private void buildPages(List<BaseItem> baseResources) {
		for ( int i = 0; i <= (baseResources.size() - 1) / NUM_EVERY_PAGE; ++i ) {
			List<BaseItem> items = baseResources.subList(i * NUM_EVERY_PAGE, 
					Math.min((i + 1) * NUM_EVERY_PAGE, baseResources.size()));
			pageCache.put(i, items);
		}
	}
	
	/**
	 * Called from the right-hand tap zone of each screen; the pager clamps a target past its last
	 * item.
	 */
	public void showNextPage() {
		viewPager.setCurrentItem(currentPosition + 1);
	}
	
	/**
	 * Called from the left-hand tap zone; at position 0 the pager clamps the target of -1.
	 */
	public void showPreviousPage() {
		viewPager.setCurrentItem(currentPosition - 1);
	}

	/**
	 * Redraws everything that depends on currentPosition; onCreate and each page selection call
	 * it.
	 */
	private void refreshPage() {
		final BaseItem item = getItem(currentPosition);

		updateLikeState(item);
		pageCounter
				.setText(String.format("%d/%d", currentPosition + 1, fileCount));

		// Moves the seek bar only when the position is in range and differs from its progress, so
		// a selection made from the seek bar does not set its own progress again.
		if ( currentPosition <= seekBar.getMax() 
				&& currentPosition != seekBar.getProgress() ) {
			seekBar.setProgress(currentPosition);
			
		}
		updatePageNumbers(currentPosition);
		updateDescription();

		// bringToFront moves the control bar to the top of its parent's drawing order, above the
		// pager screens.
		if (isControlsVisible()) {
			controlBar.bringToFront();
		}

		// A placeholder like on an unloaded item must not carry over to the next position.
		localLiked = false;
	}

	/**
	 * Shows the 1-based position and the total; the seek listener also calls it with the thumb
	 * position while dragging, before any page change.
	 */
	private void updatePageNumbers(int position) {
		currentIndexView.setText(position + 1 + "");
		totalCountView.setText(fileCount + "");
	}

	/**
	 * Returns true when the last laid-out line of the view holds an ellipsis. It returns false
	 * until the view has a layout, and the text argument matters only for its null check.
	 */
	public static boolean isEllipsized(String text, TextView tv) {
		if (tv == null || text == null) {
			return false;
		}

		Layout layout = tv.getLayout();
		if (layout == null) {
			return false;
		}
		int lineCount = layout.getLineCount();
		if (lineCount > 0) {
			int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
			if (ellipsisCount > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the current item's description and hides its box when the text is empty; with no
	 * loaded item the previous text stays.
	 */
	private void updateDescription() {
		final BaseItem baseResource = getItem(currentPosition);
		
		if (baseResource != null) {
			descriptionView.setText(baseResource.description);

			if (TextUtils.isEmpty(baseResource.description)) {
				descriptionContainer.setVisibility(View.GONE);
			} else {
				descriptionContainer.setVisibility(View.VISIBLE);
				// Line counts are known only after layout, so the expand icon is decided in a
				// global layout listener that runs its check once.
				descriptionView.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										// Layout passes are ignored until the text has lines; only
										// then does the listener remove itself.
										if (descriptionView.getLineCount() > 0) {
											final ViewTreeObserver observer = descriptionView
													.getViewTreeObserver();
											// The older remove method is the only one before API
											// 16; later versions use the renamed one.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
												observer.removeGlobalOnLayoutListener(this);
											} else {
												observer.removeOnGlobalLayoutListener(this);
											}

											// The expand icon shows when the text takes more than
											// two lines or its last line is cut with an ellipsis;
											// otherwise it keeps its space but stays hidden.
											int visibility = View.INVISIBLE;
											if (descriptionView.getLineCount() > 2
													|| isEllipsized(
															descriptionView
																	.getText()
																	.toString(),
															descriptionView)) {
												visibility = View.VISIBLE;
											}
											expandIcon.setVisibility(visibility);
										}
									}
								});
			}
		}
	}

	/**
	 * Shows the like and save counts and the heart for the given item; null shows zeros and an
	 * empty heart.
	 */
	private void updateLikeState(BaseItem item) {
		long likeCount = item == null ? 0 : item.likeCount;
		likeCountView.setText(String.valueOf(NumberFormatUtils
				.formatCount(likeCount)));
		
		long saveCount = item == null ? 0 : item.saveCount;
		saveCountView.setText(String.valueOf(NumberFormatUtils
				.formatCount(saveCount)));

		if (item != null && item.liked) {
			likeIcon.setImageResource(R.drawable.ic_feed_liked);
		} else {
			likeIcon.setImageResource(R.drawable.ic_feed_like);
		}
	}

	/**
	 * The control bar's visibility stands for the whole controls state; setControlsVisible moves
	 * the top bar and the description with it.
	 */
	private boolean isControlsVisible() {
		return controlBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Fades the control and top bars against the description box over 300 ms. Each visibility
	 * change runs after the same delay, so the fade is seen before the view leaves the layout.
	 */
	private void setControlsVisible(boolean visible) {
		if (visible) {
			controlBar.setVisibility(View.VISIBLE);
			controlBar.animate().alpha(1).setDuration(300).start();

			overlayBar.setVisibility(View.VISIBLE);
			overlayBar.animate().alpha(1).setDuration(300).start();

			descriptionContainer.animate().alpha(0).setDuration(300).start();
			descriptionContainer.postDelayed(new Runnable() {
				public void run() {
					descriptionContainer.setVisibility(View.GONE);
				}
			}, 300);
		} else {
			controlBar.animate().alpha(0).setDuration(300).start();
			overlayBar.animate().alpha(0).setDuration(300).start();
			controlBar.postDelayed(new Runnable() {
				public void run() {
					controlBar.setVisibility(View.INVISIBLE);
					overlayBar.setVisibility(View.GONE);
				}
			}, 300);

			// The description box comes back only when there is text, though the fade-in runs
			// either way.
			if (!TextUtils.isEmpty(descriptionView.getText())) {
				descriptionContainer.setVisibility(View.VISIBLE);
			}
			
			descriptionContainer.animate().alpha(1).setDuration(300).start();
		}
	}

	@Override
	public void onClick(View v) {
		// Looked up before the switch, so every branch acts on the item on screen at tap time; it
		// is null when that item's page is not loaded.
		final BaseItem item = getItem(currentPosition);
		
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		case R.id.save_btn:
			// Saving needs the network; offline, the tap does nothing.
			if (NetworkUtil.isNetworkConnected()) {
				if (item == null) {
					ErrorReporter.reportMissingData();
				} else {
					// onActivityResult adds each saved file to selectedFiles, which stops repeat
					// saves during this visit.
					if (selectedFiles.contains(item.file)) {
						ToastUtils.showToast(R.string.has_been_saved);
					} else {
						Bundle bundle;
						// Opens ChooseClassifyActivity with the base name, the base id and the
						// item; the save count rises only when onActivityResult gets data back.
						Intent intent = new Intent(this,
								ChooseClassifyActivity.class);
						intent.putExtra("base_name", baseName);
						bundle = new Bundle();
						bundle.putSerializable("base_resource", item);
						intent.putExtras(bundle);
						intent.putExtra("base_id", baseId);

						startActivityForResult(intent, 2003);
					}
				}
			}
			break;

		case R.id.share_btn:
			if (!NetworkUtil.isNetworkConnected()) {
				ToastUtils.showToast(R.string.network_not_ok);
			} else {
				if (sharePopup.isShowing()) {
					sharePopup.hide();
				} else {
					sharePopup.show();

				}
			}
			break;
			
		case R.id.like_btn: {
			// Stays disabled until the outcome of this tap is known, so a second tap cannot start
			// another like or unlike in between.
			likeButton.setEnabled(false);
			likeAnimIcon.setVisibility(View.VISIBLE);
			
			// The heart state comes from the item when it is loaded and from localLiked when it is
			// not.
			if ( item == null ? localLiked : item.liked ) {
				likeIcon.setImageResource(R.drawable.ic_feed_like);
				likeAnimIcon.setImageResource(R.drawable.anim_feed_unliked);
				heartAnimation = (AnimationDrawable) likeAnimIcon.getDrawable();
				heartAnimation.start();
				
				// Count to show after the unlike, taken before any change to likeCount; with no
				// item the display falls to 0.
				final long count = item == null ? 0 : item.likeCount - 1;
				if ( item != null ) {
					// The flag flips at once, while likeCount is left for the server reply or the
					// offline branch.
					item.liked = false;
				} else {
					localLiked = false;
				}
				// After 100 ms, swaps the animated heart for the placeholder and slides it down
				// 100 px over 400 ms while it fades out over 250 ms, then hides it.
				new Handler()
						.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										likeAnimIcon
												.setImageResource(R.drawable.ic_feed_like_anim_placeholder);
										Animation moveLikeIcon = new TranslateAnimation(
												0, 0, 0, 100);
										moveLikeIcon.setDuration(400);
										Animation hideIcon = new AlphaAnimation(
												1, 0);
										hideIcon.setDuration(250);
										AnimationSet set = new AnimationSet(
												true);
										set.addAnimation(moveLikeIcon);
										set.addAnimation(hideIcon);
										set.setAnimationListener(new AnimationListener() {
											@Override
											public void onAnimationStart(
													Animation a) {
											}

											@Override
											public void onAnimationRepeat(
													Animation a) {
											}

											@Override
											public void onAnimationEnd(
													Animation a) {
												likeAnimIcon
														.setVisibility(View.INVISIBLE);
											}
										});
										likeAnimIcon.startAnimation(set);

										likeCountView
												.setText(String
														.valueOf(NumberFormatUtils
																.formatCount(count)));

										// Online, sendLike with -1 settles the count and flag from
										// the reply; offline the change is kept locally. Either
										// way the shown count and likeCount end equal.
										if (item != null) {
											if ( NetworkUtil.isNetworkConnected() ) {
												sendLike(
														item.id,
														-1,
														baseId, 
														item.ownerId);
											} else {
												item.likeCount -= 1;
												item.liked = false;

												likeButton.setEnabled(true);
											}
										} else {
											likeButton.setEnabled(true);
											localLiked = false;
										}
									}
								}, 100);
			} else {
				// Grows the filled heart from its centre, from zero to full size over 200 ms, then
				// shows it on the real icon.
				ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim.setDuration(200);
				scaleAnim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						likeIcon.setImageResource(R.drawable.ic_feed_liked);
						likeAnimIcon.setVisibility(View.INVISIBLE);
					}
				});
				likeAnimIcon.setImageResource(R.drawable.ic_feed_liked);
				likeAnimIcon.startAnimation(scaleAnim);
				
				// For example, 41 likes shows 42 right away; online, likeCount itself rises only
				// when sendLike gets an ok reply.
				final long count = item == null ? 1 : item.likeCount + 1;
				likeCountView.setText(String.valueOf(NumberFormatUtils
						.formatCount(count)));

				if (item != null) {
					if ( NetworkUtil.isNetworkConnected() ) {
						sendLike(
								item.id, 
								1, 
								baseId, 
								item.ownerId);
					} else {
						item.likeCount += 1;
						item.liked = true;

						likeButton.setEnabled(true);
					}
				} else {
					// With no loaded item the like lives only in localLiked, which refreshPage
					// clears.
					localLiked = true;
					likeButton.setEnabled(true);
				}
			}
		}
			break;
		case R.id.expand_btn: {
			// Toggles between four scrollable lines and two lines cut with an ellipsis; any state
			// other than four lines expands on the next tap.
			if (TextViewCompat.getMaxLines(descriptionView) == 4) {
				descriptionView.setMaxLines(2);
				descriptionView.setMovementMethod(null);
				descriptionView.setEllipsize(TruncateAt.END);
				// Setting the same text again makes the view lay out with the new line limit and
				// ellipsis.
				descriptionView.setText(descriptionView.getText());

				expandIcon.setImageResource(R.drawable.ic_photodetail_expand);
			} else {
				descriptionView.setMaxLines(4);
				descriptionView
						.setMovementMethod(ScrollingMovementMethod.getInstance());
				descriptionView.setText(descriptionView.getText());

				expandIcon.setImageResource(R.drawable.ic_photodetail_collapsed);
			}
		}
			break;
		}
	}

	/**
	 * Searches every cached page for the item with this id, so a reply still reaches its item
	 * after the user has paged away. Returns null when no cached item matches.
	 */
	private BaseItem findItem(String fileId) {
		for (List<BaseItem> items : pageCache.values()) {
			for (BaseItem candidate : items) {
				if (candidate != null && TextUtils.equals(candidate.id, fileId)) {
					return candidate;
				}
			}
		}
		return null;
	}

	// action: 1 = like, -1 = unlike
	private void sendLike(String fileId, final int action, String baseId, String ownerId) {
		// The item is found once, when the request starts; the callbacks below change that object,
		// not whatever is on screen when the reply comes.
		final BaseItem likedItem = findItem(fileId);
		BaseManager.getInstance().likeFile2(fileId, action, baseId, ownerId,
				new XbaseSubscriber<OkJson>() {
					// A failed request restores the flag held before the tap: false after a like,
					// true after an unlike. likeCount was not changed on this path.
					@Override
					public void onError(Throwable e) {
						super.onError(e);
						likeButton.setEnabled(true);
						if ( likedItem != null ) {
							likedItem.liked = action == -1;
						}
					}

					@Override
					public void onNext(OkJson t) {
						super.onNext(t);
						// With an ok reply the change is written to both likeCount and liked;
						// otherwise only the flag goes back to its state before the tap.
						if (t.ok) {
							switch (action) {
							case 1: {
								likeButton.setEnabled(true);

								BaseItem item = likedItem;
								if ( item == null ) {
									ErrorReporter.reportMissingData();
									return ;
								}
								item.likeCount += 1;
								item.liked = true;
								
								// A like on someone else's item sends that owner a message of type
								// 1 with the liker's id, name and avatar and the item's thumb,
								// base and file; likes on your own items send nothing.
								if ( !item.ownerId.equals(AccountClient
												.getInstance().getAccount()
												.getUserId()) ) {
									SendMessageParam p = new SendMessageParam();
									p.mUid = item.ownerId;
									p.mTs = new Date().getTime();
									p.mMessageType = 1;
									MessageContent content = new MessageContent();
									content.mUid = AccountClient
											.getInstance().getAccount()
											.getUserId();
									content.mName = AccountClient.getInstance()
											.getAccount().getNickName();
									content.mAvatar = AccountClient
											.getInstance().getAccount()
											.getAvatar();
									content.mThumb = item.thumb;
									content.mBaseId = baseId;
									content.mBaseName = baseName;
									// The asset type is 0 for video, 1 for photo and 3 for any
									// other type.
									if ( item.type == BaseItem.ItemType.VIDEO ) {
										content.mAssetType = 0;
									} else if ( item.type == BaseItem.ItemType.PHOTO ) {
										content.mAssetType = 1;
									} else {
										content.mAssetType = 3;
									}
									content.mFileId = item.id;
									p.mContent = content;
									// The message reply goes to a default subscriber; the like is
									// already counted by this point.
									MessageApi.Instance.sendMessage2(p, new XbaseSubscriber<OkJson<String>>());
								}
							}
								break;
							// The count goes down only on an ok reply; the offline unlike branch
							// in onClick does its own decrement instead.
							case -1: {
								likeButton.setEnabled(true);
								
								BaseItem item = likedItem;
								if ( item == null ) {
									ErrorReporter.reportMissingData();
									return ;
								}
								item.likeCount -= 1;
								item.liked = false;
							}
							default:
								break;
							}
						} else {
							// Not ok: the count stays the same and only the flag is reset, to
							// false for a like and true for an unlike.
							switch (action) {
							case 1: {
								likeButton.setEnabled(true);
								
								BaseItem item = likedItem;
								if ( item == null ) {
									ErrorReporter.reportMissingData();
									return ;
								}
								item.liked = false;
							}
								break;
							case -1: {
								likeButton.setEnabled(true);
								
								BaseItem item = likedItem;
								if ( item == null ) {
									ErrorReporter.reportMissingData();
									return ;
								}
								item.liked = true;
							}
								break;

							default:
								break;
							}
						}
					}
				});
	}

	/**
	 * Callback form of the like result. Unlike sendLike, it acts on the item at currentPosition
	 * when the reply comes and raises the count on any result. It sends the owner a message only
	 * when the result is true.
	 */
	private BaseManager.BaseOperationCallback likeCallback = new BaseManager.BaseOperationCallback() {

		@Override
		public void onError4(int code) {
			likeButton.setEnabled(true);

			BaseItem item = getItem(currentPosition);
			if ( item == null ) {
				
				ErrorReporter.reportMissingData();
			} else {
				item.liked = false;
			}
		}

		@Override
		public void onResult(boolean result) {
			likeButton.setEnabled(true);
			
			BaseItem item = getItem(currentPosition);
			if ( item == null) {
				ErrorReporter.reportMissingData();
			} else {
				
				item.likeCount += 1;
				item.liked = true;
				
				if ( result ) {
					if ( !item.ownerId.equals(AccountClient
							.getInstance().getAccount()
							.getUserId()) ) {
						SendMessageParam p = new SendMessageParam();
						p.mUid = item.ownerId;
						p.mTs = new Date().getTime();
						p.mMessageType = 1;
						MessageContent content = new MessageContent();
						content.mUid = AccountClient
								.getInstance().getAccount()
								.getUserId();
						content.mName = AccountClient.getInstance()
								.getAccount().getNickName();
						content.mAvatar = AccountClient
								.getInstance().getAccount()
								.getAvatar();
						content.mThumb = item.thumb;
						content.mBaseId = baseId;
						content.mBaseName = baseName;
						if ( item.type == BaseItem.ItemType.VIDEO ) {
							content.mAssetType = 0;
						} else if ( item.type == BaseItem.ItemType.PHOTO ) {
							content.mAssetType = 1;
						} else {
							content.mAssetType = 3;
						}
						content.mFileId = item.id;
						p.mContent = content;
						MessageApi.Instance.sendMessage2(p, new XbaseSubscriber<OkJson<String>>());
					}
				}
			}
		}
	};

	/**
	 * Callback form of the unlike result, also bound to the item at currentPosition at reply time;
	 * an error sets the flag back to liked, and any result counts down.
	 */
	private BaseManager.BaseOperationCallback unlikeCallback = new BaseManager.BaseOperationCallback() {
		@Override
		public void onError4(int code) {
			likeButton.setEnabled(true);

			BaseItem item = getItem(currentPosition);
			if ( item == null) {
				ErrorReporter.reportMissingData();
			} else {
				item.liked = true;
			}
		}

		@Override
		public void onResult(boolean result) {
			likeButton.setEnabled(true);
			
			BaseItem item = getItem(currentPosition);
			if ( item == null) {
				ErrorReporter.reportMissingData();
			} else {
				
				item.likeCount -= 1;
				item.liked = false;
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		// This switch is on resultCode, so case 2003 runs only when the chosen activity returns
		// 2003 as its result code. The case has no break and falls into default, so super and
		// callbackManager still see every result. The chooser closed without a choice answers 2003
		// with no data, which is no save.
		switch (resultCode) {
		case 2003: {
			BaseItem item = getItem(currentPosition);
			if ( data == null ) {
				break;
			}
			if ( item == null ) {
				ErrorReporter.reportMissingData();
				break;
			}
			
			// Raises the save count on screen and records the file, so the save button refuses
			// this file from now on.
			item.saveCount += 1;
			selectedFiles.add(item.file);
			saveCountView.setText(String.valueOf(NumberFormatUtils
					.formatCount(item.saveCount)));
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);

			// The share dialog's results arrive through this call, so it has to run for every
			// result.
			callbackManager.onActivityResult(requestCode, resultCode, data);
			
			// A result other than RESULT_OK for request code 514 closes this screen with result
			// code 769.
			if ( requestCode == 514 && resultCode != RESULT_OK ) {
				setResult(769);
				finish();
			}
			break;
		}
	}

	/**
	 * Dragging only previews the index in the counters; the pager moves once, when the drag ends.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int scrollTo = seekBar.getProgress();
			viewPager.setCurrentItem(scrollTo);

			// seeking is still true while setCurrentItem runs, so a selection made by that call
			// does not hide the controls.
			seeking = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			updatePageNumbers(seekBar.getProgress());
		}
	};

	/**
	 * True while the seek thumb is being dragged.
	 */
	private boolean seeking = false;
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(final int position) {
			currentPosition = position;
			refreshPage();

			if (!seeking && isControlsVisible()) {
				setControlsVisible(false);
			}

			// 预加载
			int next_position = Math.min(fileCount - 1, position + PRELOAD_DISTANCE);
			int previous_position = Math.max(0, position - PRELOAD_DISTANCE);
			// The current page is requested whenever its item is missing, without the in-flight
			// check used for the neighbours.
			if ( getItem(position) == null ) {
				loadPage(position / NUM_EVERY_PAGE);
			}
			if ( !hasPage(next_position) && !isPageRequested(next_position) ) {
				loadPage(next_position / NUM_EVERY_PAGE);
			}
			// The check behind the position runs only for an index above 0.
			if ( previous_position > 0 && !hasPage(previous_position)
					&& !isPageRequested(previous_position) ) {
				loadPage(previous_position / NUM_EVERY_PAGE);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Converts an item index to its page index (23 gives page 2) and reports whether that page is
	 * cached, even if it holds fewer items.
	 */
	private boolean hasPage(int index) {
		int pageIndex = index / NUM_EVERY_PAGE;
		return pageCache.get(pageIndex) != null;
	}

	/**
	 * Uses the same page conversion, checked against the pages with a request in flight.
	 */
	private boolean isPageRequested(int index) {
		int pageIndex = index / NUM_EVERY_PAGE;
		return loadingPages.contains(pageIndex);
	}
	
	/**
	 * Splits the index into page and slot, so index 23 reads slot 3 of page 2. A missing page
	 * gives null, and a slot past a short page is logged and gives null, as with slot 3 when page
	 * 2 holds 3 items.
	 */
	private BaseItem getItem(int index) {
		final int pageIndex = index / NUM_EVERY_PAGE;
		List<BaseItem> items = pageCache.get(pageIndex);
		
		if ( items == null ) {
			return null;
		} else {
			int positionInPage = index % NUM_EVERY_PAGE;
			if ( positionInPage < items.size() ) {
				return items.get(positionInPage);
			}
			
			AppLog.error(TAG, String.format("getBaseResource out of range, array size=%d, index=%d", 
					items.size(), positionInPage));
		}

		return null;
	}

	/**
	 * Requests one page from the server, which counts pages from 1, so cache page 2 is asked for
	 * as page 3 with 10 items.
	 */
	private void loadPage(final int page) {
		if (!NetworkUtil.isNetworkConnected()) {
			// show the network toast at most once per retry delay
			if ( canShowNetworkToast ) {
				canShowNetworkToast = false;
				
				ToastUtils.showToast(R.string.network_not_ok);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						canShowNetworkToast = true;
					}
				}, retryDelay);
			}
			
			return ;
		}
		
		
		AppLog.debug(TAG, String.format("loadPage:%d", page));

		// Marked before the call, so onPageSelected does not ask for this page again while the
		// request runs.
		loadingPages.add(page);

		AccountClient.getInstance().getAccount().getUserId();
		BaseManager.getInstance().loadBaseDetailByPage(baseId, false, false, 
				page + 1, 10, new XbaseSubscriber<OkJson>() {
					@Override
					public void onNext(OkJson t) {
						super.onNext(t);
						if (t.ok) {
							// An ok reply carries a BaseShowInfo; its list becomes this page in
							// the cache and its total replaces fileCount.
							BaseShowInfo info = (BaseShowInfo) t.data;

							List<BaseItem> items = BaseItem.fromModels(
									info.mList);
							loadingPages.remove((Integer) page);
							pageCache.put(page, items);
							
							fileCount = info.mPageInfo.totalCount;
							ThreadUtils.checkMainThread("This operation must be run on UI thread.");
							seekBar.setMax(fileCount - 1);
							// Every screen is rebuilt because getItemPosition returns
							// POSITION_NONE, so the placeholders for this page now show their
							// items.
							pagerAdapter.notifyDataSetChanged();
							updateDescription();
						} else {
							// Reason 410 shows the base-removed toast, posts the base id on the
							// bus and closes the screen; the page stays marked as loading.
							if (t.reason.equals("410")) {
								ToastUtils.showToast(R.string.text_base_removed);
								RxBus.getInstance().post(
										new TextHolder(baseId));
								
								finish();
							} else {
								// Clearing the mark lets a later page selection ask for this page
								// again.
								loadingPages.remove((Integer) page);
								pagerAdapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	/**
	 * Builds one screen per item index up to fileCount; a screen whose item is not cached yet
	 * shows a spinner or placeholder until loadPage rebuilds it.
	 */
	final class PhotoPagerAdapter extends PagerAdapter {
		private Activity activity;

		public PhotoPagerAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// The server's total, which can be larger than the number of items cached so far.
			return fileCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View contentView = getLayoutInflater().inflate(
					R.layout.fragment_base_photo, null);
			
			// An index at or past fileCount gets a view that is returned without being added to
			// the container.
			if (position < fileCount) {
				currentHolder = new PageHolder();
				currentHolder.progressBar = (RoundProgressBar) contentView
						.findViewById(R.id.progressbar);
				currentHolder.contentView = contentView.findViewById(R.id.item);
				currentHolder.placeholderView = contentView
						.findViewById(R.id.placeholder);
				
				// The left and right fifths of each screen are tap zones: gravity 3 is left and
				// goes to the previous item, 5 is right and goes to the next. On a 720 px screen
				// each zone is 144 px wide.
				int screenWidth = ((Activity) (contentView.getContext()))
						.getWindowManager().getDefaultDisplay().getWidth();
				final View previousTouchView = contentView
						.findViewById(R.id.previous);
				final View nextTouchView = contentView.findViewById(R.id.next);
				android.widget.FrameLayout.LayoutParams layout = new android.widget.FrameLayout.LayoutParams(
						screenWidth / 5, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
				layout.gravity = 3;
				previousTouchView.setLayoutParams(layout);
				previousTouchView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLog.verbose(TAG, "previous");
						((GraphMovieDetailActivity) activity)
								.showPreviousPage();
					}
				});
				layout = new android.widget.FrameLayout.LayoutParams(screenWidth / 5,
						android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
				layout.gravity = 5;
				nextTouchView.setLayoutParams(layout);
				nextTouchView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLog.verbose(TAG, "next");
						((GraphMovieDetailActivity) activity).showNextPage();
					}
				});

				GifImageView imageView = (GifImageView) contentView.findViewById(R.id.image);
				final PhotoView photoView = (PhotoView) contentView
						.findViewById(R.id.pv);
				photoView.setOnPhotoTapListener(photoTapListener);
				photoView.setOnClickListener(imageClickListener);
				final ImageView loadingView = (ImageView) contentView
						.findViewById(R.id.loading_view);
				final BaseItem item = getItem(position);
				
				if (item != null) {
					String path = item.file;
					// Keeps the path from its first colon onward and puts the loader's own prefix
					// before it, so a path x:abc becomes networkcrypto:abc.
					String uri = "networkcrypto"
							+ path.substring(path.indexOf(':'));
					photoView.setZoomable(true);
					ImageLoader.getInstance().displayImage(uri, photoView,
							new ImageLoadingListener() {
								@Override
								public void onLoadingCancelled(String path,
										View view) {
									loadingView.setVisibility(View.GONE);
									photoView
											.setScaleType(ScaleType.FIT_XY);
									photoView
											.setImageResource(R.drawable.ic_no_photo);
								}

								@Override
								public void onLoadingComplete(String path,
										View view, Bitmap bitmap) {
									// Checked against fileCount when loading ends, since the count
									// can change while the image loads.
									if (position < fileCount) {
										loadingView.setVisibility(View.GONE);
									}
								}

								@Override
								public void onLoadingFailed(String path,
										View view, FailReason reason) {
									// The failure cause is only logged; every failure shows the
									// no-photo image stretched to fit.
									if (reason.getCause() instanceof FileNotFoundException
											&& position < fileCount) {
										AppLog.verbose(TAG,
												"FileNotFoundException");
									} else
										AppLog.verbose(TAG, "else");
									AppLog.verbose(TAG, reason.getType() + "");
									loadingView.setVisibility(View.GONE);
									photoView
											.setScaleType(ScaleType.FIT_XY);
									photoView
											.setImageResource(R.drawable.ic_no_photo);
								}

								@Override
								public void onLoadingStarted(String path,
										View view) {
									loadingView.setVisibility(View.VISIBLE);
								}
							});
				} else {
					// No cached item: with no network the no-photo image shows; otherwise the
					// spinner stays until the page loads and the pager is rebuilt.
					if (!NetworkUtil.isNetworkConnected()) {
						loadingView.setVisibility(View.GONE);
						photoView.setImageResource(R.drawable.ic_no_photo);
					} else {
						loadingView.setVisibility(View.VISIBLE);
					}
				}

				// Taps on either image view toggle the controls.
				imageView.setOnClickListener(imageClickListener);
				container.addView(contentView);
			}
			return contentView;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Records the screen the pager treats as current.
			primaryView = (View) object;
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and rebuild every screen on
			// notifyDataSetChanged, which is how newly loaded pages appear.
			return POSITION_NONE;
		}
	}

	/**
	 * Shared by the image views of every screen; each tap flips the controls.
	 */
	private OnClickListener imageClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setControlsVisible(!isControlsVisible());
		}
	};
	
	/**
	 * Taps on the photo and taps beside it both flip the controls, as imageClickListener does.
	 */
	private uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener photoTapListener = new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
		@Override
		public void onOutsidePhotoTap() {
			setControlsVisible(!isControlsVisible());
		}

		@Override
		public void onPhotoTap(View view, float x, float y) {
			setControlsVisible(!isControlsVisible());
		}
	};
}
