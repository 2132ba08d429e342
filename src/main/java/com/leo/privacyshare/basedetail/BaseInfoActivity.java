/*
 * Shows and edits the details of one shared base passed in the launching intent under "base_info":
 * its name, description, four-character share code, visibility and upload permission. onCreate
 * fills the views from the bean and, for auth role 2, unlocks editing and builds an options popup
 * with delete. Other roles get report and quit instead. Visibility picks only change
 * isPublicSelected and the label; name, description and visibility are sent to BaseManager once,
 * in onDestroy, and only when they differ from the bean. Delete and quit set flags that make
 * onDestroy skip that save, and results reach other screens through RxBus posts.
 */
package com.leo.privacyshare.basedetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.leo.privacyshare.App;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.PendingTaskManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.GridPopup;
import com.leo.privacyshare.widget.TitledListPopup;
import com.leo.privacyshare.widget.dialog.ListDialog;
import com.leo.rx.RxBus;
import com.leo.rx.model.Listener;
import com.leo.rx.model.Payload;
import com.leo.rx.model.TextHolder;

import java.util.ArrayList;
import java.util.List;

public class BaseInfoActivity extends BaseActivity implements View.OnClickListener{

	private CommonTitleBar titleBar;
	private ImageView visibilityIcon;
	private ImageView uploadIcon;
	private EditText nameEdit;
	private TextView codeDigit1;
	private TextView codeDigit2;
	private TextView codeDigit3;
	private TextView codeDigit4;
	private EditText descriptionEdit;
	private com.facebook.share.widget.ShareDialog shareDialog;
	private CallbackManager callbackManager;
	private ClipboardManager clipboardManager;
	private Button copyButton;
	private TextView publicPermissionText;
	private TextView uploadPermissionText;
    private TextView authHintView;
	private TitledListPopup actionPopup;
	/**
	 * Pending visibility choice. It starts from the bean in onCreate, changes with popup picks,
	 * and is compared against the bean in onDestroy to decide whether to save.
	 */
	private boolean isPublicSelected = false;
	/**
	 * Share code taken from the bean; it is what the copy button puts on the clipboard.
	 */
	private String shareCode = "";
	MyBaseBean baseBean;
	GridPopup optionsPopup;
	private ListDialog listDialog;

	/**
	 * Set once quitting succeeds, so onDestroy does not send an update for a base the user has
	 * left.
	 */
	boolean isQuitting = false;
	
	/**
	 * Set once deletion succeeds, so onDestroy does not update a base that no longer exists.
	 */
	boolean isDeleted = false;

	/**
	 * Registered with the share dialog through callbackManager in onCreate.
	 */
	private FacebookCallback<com.facebook.share.Sharer.Result> shareCallback = new FacebookCallback<com.facebook.share.Sharer.Result>() {
        @Override
        public void onSuccess(com.facebook.share.Sharer.Result result) {
            if (result != null) {
                TextUtils.isEmpty(result.getPostId());
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(com.facebook.FacebookException error) {
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baseinfo);
		// The launching intent must carry the bean under "base_info"; every later step in this
		// class reads from it.
		baseBean = (MyBaseBean) getIntent().getExtras().get("base_info");
		titleBar = (CommonTitleBar) findViewById(R.id.baseinfo_title_bar);
		titleBar.setTitle(R.string.basedetail_info);
		titleBar.setOptionImage(R.drawable.contactinfo_more_pre);
		titleBar.setOptionImageVisibility(View.VISIBLE);
		titleBar.setOptionListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// optionsPopup is built in onCreate by showOptionsPopup, so it exists before the
				// title bar can be tapped.
				optionsPopup.show();
			}
		});
		visibilityIcon = (ImageView) findViewById(R.id.baseinfo_visibility_icon);
		uploadIcon = (ImageView) findViewById(R.id.baseinfo_upload_icon);
		copyButton = (Button) findViewById(R.id.baseinfo_copy_button);
		copyButton.setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.baseinfo_base_name);
		codeDigit1 = (TextView) findViewById(R.id.baseinfo_code_digit_1);
		codeDigit2 = (TextView) findViewById(R.id.baseinfo_code_digit_2);
		codeDigit3 = (TextView) findViewById(R.id.baseinfo_code_digit_3);
		codeDigit4 = (TextView) findViewById(R.id.baseinfo_code_digit_4);
		descriptionEdit = (EditText) findViewById(R.id.baseinfo_description_edit);
		// The share dialog and its callback are both wired to this manager, which routes share
		// results to shareCallback.
		callbackManager = new com.facebook.internal.CallbackManagerImpl();
        shareDialog = new com.facebook.share.widget.ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		publicPermissionText = (TextView) findViewById(R.id.baseinfo_visibility);
		uploadPermissionText = (TextView) findViewById(R.id.baseinfo_upload);
        authHintView = (TextView) findViewById(R.id.baseinfo_permission_label);
		
		nameEdit.setText(baseBean.getShareBaseName());
		descriptionEdit.setText(baseBean.getDescription());
		
		shareCode = baseBean.getCode();
		
		// The code boxes are filled only for a code of exactly four characters: "ABCD" puts A, B,
		// C and D in the four boxes, while a null, empty or three-character code leaves them as
		// laid out.
		if(!TextUtils.isEmpty(shareCode) && shareCode.length() == 4) {
			codeDigit1.setText(shareCode.charAt(0) + "");
			codeDigit2.setText(shareCode.charAt(1) + "");
			codeDigit3.setText(shareCode.charAt(2) + "");
			codeDigit4.setText(shareCode.charAt(3) + "");
		}
		
		// auth role 2 is the base admin
		if (baseBean.getAuthRole() == 2) {
			nameEdit.setEnabled(true);
            String name = baseBean.getShareBaseName();
            // Puts the cursor after the last character; a null name gives position 0.
            nameEdit.setSelection(name != null ? name.length() : 0);
			descriptionEdit.setEnabled(true);
			visibilityIcon.setVisibility(View.VISIBLE);
			visibilityIcon.setOnClickListener(this);
			publicPermissionText.setOnClickListener(this);

			// Explicit bounds are needed because setCompoundDrawables uses the drawable's bounds
			// as they are, unlike setCompoundDrawablesWithIntrinsicBounds.
			Drawable drawable = getResources().getDrawable(R.drawable.public_permission_dot);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			nameEdit.setCompoundDrawables(null, null, drawable, null);
            authHintView.setCompoundDrawables(null, null, drawable, null);
            // Admins get the delete item; everyone else gets report and quit, see
            // showOptionsPopup.
            showOptionsPopup(true);
		} else {
			showOptionsPopup(false);
		}
		
		// Both labels are set from the bean here; after this, only popup picks change them.
		isPublicSelected = baseBean.isAuthPublic();
		if (baseBean.isAuthPublic()) {
			publicPermissionText.setText(R.string.basedetail_visibilty_public);
		} else {
			publicPermissionText.setText(R.string.basedetail_visibility_private);
		}
		if(baseBean.isAuthUpload()) {
			uploadPermissionText.setText(R.string.baseinfo_upload_allowed);
		} else {
			uploadPermissionText.setText(R.string.baseinfo_upload_forbidden);
		}

		SdkWrapper.onEvent("info_show");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.baseinfo_copy_button:
			// The code is copied in every case; only the analytics event is skipped when the
			// bean's isGraphMovie flag is set.
			if (!baseBean.isGraphMovie()){
				SdkWrapper.onEvent("info_copy");
			}
			ClipData clipData = ClipData.newPlainText("text", shareCode);
			clipboardManager.setPrimaryClip(clipData);
			Toast.makeText(this, R.string.share_code_copied, Toast.LENGTH_SHORT).show();
			break;
			
		case R.id.baseinfo_visibility:
		case R.id.baseinfo_visibility_icon:
			List<String> visibilityActions = new ArrayList<String>();
			visibilityActions.add(getString(R.string.basedetail_visibilty_public));
			visibilityActions.add(getString(R.string.basedetail_visibility_private));
			// Position 0 is public and 1 is private, matching the order the list is built in.
			showActionPopup(getString(R.string.basedetail_visibility), visibilityActions,
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (position == 0) {
								publicPermissionText.setText(getString(R.string.basedetail_visibilty_public));
								isPublicSelected = true;
								SdkWrapper.onEvent("info_open");
							} else {
								publicPermissionText.setText(getString(R.string.basedetail_visibility_private));
								isPublicSelected = false;
								SdkWrapper.onEvent("info_private");
							}
							actionPopup.hide();
						}
					});
			// The icon switches to the selector while the popup is open and is restored to
			// more_pre by the dismiss listener. That listener is set after showActionPopup
			// returns, on the instance it just stored in actionPopup.
			visibilityIcon.setImageResource(R.drawable.public_selector);
			actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					visibilityIcon.setImageResource(R.drawable.more_pre);
				}
			});
			break;
			
		case R.id.baseinfo_upload:
		case R.id.baseinfo_upload_icon:
			List<String> uploadActions = new ArrayList<String>();
			uploadActions.add(getString(R.string.baseinfo_upload_forbidden));
			uploadActions.add(getString(R.string.baseinfo_upload_allowed));
			// Position 0 is the forbidden entry and 1 the allowed entry, in the order they were
			// added above.
			showActionPopup(getString(R.string.baseinfo_upload_permission), uploadActions, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(position == 0) {
						publicPermissionText.setText(getString(R.string.baseinfo_upload_forbidden));
						isPublicSelected = false;
					} else {
						publicPermissionText.setText(getString(R.string.baseinfo_upload_allowed));
						isPublicSelected = true;
					}
					actionPopup.hide();
				}
			});
			uploadIcon.setImageResource(R.drawable.public_selector);
			actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					uploadIcon.setImageResource(R.drawable.more_pre);
				}
			});
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saving runs here, after super.onDestroy, and only when the user neither quit nor deleted
		// the base.
		if (!isQuitting && ! isDeleted) {
			String description = descriptionEdit.getText().toString();
			String shareBaseName = nameEdit.getText().toString().trim();
			// A name that trims to empty falls back to the stored name. Clearing the field, or
			// typing only spaces, therefore counts as no name change and never submits a blank
			// name.
			if (TextUtils.isEmpty(shareBaseName)) {
				shareBaseName = baseBean.getShareBaseName();
			}
			// 权限、描述或名称发生变化的时候向服务器请求
			if (isPublicSelected != baseBean.isAuthPublic() 
					|| !baseBean.getDescription().equals(description)
					|| !TextUtils.equals(baseBean.getShareBaseName(), shareBaseName)) {

				// Final copy, so the callback can read the name that was actually sent.
				final String submittedName = shareBaseName;
				// The upload flag is passed through from the bean unchanged; only name,
				// description and visibility come from this screen.
				BaseManager.getInstance().updateBase(baseBean.getId(), shareBaseName, description, 
						baseBean.isAuthUpload(), isPublicSelected, new BaseManager.BaseOperationCallback() {
					
					@Override
					public void onResult(boolean okay) {
						// The callback may run after the activity is gone. On success the shared
						// bean is updated and posted on RxBus as a Payload, so other subscribers
						// see the new values.
						if (okay) {
							baseBean.setDescription(descriptionEdit.getText().toString());
							baseBean.setAuthPublic(isPublicSelected);
							if (!TextUtils.isEmpty(submittedName)) {
								baseBean.setShareBaseName(submittedName);
							}
							Payload payload = new Payload();
							payload.payload = baseBean;
							RxBus.getInstance().post(payload);
						}						
					}
					
					@Override
					public void onError4(int errorCode) {
						// Only error code 2 shows a toast. It uses the application context because
						// the activity may already be destroyed; other codes are silent.
						if(errorCode == 2) {
							Toast.makeText(App.getInstance(), R.string.network_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Builds a fresh TitledListPopup on each call, anchored under the title separator, and stores
	 * it in actionPopup. The item listeners and the caller's dismiss listener therefore act on the
	 * popup currently shown.
	 */
	private void showActionPopup(String title, List<String> actions, AdapterView.OnItemClickListener listener) {
		View anchorView = findViewById(R.id.baseinfo_title_separator);
		actionPopup = new TitledListPopup(anchorView, actions);
		actionPopup.setTitle(title);
		actionPopup.setOnItemClickListener(listener);
		actionPopup.show();
	}
	
	/**
	 * Called once from onCreate. It fills optionsPopup with one grid item for admins and two for
	 * everyone else, and gives each set its own click handler keyed by position.
	 */
	private void showOptionsPopup(boolean isAdmin) {
		View anchorView = findViewById(R.id.baseinfo_title_separator);
		optionsPopup = new GridPopup(anchorView, getApplicationContext());
		List<GridPopup.GridItem> gridItems = new ArrayList<GridPopup.GridItem>();
		
		if (isAdmin) {
			GridPopup.GridItem item = new GridPopup.GridItem();
			item.label = getString(R.string.action_delete_base);
			item.iconRes = R.drawable.action_delete;
			gridItems.add(item);
			optionsPopup.setItems(gridItems, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						SdkWrapper.onEvent("info_base_delete");
						// On success, isDeleted stops onDestroy from saving, the base id is posted
						// on RxBus as a TextHolder for other screens, and the activity finishes;
						// on failure nothing happens here.
						BaseManager.getInstance().deleteBase(baseBean.getId(), new BaseManager.BoolCallback() {
							
							@Override
							public void onResult(boolean success) {
								if (success) {
									isDeleted = true;
									TextHolder textHolder = new TextHolder();
									textHolder.setText(baseBean.getId());
									RxBus.getInstance().post(textHolder);
									finish();
								}
							}
						});
						// The popup is hidden right away, before the delete result arrives.
						optionsPopup.hide();
					}
				}
			});
		} else {
			GridPopup.GridItem item = new GridPopup.GridItem();
			item.label = getString(R.string.member_report);
			item.iconRes = R.drawable.report;
			gridItems.add(item);
			
			item = new GridPopup.GridItem();
			item.label = getString(R.string.basedetail_quit);
			item.iconRes = R.drawable.quit;
			gridItems.add(item);

			optionsPopup.setItems(gridItems, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						SdkWrapper.onEvent("info_report");
						// The report dialog is built on first use and reused, so its items and
						// listener are set only once.
						if (listDialog == null) {
							List<String> items = new ArrayList<String>();
							items.add(getString(R.string.berkomen));
							items.add(getString(R.string.belaesen));
							items.add(getString(R.string.spammelden));
							listDialog = new ListDialog(BaseInfoActivity.this, items);
							listDialog.setTitleText(getString(R.string.reportBase));
							listDialog.setOnItemListener(new ListDialog.OnItemSelectedListener() {
								
								@Override
								public void onItemSelected(int which) {
									Toast.makeText(BaseInfoActivity.this, R.string.tks_report, Toast.LENGTH_SHORT).show();
									// The thanks toast appears before the report is sent. Reason
									// codes follow the list order: 0 gives "A", 1 gives "B" and 2
									// gives "C"; the same code labels the analytics event and goes
									// with the report.
									String reason = "";
									switch (which) {
									case 0:
										reason = "A";
										break;
									case 1:
										reason = "B";
										break;
									case 2:
										reason = "C";
										break;
									}
									SdkWrapper.onEventWithLabel("info_report", reason);
									BaseManager.getInstance().reportBase(baseBean.getId(), reason);
								}
							});
						}
						listDialog.show();
					} else {
						// Position 1 is quit.
						BaseManager.getInstance().quitBase(baseBean.getId(), new BaseManager.BaseOperationCallback() {
							
							@Override
							public void onResult(boolean okay) {
								if (okay) {
									SdkWrapper.onEvent("info_quit");
									isQuitting = true;
									// HomeActivity is started with CLEAR_TOP. If it is already in
									// the task, the activities above it, this one included, are
									// closed, and onDestroy then sees isQuitting already set. The
									// base's config and pending tasks are dropped afterwards, and
									// a Listener is posted on RxBus.
									Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									ConfigSyncer.Instance.removeBaseConfig(baseBean.getId());
									PendingTaskManager.Instance.executeAndRemove(baseBean.getId());
									RxBus.getInstance().post(new Listener());
								}
							}
							
							@Override
							public void onError4(int errorCode) {
								SdkWrapper.onEvent("info_quit_fail");
								// Error 401 shows the network error text; any other code shows the
								// generic failure text.
								if(errorCode == 401) {
									Toast.makeText(BaseInfoActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(BaseInfoActivity.this, R.string.request_failed, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					optionsPopup.hide();
				}
			});
		}
	}
}
