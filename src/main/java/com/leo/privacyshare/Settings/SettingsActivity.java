/*
 * Drives the settings screen, which shows either the signed-in profile (nickname, gender, age
 * group, avatar, save and like counts) or a login prompt, plus country, lock, device protection,
 * update and help entries. onCreate binds the views and picks one of the two layouts. Profile
 * edits go through AccountClient.updateUserInfo with this activity as callback, and onResult
 * redraws the profile once the server answers. Child screens are started for a result, and
 * onActivityResult continues each flow by request code: photo choice leads to cropping, cropping
 * to a background avatar upload, lock check to lock setup, and login to showing the profile rows.
 */
package com.leo.privacyshare.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;

import com.google.android.gms.common.GoogleApiAvailability;
import com.leo.imageloader.ImageLoader;
import com.leo.analytics.LeoAgent;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.PendingTaskManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.imageCrop.ClipImageActivity;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.manager.upload.AvatarUploader;
import com.leo.privacyshare.manager.upload.ProgressListener;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HelpActivity;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.ui.activity.LockSettingActivity;
import com.leo.privacyshare.utils.AgeUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DeviceProtectUtil;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.CircleImageView;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.ShareMenuPopup;
import com.leo.privacyshare.widget.dialog.InputDialog;
import com.leo.privacyshare.widget.dialog.MessageDialog2;
import com.leo.privacyshare.widget.dialog.TwoOptionDialog;
import com.leo.rx.model.Counter;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, AccountClient.ResultCallback {

	private static final String TAG = SettingsActivity.class.getSimpleName();
	private TextView countryText;
	RelativeLayout birthdayLayout;
	TextView birthdayText;
	ImageView deviceProtectIcon;

	@SuppressWarnings("unused")
	Subscription subscription;

	private InputDialog nameDialog;
	private TwoOptionDialog genderDialog;
	CommonTitleBar titleBar;

	LinearLayout loginPromptLayout;
	RelativeLayout profileLayout;
	private ImageView avatarView, uploadIcon;
	private TextView saveCountText, likeCountText;
	private Button loginButton;
	RelativeLayout nameLayout;
	RelativeLayout genderLayout;
	private RelativeLayout lockLayout, updateLayout, helpLayout;
	RelativeLayout bindLayout;
	private RelativeLayout countryLayout;

	TextView nicknameText;
	private ImageView genderIcon;
	private TextView lockStatusText;
	private ImageView lockIcon;
	private LockManager lockManager;

	/**
	 * These are final with constant initialisers, so they are compile-time constants and can serve
	 * as case labels in onActivityResult; two more codes, 516 and 10001, are written inline there.
	 */
	public final int REQUEST_CHOOSE_PHOTO = 101;
	public final int REQUEST_CROP_PHOTO = 102;
	public final int REQUEST_CHOOSE_COUNTRY = 103;
	public final int REQUEST_LOCK_SETTING = 104;
	public final int REQUEST_DEVICE_PROTECT = 105;

	/**
	 * 剪切后图像文件
	 */
	private String photoPath = "";

	/**
	 * Binds every view and listener, then chooses the logged-in or logged-out layout from
	 * AccountClient; save and like counts are not filled here but arrive through onResult after
	 * refreshUserInfo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		lockManager = (LockManager) ManagerFactory.get("mgr_lock");
		countryText = (TextView) findViewById(R.id.countryText);
		titleBar = (CommonTitleBar) findViewById(R.id.title_bar_settings);
		Drawable drawable = getResources().getDrawable(R.drawable.icon_logout);
		titleBar.getOptionText().setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		// The logout listener uses nameLayout and other fields that are bound further down in
		// onCreate; this works only because the listener runs on a click, after onCreate has
		// returned.
		titleBar.setOptionListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when Play
				// services are usable, and only then is the push-token call made before logging
				// out.
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == 0) {
					subscription = MessageApi.Instance.registerToken2("", new XbaseSubscriber<OkJson<String>>() {

						@Override
						public void onError(Throwable e) {
							super.onError(e);
						}
						@Override
						public void onCompleted() {
							super.onCompleted();
						}
					});
				}
				AccountClient.getInstance().logout();
				// The layout is switched only if logout really cleared the login state; it hides
				// the same rows and dividers as the logged-out branch of onCreate, so the screen
				// matches one opened while logged out.
				if (!AccountClient.getInstance().isLoggedIn()) {

					((ViewGroup) nameLayout.getParent()).setVisibility(View.GONE);
					((ViewGroup) genderLayout.getParent()).setVisibility(View.GONE);
					((ViewGroup) bindLayout.getParent()).setVisibility(View.GONE);
					((ViewGroup) birthdayLayout.getParent()).setVisibility(View.GONE);
					findViewById(R.id.divider_1).setVisibility(View.GONE);
					findViewById(R.id.divider_2).setVisibility(View.GONE);
					findViewById(R.id.divider_3).setVisibility(View.GONE);
					findViewById(R.id.divider_5).setVisibility(View.GONE);
					titleBar.setOptionTextVisibility(View.GONE);

					loginPromptLayout.setVisibility(View.VISIBLE);
					profileLayout.setVisibility(View.GONE);

					// 执行未完成任务，同步用户配置
					PendingTaskManager.Instance.executeAll();
					ConfigSyncer.Instance.startSync();
				}
			}


		});

		loginPromptLayout = (LinearLayout) findViewById(R.id.loginPromptLayout);
		profileLayout = (RelativeLayout) findViewById(R.id.profileLayout);

		avatarView = (CircleImageView) findViewById(R.id.user_avatar);
		avatarView.setOnClickListener(this);

		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		uploadIcon = (ImageView) findViewById(R.id.uploadIcon);
		uploadIcon.setOnClickListener(this);
		saveCountText = (TextView) findViewById(R.id.saveCount);
		likeCountText = (TextView) findViewById(R.id.likeCount);

		birthdayLayout = (RelativeLayout) findViewById(R.id.birthdayLayout);
		birthdayLayout.setOnClickListener(this);
		birthdayText = (TextView) findViewById(R.id.birthdayText);

		nameLayout = (RelativeLayout) findViewById(R.id.nameLayout);
		nameLayout.setOnClickListener(this);
		genderLayout = (RelativeLayout) findViewById(R.id.genderLayout);
		genderLayout.setOnClickListener(this);
		lockLayout = (RelativeLayout) findViewById(R.id.lockLayout);
		lockLayout.setOnClickListener(this);
		lockStatusText = (TextView) findViewById(R.id.lockStatusText);
		// Lock type -1 is shown as off and any other value as on; the same check runs again when
		// the lock setting screen returns.
		if (lockManager.getLockType() == -1) {
			lockStatusText.setText(R.string.lock_status_off);
		} else {
			lockStatusText.setText(R.string.lock_status_on);
		}
		updateLayout = (RelativeLayout) findViewById(R.id.updateLayout);
		updateLayout.setOnClickListener(this);
		helpLayout = (RelativeLayout) findViewById(R.id.helpLayout);
		helpLayout.setOnClickListener(this);
		bindLayout = (RelativeLayout) findViewById(R.id.bindLayout);
		bindLayout.setOnClickListener(this);
		countryLayout = (RelativeLayout) findViewById(R.id.countryLayout);
		countryLayout.setOnClickListener(this);

		nicknameText = (TextView) findViewById(R.id.userName);

		genderIcon = (ImageView) findViewById(R.id.genderIcon);
		lockIcon = (ImageView) findViewById(R.id.lockIcon);

		if (AccountClient.getInstance().isLoggedIn()) {
			nicknameText.setText(AccountClient.getInstance().getAccount().getNickName());
			// birthdayIndex is taken from the stored birthday so the age picker later opens on the
			// user's current group.
			birthdayIndex = AgeUtils.getAgeGroup(AccountClient.getInstance().getAccount().getBirthday());
			birthdayText.setText(getAgeRangeLabel(AccountClient.getInstance().getAccount().getBirthday()));
			birthdayLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.divider_5).setVisibility(View.VISIBLE);
			// Gender 1 gets the male icon and every other value the female icon; onResult and the
			// login result repeat this rule.
			if (AccountClient.getInstance().getAccount().getGender() == 1) {
				genderIcon.setImageResource(R.drawable.img_male_large);
			} else {
				genderIcon.setImageResource(R.drawable.img_female_large);
			}

			((ViewGroup) nameLayout.getParent()).setVisibility(View.VISIBLE);
			((ViewGroup) genderLayout.getParent()).setVisibility(View.VISIBLE);
			// The title bar option carries the logout action, so it is shown only while logged in.
			titleBar.setOptionTextVisibility(View.VISIBLE);

            // 仅当登录类型为 0 时显示修改密码
            if (SettingsStore.getInstance().getLoginType() == 0) {
                ((ViewGroup) bindLayout.getParent()).setVisibility(View.VISIBLE);
            }

			loginPromptLayout.setVisibility(View.GONE);
			profileLayout.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(AccountClient.getInstance().getAccount().getAvatar(), avatarView, ImageOptions.fadeOptions());
		} else {
			((ViewGroup) nameLayout.getParent()).setVisibility(View.GONE);
			((ViewGroup) genderLayout.getParent()).setVisibility(View.GONE);
			((ViewGroup) bindLayout.getParent()).setVisibility(View.GONE);
			findViewById(R.id.divider_1).setVisibility(View.GONE);
			findViewById(R.id.divider_2).setVisibility(View.GONE);
			findViewById(R.id.divider_3).setVisibility(View.GONE);
			titleBar.setOptionTextVisibility(View.GONE);

			loginPromptLayout.setVisibility(View.VISIBLE);
			profileLayout.setVisibility(View.GONE);

			((ViewGroup) birthdayLayout.getParent()).setVisibility(View.GONE);
			findViewById(R.id.divider_5).setVisibility(View.GONE);
		}

		// An empty stored country shows the choose-country prompt instead.
		String country = SettingsStore.getInstance().getAccountCountry();
		AppLog.verbose(TAG, "country == " + country + ";");
		if (!TextUtils.isEmpty(country)) {
			countryText.setText(country);
		} else {
			countryText.setText(R.string.choose_country);
		}

		deviceProtectIcon = (ImageView) findViewById(R.id.deviceProtectIcon);
		deviceProtectIcon.setOnClickListener(this);
		DeviceProtectUtil deviceProtectUtil = DeviceProtectUtil.Instance;
		// The icon's selected state mirrors whether this app is an active device admin; later
		// clicks read isSelected to decide between turning protection off and requesting it.
		if (deviceProtectUtil.isAdminActive(this)) {
			deviceProtectIcon.setSelected(true);
		} else {
			deviceProtectIcon.setSelected(false);
		}

        // The reply arrives in onResult, which saves the account and fills the counts, nickname,
        // gender and age group.
        AccountClient.getInstance().refreshUserInfo(this);

		View rootView = findViewById(R.id.menu_container);
		// The age picker hangs off menu_container; its callback runs only after a choice and
		// compares that choice with birthdayIndex.
		birthdayPicker = new ShareMenuPopup(rootView);
		birthdayPicker.setTitle(getString(R.string.title_premium_exp_age_range));
		birthdayPicker.setCallback(new ShareMenuPopup.Callback() {

			@Override
			public void onItemSelected(int index) {
				// Without a network connection the choice is dropped with a toast, so
				// birthdayIndex and the label keep their old values.
				if (!NetworkUtil.isNetworkConnected()) {
					ToastUtils.showToast(R.string.please_check_your_network);
				} else {
					// Choosing the group already shown sends nothing; for example with
					// birthdayIndex 2, picking 2 is ignored, while picking 3 relabels the row and
					// sends an update.
					if (birthdayIndex != index) {
						birthdayIndex = index;
						// Picker indexes map to labels as in getAgeRangeLabel (1 is 18–23, 2 is
						// 29–33, 3 is 24–28, 4 is 34–39); any other index leaves the label
						// unchanged but is still saved.
						switch (index) {
							case 1:
								birthdayText.setText(getString(R.string.age_group_18_23));
								break;
							case 2:
								birthdayText.setText(getString(R.string.age_group_29_33));
								break;
							case 3:
								birthdayText.setText(getString(R.string.age_group_24_28));
								break;
							case 4:
								birthdayText.setText(getString(R.string.age_group_34_39));
								break;
						}
						// The boundary year is written into the account first because the update
						// call reads the birthday back from the account; the nickname is taken
						// from the label on screen.
						AccountClient.getInstance().getAccount().setBirthday(AgeUtils.getBirthYearBoundary(birthdayIndex));
						AccountClient.getInstance().updateUserInfo(AccountClient.getInstance().getAccount().getGender(), nicknameText
								.getText().toString(), "", AccountClient.getInstance().getAccount().getBirthday(), SettingsActivity.this);
					}
				}
			}
		});
		SdkWrapper.onEvent("stg_show");
	}

	/**
	 * Refreshes the lock icon each time the screen comes back; lock types other than 0 and 1 leave
	 * the icon as it was.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
		if (lockManager.getLockType() == 0) {
			lockIcon.setImageResource(R.drawable.icon_set_safe_pwd);
		} else if (lockManager.getLockType() == 1) {
			lockIcon.setImageResource(R.drawable.icon_set_app_pwd);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (genderDialog != null) {
			genderDialog.dismiss();
			genderDialog = null;
		}
	}

	/**
	 * Handles every click registered in onCreate by view id; flows that need an answer are started
	 * for a result and finished in onActivityResult.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.login:

				Intent loginIntent = new Intent(this, LoginSignupGuidActivity.class);
				// Request 10001 is handled in onActivityResult, which checks isLoggedIn rather
				// than the result code before showing the profile.
				startActivityForResult(loginIntent, 10001);
				SdkWrapper.onEvent("stg_login_cli");

				// 转场动画
				this.overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

				break;

			case R.id.user_avatar:

				SdkWrapper.onEvent("stg_login_custom");

				Intent intent2 = new Intent(SettingsActivity.this, ChoosePhotoIconFolderActivity.class);
				// The chosen image comes back under REQUEST_CHOOSE_PHOTO and is then sent to
				// cropping.
				startActivityForResult(intent2, REQUEST_CHOOSE_PHOTO);
				((LockManager) ManagerFactory.get("mgr_lock")).skipNextLockScreen();

				break;

			case R.id.uploadIcon:

				// Re-sends photoPath, the path set by the last crop result, with the same listener
				// logic as the crop flow.
				SdkWrapper.onEvent("stg_login_custom_ref");
				// uploadFile runs inside TaskExecutor.execute, so this listener may be called off
				// the main thread and every view change is posted with runOnMainThread; status 2
				// shows the local file and hides the upload icon, status -1 shows the icon again,
				// and other statuses do nothing.
				final AvatarUploader uploader = new AvatarUploader(new ProgressListener() {
					@Override
					public void onProgress(int status, int progress) {
						if (status == 2) {
							TaskExecutor.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									SdkWrapper.onEvent("stg_login_custom_suc");
									ImageLoader.getInstance().displayImage("file://" + photoPath, avatarView);
									uploadIcon.setVisibility(View.GONE);
								}
							});
						} else if (status == -1) {
							TaskExecutor.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									uploadIcon.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// The user id is read when the task runs, not when the click happens.
						uploader.uploadFile(photoPath, AccountClient.getInstance().getAccount().getUserId());
					}
				});

				break;

			case R.id.bindLayout:

				Intent intent5 = new Intent(this, ChangePassword.class);
				startActivity(intent5);
				SdkWrapper.onEvent("stg_chgpsw");

				break;

			case R.id.countryLayout:

				startActivityForResult(new Intent(this, ChooseCountry.class), REQUEST_CHOOSE_COUNTRY);
				SdkWrapper.onEvent("stg_chgcty");

				break;

			case R.id.lockLayout:
				Counter.count = 4;
				SdkWrapper.onEvent("stg_reset_password");
				// With lock type -1 the setup screen opens directly; otherwise the lock screen
				// runs first, and only an OK from request 516 opens the setup screen.
				if (lockManager.getLockType() == -1) {
					startActivityForResult(new Intent(this, LockSettingActivity.class), REQUEST_LOCK_SETTING);
				} else {
					startActivityForResult(new Intent(this, LockScreenActivity.class), 516);
				}
				break;

			case R.id.updateLayout: // 检查更新

				LeoAgent.checkUpdate();

				break;

			case R.id.helpLayout: // 如何使用

				Intent helpIntent = new Intent(this, HelpActivity.class);
				helpIntent.putExtra("title", getString(R.string.help_title));
				helpIntent.putExtra("url", "file:///android_asset/faq.html");
				startActivity(helpIntent);

				break;

			case R.id.deviceProtectIcon:

				// A selected icon asks for confirmation before removing admin; an unselected one
				// requests admin rights and is selected only later, when REQUEST_DEVICE_PROTECT
				// returns OK.
				if (deviceProtectIcon.isSelected()) {
					SdkWrapper.onEvent("stg_device_off");
					final MessageDialog2 messageDialog = new MessageDialog2(this);
					messageDialog.setTitleRes(R.string.device_protect_title);
					messageDialog.setMessageRes(R.string.device_protect_content);
					messageDialog.setPrimaryRes(R.string.dialog_no);
					messageDialog.setSecondaryRes(R.string.dialog_yes);
					messageDialog.show();
					messageDialog.setOnButtonListener(new MessageDialog2.OnButtonListener() {

						@Override
						public void onButtonClick(int index) {
							// Button 0 just closes the dialog; button 1 removes device admin and
							// clears the icon.
							switch (index) {
								case 0:
									messageDialog.dismiss();
									break;
								case 1:
									DeviceProtectUtil deviceProtectUtil = DeviceProtectUtil.Instance;
									deviceProtectUtil.removeDeviceAdmin();
									SdkWrapper.onEvent("stg_device_off_suc");

									deviceProtectIcon.setSelected(false);
									break;
							}
						}
					});
				} else {
					SdkWrapper.onEvent("stg_device_on");
					DeviceProtectUtil deviceProtectUtil = DeviceProtectUtil.Instance;
					deviceProtectUtil.requestDeviceAdmin(this, REQUEST_DEVICE_PROTECT);
				}

				break;

			case R.id.nameLayout:
				SdkWrapper.onEvent("stg_name");

				// The input dialog is created once and reused, but its text and listeners are
				// reset on every open, so it always starts from the nickname currently on screen.
				if (nameDialog == null) {
					nameDialog = new InputDialog(this);
					nameDialog.setTitleText(getString(R.string.dialog_title_set_name));
				}
				nameDialog.setCanceledOnTouchOutside(true);
				nameDialog.getInput().setText(nicknameText.getText());
				CharSequence text = nameDialog.getInput().getText();
				// Puts the cursor after the prefilled name, e.g. after the 5th character of a
				// 5-letter name.
				nameDialog.getInput().setSelection(text.length());
				nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialogInterface) {
						InputMethodManager inputMethodManager = (InputMethodManager) nameDialog.getInput().getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is requested once the dialog is showing, so the input field
						// is on screen when it is asked to take input.
						inputMethodManager.showSoftInput(nameDialog.getInput(), 0);
					}
				});
				nameDialog.setOnInputListener(new InputDialog.OnInputListener() {

					@Override
					public void onButtonClick(int which) {
						switch (which) {
							case 0:
								nameDialog.dismiss();
								break;
							case 1:
								String nickname = nameDialog.getInput().getText().toString().trim();
								// A name that is blank after trimming sends nothing but still
								// closes the dialog; the nickname label changes only when onResult
								// sees a successful reply.
								if (!TextUtils.isEmpty(nickname)) {
									AccountClient.getInstance().updateUserInfo(AccountClient.getInstance().getAccount().getGender(),
										nickname, "", "", SettingsActivity.this);
								}

								nameDialog.dismiss();
								break;
						}
					}
				});
				nameDialog.show();

				break;

			case R.id.genderLayout:
				SdkWrapper.onEvent("stg_gender");

				if (genderDialog == null) {
					genderDialog = new TwoOptionDialog(this);
					genderDialog.setTitleText(getString(R.string.dialog_title_set_gender));
				}
				// Gender 1 preselects option 0 and any other value option 1; a choice maps back
				// the same way, option 0 to gender 1 and option 1 to gender 0.
				genderDialog.selectOption(AccountClient.getInstance().getAccount().getGender() == 1 ? 0 : 1);
				genderDialog.setOnOptionListener(new TwoOptionDialog.OnOptionListener() {

					@Override
					public void onOptionSelected(int option) {
						if (option == 0) {
							// The account is changed locally before the request so that the
							// request carries the new value; the icon itself is redrawn in
							// onResult.
							AccountClient.getInstance().getAccount().setGender(1);
							SdkWrapper.onEvent("stg_gender_male");
						} else if (option == 1) {
							AccountClient.getInstance().getAccount().setGender(0);
							SdkWrapper.onEvent("stg_gender_female");
						}
						AccountClient.getInstance().updateUserInfo(AccountClient.getInstance().getAccount().getGender(), nicknameText.getText()
								.toString(), "", "", SettingsActivity.this);
					}
				});
				genderDialog.show();

				break;

			case R.id.birthdayLayout: // 修改生日

				// The picker opens on birthdayIndex, which onCreate, onResult and the login result
				// keep in step with the stored birthday.
				birthdayPicker.showAt(birthdayIndex);

				break;

			default:

				break;
		}
	}

	/**
	 * Callback for refreshUserInfo and every updateUserInfo call; it acts only on status 200. A
	 * success saves the account to preferences and redraws nickname, gender, counts and age group;
	 * a failure with message "461" or "462" shows the matching toast, and any other failure is
	 * ignored.
	 */
	@Override
	public void onResult(int status, boolean success, String message) {
		if (status == 200) {
			if (success) {
				AccountClient.getInstance().saveToPreferences();
				nicknameText.setText(AccountClient.getInstance().getAccount().getNickName());
				if (AccountClient.getInstance().getAccount().getGender() == 1) {
					genderIcon.setImageResource(R.drawable.img_male_large);
				} else {
					genderIcon.setImageResource(R.drawable.img_female_large);
				}

				saveCountText.setText(NumberFormatUtils.formatCount(AccountClient.getInstance().getAccount().getSaveCount()));
				likeCountText.setText(NumberFormatUtils.formatCount(AccountClient.getInstance().getAccount().getLikeCount()));
				birthdayIndex = AgeUtils.getAgeGroup(AccountClient.getInstance().getAccount().getBirthday());
				birthdayText.setText(getAgeRangeLabel(AccountClient.getInstance().getAccount().getBirthday()));

			} else if ("461".equals(message)) {
				Toast.makeText(this, getString(R.string.user_not_exists), Toast.LENGTH_SHORT).show();
			} else if ("462".equals(message)) {
				Toast.makeText(this, getString(R.string.user_wrong_password), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cases that need an OK result break out otherwise; REQUEST_LOCK_SETTING and 10001 run
		// whatever the result code.
		switch (requestCode) {

			case REQUEST_CHOOSE_PHOTO:
				if (resultCode != RESULT_OK) {
					break;
				}
				// The photo picker returns its choice in the "id" extra, which is handed to the
				// crop screen under the same key; a null path stops the flow.
				String path = data.getStringExtra("id");
				if (path != null) {

					Intent intent = new Intent();
					intent.setClass(SettingsActivity.this, ClipImageActivity.class);
					intent.putExtra("extra_shape_type", 1);
					intent.putExtra("id", path);
					startActivityForResult(intent, REQUEST_CROP_PHOTO);
				}

				break;

			case REQUEST_CROP_PHOTO:

				if (resultCode != RESULT_OK) {
					break;
				}

				// The crop screen returns a Uri that is turned into a file path and kept in
				// photoPath, which the upload retry click and the success callbacks both reuse.
				Uri uri = data.getData();
				if (uri != null) {

					photoPath = MediaFileUtils.getPathFromUri(getApplicationContext(), uri);

					final AvatarUploader uploader2 = new AvatarUploader(new ProgressListener() {
						@Override
						public void onProgress(int status, int progress) {
							if (status == 2) {
								TaskExecutor.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										SdkWrapper.onEvent("stg_login_custom_suc");
										ImageLoader.getInstance().displayImage("file://" + photoPath, avatarView);
										uploadIcon.setVisibility(View.GONE);
									}
								});
							} else if (status == -1) {
								TaskExecutor.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										uploadIcon.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					});
					TaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							uploader2.uploadFile(photoPath, AccountClient.getInstance().getAccount().getUserId());
						}
					});
				} else {
					// A null Uri returns at once, so super.onActivityResult is not called for this
					// case.
					return;
				}

				break;

			case REQUEST_CHOOSE_COUNTRY:
				if (resultCode != RESULT_OK) {
					break;
				}

				// The label is read back from SettingsStore, not from the result intent.
				countryText.setText(SettingsStore.getInstance().getAccountCountry());

				break;

			case REQUEST_LOCK_SETTING:

				// Refreshed regardless of the result code, since the lock type is read from
				// LockManager.
				if (lockManager.getLockType() == -1) {
					lockStatusText.setText(R.string.lock_status_off);
				} else {
					lockStatusText.setText(R.string.lock_status_on);
				}
				break;

			case REQUEST_DEVICE_PROTECT:

				if (resultCode != RESULT_OK) {
					break;
				}
				SdkWrapper.onEvent("stg_device_on_suc");
				deviceProtectIcon.setSelected(true);

				break;
			case 516:

				if (resultCode != RESULT_OK) {
					break;
				}

				// The setup screen opened here with FLAG_ACTIVITY_CLEAR_TOP reports back as
				// REQUEST_LOCK_SETTING, which refreshes the lock status text.
				Intent intent = new Intent(this, LockSettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, REQUEST_LOCK_SETTING);
				break;

			case 10001:
				// Login is judged by AccountClient rather than the result code; on login this
				// shows the same rows as the logged-in branch of onCreate, makes dividers 1–3
				// visible again after the logged-out branch hid them, and fills the counts.
				if (AccountClient.getInstance().isLoggedIn()) {
					nicknameText.setText(AccountClient.getInstance().getAccount().getNickName());
					birthdayIndex = AgeUtils.getAgeGroup(AccountClient.getInstance().getAccount().getBirthday());
					birthdayText.setText(getAgeRangeLabel(AccountClient.getInstance().getAccount().getBirthday()));
					if (AccountClient.getInstance().getAccount().getGender() == 1) {
						genderIcon.setImageResource(R.drawable.img_male_large);
					} else {
						genderIcon.setImageResource(R.drawable.img_female_large);
					}
					findViewById(R.id.divider_1).setVisibility(View.VISIBLE);
					findViewById(R.id.divider_2).setVisibility(View.VISIBLE);
					findViewById(R.id.divider_3).setVisibility(View.VISIBLE);

					((ViewGroup) nameLayout.getParent()).setVisibility(View.VISIBLE);
					((ViewGroup) genderLayout.getParent()).setVisibility(View.VISIBLE);
					titleBar.setOptionTextVisibility(View.VISIBLE);


                    // 仅当登录类型为 0 时显示修改密码
                    if (SettingsStore.getInstance().getLoginType() == 0) {
                        ((ViewGroup) bindLayout.getParent()).setVisibility(View.VISIBLE);
                    }

					((ViewGroup) birthdayLayout.getParent()).setVisibility(View.VISIBLE);
					findViewById(R.id.divider_5).setVisibility(View.VISIBLE);
					loginPromptLayout.setVisibility(View.GONE);
					profileLayout.setVisibility(View.VISIBLE);
					saveCountText.setText(NumberFormatUtils.formatCount(AccountClient.getInstance().getAccount().getSaveCount()));
					likeCountText.setText(NumberFormatUtils.formatCount(AccountClient.getInstance().getAccount().getLikeCount()));
					ImageLoader.getInstance().displayImage(AccountClient.getInstance().getAccount().getAvatar(), avatarView, ImageOptions.fadeOptions());
				}
				break;
		}
		// Reached by every request code except a crop result with a null Uri.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private ShareMenuPopup birthdayPicker;
	/**
	 * Current age group index, 0 until a birthday is read; it is the picker's starting position
	 * and the value compared before a change is sent.
	 */
	int birthdayIndex = 0;
	/**
	 * Maps AgeUtils.getAgeGroup of the birthday to a label: 1 gives 18–23, 2 gives 29–33, 3 gives
	 * 24–28, 4 gives 34–39, and any other group, such as 0, falls back to the 29–33 label.
	 */
	private String getAgeRangeLabel(String birthday) {
		String label;
		switch (AgeUtils.getAgeGroup(birthday)) {
			case 1:
				label = getString(R.string.age_group_18_23);
				break;
			case 2:
				label = getString(R.string.age_group_29_33);
				break;
			case 3:
				label = getString(R.string.age_group_24_28);
				break;
			case 4:
				label = getString(R.string.age_group_34_39);
				break;
			default:
				label = getString(R.string.age_group_29_33);
		}
		return label;
	}
}
