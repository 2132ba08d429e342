/*
 * Profile setup screen where the user picks an avatar from an endless icon gallery, a nickname, a
 * gender and an age group, then submits them through AccountClient.updateUserInfo. The submit
 * button stays disabled until the trimmed nickname is non-empty, gender is not -1 and ageGroup is
 * not 0, and each input handler re-checks that. Clicking the selected gallery slot at
 * customIconIndex starts a pick, crop and upload chain through onActivityResult, which fills the
 * custom bitmap and avatarUrl that submit requires for that slot. onResult ends the request:
 * success saves the account and finishes, failure shows a toast and re-enables submitting.
 */
package com.leo.privacyshare.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.leo.privacyshare.App;
import com.leo.privacyshare.PrivacyConstants;
import com.leo.privacyshare.R;
import com.leo.privacyshare.Settings.ChoosePhotoIconFolderActivity;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.imageCrop.ClipImageActivity;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.manager.upload.AvatarUploader;
import com.leo.privacyshare.manager.upload.ProgressListener;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.HelpActivity;
import com.leo.privacyshare.utils.AgeUtils;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.widget.CircleImageView;
import com.leo.privacyshare.widget.EcoGallery;
import com.leo.privacyshare.widget.EcoGalleryAdapterView;
import com.leo.privacyshare.widget.GalleryFlow;
import com.leo.privacyshare.widget.LoadingButton;
import com.leo.privacyshare.widget.ShareMenuPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class UserInfoActivity extends BaseActivity implements OnClickListener, AccountClient.ResultCallback {
    private ImageView clearNameButton;
    private ShareMenuPopup agePopup;
    EditText nicknameInput;
    private RelativeLayout ageLayout;
    ImageView arrowIcon;
    private ImageView maleIcon;
    private ImageView femaleIcon;
    private TextView agreementText;
    LoadingButton submitButton;
    private LuckyNameLoader accountManager;
    GalleryFlow avatarGallery;
    /**
     * Gallery slot used only to place the initial selection; later selections overwrite it with
     * position modulo HIDE_ICON_IDS.length.
     */
    int selectedIndex = 2;
    /**
     * -1 means no gender chosen yet; the click handlers set 1 for male and 0 for female.
     */
    int gender = -1;
    /**
     * 0 means no age group chosen; the age popup sets it to the picked position, and submit
     * converts it with AgeUtils.getBirthYearBoundary.
     */
    int ageGroup = 0;

    private TextView luckyButton;
    TextView ageText;
    /**
     * Stays empty until a custom avatar upload succeeds; submit refuses the custom slot while it
     * is empty.
     */
    private String avatarUrl = "";
    public final int REQUEST_CHOOSE_ICON = 101;
    public final int REQUEST_CROP_IMAGE = 102;
    private int shapeType = 1;
    /**
     * Gallery index of the slot that opens the photo picker; the adapter also compares it with
     * bitmaps.size(), so four loaded icons fill exactly the slots before it.
     */
    private int customIconIndex = 4;
    /**
     * Holds the decoded icons from AVATAR_DIR, parallel to iconNames by position; onDestroy
     * recycles them.
     */
    private ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();
    private Animation spinAnimation;
    private ArrayList<String> iconNames=new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
		
        //init icons
        File dirCustom=new File(PrivacyConstants.AVATAR_DIR);
		BitmapFactory.Options options=new BitmapFactory.Options();
		// Icons are taken from the directory only when it holds exactly four files; otherwise both
		// lists stay empty and the built-in HIDE_ICON_IDS images and fixed icon names are used.
		if (dirCustom.exists() && dirCustom.listFiles().length==4) {
			for (File file : dirCustom.listFiles()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
				bitmaps.add(bitmap);
				iconNames.add(file.getName());
			}
		}
		
        avatarGallery =(GalleryFlow)findViewById(R.id.avatar_gallery);
        avatarGallery.setAdapter(new IconGalleryAdapter(this));
        avatarGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onGallerySelected(int position) {
                // The adapter reports an ever-growing position, so the modulo folds it back onto
                // an icon index; e.g. with five icons, position 12 becomes 2.
                selectedIndex = position % PrivacyConstants.HIDE_ICON_IDS.length;
            }
        });
        avatarGallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
            @Override
            public void onGalleryClick(int position) {
                // Only a tap on the item already selected in the centre acts; tapping any other
                // item does nothing here.
                if (avatarGallery.getSelectedItemPosition() == position) {
                	int index = position % PrivacyConstants.HIDE_ICON_IDS.length;
					if (index == customIconIndex) {
						SdkWrapper.onEvent("lgn_reg_custom");
						Intent intent=new Intent(UserInfoActivity.this, ChoosePhotoIconFolderActivity.class);
						startActivityForResult(intent, REQUEST_CHOOSE_ICON);
						((LockManager) ManagerFactory.get("mgr_lock")).skipNextLockScreen();
					}
                }
            }
        });
        // start near the middle of the endless gallery, aligned to the selected icon
        avatarGallery.setSelection(selectedIndex + Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % PrivacyConstants.HIDE_ICON_IDS.length);
        
        luckyButton = (TextView)findViewById(R.id.lucky_btn);
        luckyButton.setOnClickListener(this);
        nicknameInput = (EditText)findViewById(R.id.nickname_input);
        nicknameInput.addTextChangedListener(nicknameWatcher);
        
        agreementText = (TextView)findViewById(R.id.agreement);
        maleIcon = (ImageView)findViewById(R.id.male_icon);
        femaleIcon = (ImageView)findViewById(R.id.female_icon);
        arrowIcon = (ImageView)findViewById(R.id.arrow_icon);
        
        maleIcon.setOnClickListener(this);
        femaleIcon.setOnClickListener(this);
        
      	String allText = getString(R.string.user_agreement_idea);
      	// The agreement string is cut at the first "User", "and" and "Privacy" to place the
      	// coloured and clickable spans.
      	int j = allText.indexOf("User");
      	int m = allText.indexOf("and");
      	int n = allText.indexOf("Privacy");
        SpannableString mSpans = new SpannableString(allText);
        // Text before "User" is blue; "User" up to "and" is gray and opens the user agreement
        // page; "and" up to "Privacy" is blue; "Privacy" to the end is gray and opens the privacy
        // policy.
        mSpans.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_blue)), 0, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      	mSpans.setSpan(new ClickableSpan() {
      		@Override
      		public void onClick(View widget) {
      			Intent intent = new Intent(UserInfoActivity.this, HelpActivity.class);
      			intent.putExtra("title", getString(R.string.user_agreement));
				intent.putExtra("url", "file:///android_asset/user.html");
				startActivity(intent);
      		}
      	},j, m, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      	mSpans.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hint_gray)), j, m, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      	mSpans.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_blue)), m, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      	mSpans.setSpan(new ClickableSpan() {
      		@Override
      		public void onClick(View widget) {
	   		    Intent intent = new Intent(UserInfoActivity.this, HelpActivity.class);
	   		    intent.putExtra("title", getString(R.string.privacy_policy));
	   		    intent.putExtra("url", "file:///android_asset/privacy.html");
	   		    startActivity(intent);
      		}
      	},n, allText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpans.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hint_gray)), n, allText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      	agreementText.setText(mSpans);
        // ClickableSpan only receives taps when the TextView uses a link movement method.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        
        ageLayout = (RelativeLayout)findViewById(R.id.age_layout);
        ageText = (TextView)findViewById(R.id.age_text);
        ageLayout.setOnClickListener(this);
        submitButton = (LoadingButton)findViewById(R.id.submit_btn);
        submitButton.setBtnText(getString(R.string.done));
        // Submitting starts disabled because no gender or age group is chosen yet.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The custom slot cannot be submitted before an upload has set avatarUrl, so the
				// user is told to pick a custom photo first.
				if (avatarGallery.getSelectedItemPosition() % PrivacyConstants.HIDE_ICON_IDS.length == customIconIndex && TextUtils.isEmpty(avatarUrl)) {
				    Toast.makeText(App.getInstance(), R.string.custom_please, Toast.LENGTH_SHORT).show();
				    return;
				}
				String nickName = nicknameInput.getText().toString().trim();
				// A nickname that is empty after trimming makes the click do nothing.
				if (nickName.length() > 0) {
					if (avatarGallery.getSelectedItemPosition() % PrivacyConstants.HIDE_ICON_IDS.length == customIconIndex) {
						// For the custom slot the icon argument is empty, since the picture was
						// already sent by the upload started in onActivityResult.
						AccountClient.getInstance().updateUserInfo(gender, nickName, "", AgeUtils.getBirthYearBoundary(ageGroup), UserInfoActivity.this);
					}else {
						String[] fixIcons={"32","58","95","100"};
						// A file name from AVATAR_DIR is sent when four icons were loaded from
						// there; otherwise one of the fixed icon names is chosen by the same
						// gallery index.
						if (iconNames.size()==4) {
							AccountClient.getInstance().updateUserInfo(gender, nickName, iconNames.get(avatarGallery.getSelectedItemPosition() % PrivacyConstants.HIDE_ICON_IDS.length), AgeUtils.getBirthYearBoundary(ageGroup), UserInfoActivity.this);
						}else {
							AccountClient.getInstance().updateUserInfo(gender, nickName, fixIcons[avatarGallery.getSelectedItemPosition() % PrivacyConstants.HIDE_ICON_IDS.length], AgeUtils.getBirthYearBoundary(ageGroup), UserInfoActivity.this);
						}
					}
					// Showing the loading state and disabling the button stop repeat submissions
					// until onResult resets both.
					setLoading(true);
					submitButton.setEnabled(false);
				}
			}
		});
        
        clearNameButton = (ImageView)findViewById(R.id.clear_name_btn);
        clearNameButton.setOnClickListener(this);
        
        accountManager=new LuckyNameLoader();
        // Reads the name list from assets on the main thread during creation, so the lucky button
        // has names to choose from.
        accountManager.loadLuckyNames();

        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotating);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the rotation at a steady speed instead of easing in and out.
        spinAnimation.setInterpolator(lin);

        View rootView = findViewById(R.id.root_view);
        agePopup = new ShareMenuPopup(rootView);
        agePopup.setTitle(getString(R.string.select_age));
        
        agePopup.setCallback(new ShareMenuPopup.Callback() {
            @Override
            public void onItemSelected(int position) {
            	// Positions 1 to 4 get a label; any other position is stored in ageGroup but
            	// leaves the text unchanged.
            	ageGroup = position;
            	ageText.setTextColor(getResources().getColor(R.color.hint_gray));
            	switch (position) {
				case 1:
					ageText.setText(getString(R.string.age_child));
					break;
				case 2:
					ageText.setText(getString(R.string.age_teen));
					break;
				case 3:
					ageText.setText(getString(R.string.age_adult));
					break;
				case 4:
					ageText.setText(getString(R.string.age_mid));
					break;
	
				default:
					break;
				}
            	// This path can only enable the button; disabling on an emptied nickname is left
            	// to the text watcher.
            	if (nicknameInput.length() > 0 && gender!= -1 && ageGroup != 0) {
                	submitButton.setEnabled(true);
                }
            }
        });

        agePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            	// Restores the down arrow that the age row click swapped to the up arrow while the
            	// popup was open.
            	arrowIcon.setImageResource(R.drawable.arrow_dark_down);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed() {
		// While logged in, Back is ignored, so the screen can only be left through a successful
		// submit.
		if (!AccountClient.getInstance().isLoggedIn()) {
			super.onBackPressed();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	// Clears the shared name list and recycles every loaded icon bitmap not yet recycled,
    	// freeing their memory before the activity goes away.
    	accountManager.luckyNames.clear();
    	if (bitmaps.size()>0) {
    		for (int i = 0; i < bitmaps.size(); i++) {
    			if (bitmaps.get(i)!=null && !bitmaps.get(i).isRecycled()) {
				    bitmaps.get(i).recycle();
    			}
			}
		}
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.clear_name_btn:
			nicknameInput.setText("");
			break;
		case R.id.lucky_btn:
			SdkWrapper.onEvent("lgn_reg_lucky");
			Random random=new Random();
			// Picks a random entry from the loaded list as the nickname.
			int index = random.nextInt(accountManager.luckyNames.size());
			nicknameInput.setText(accountManager.luckyNames.get(index));
            // Moves the cursor to the end of the inserted name.
            nicknameInput.setSelection(nicknameInput.getText().length());
			break;
		case R.id.age_layout:
			arrowIcon.setImageResource(R.drawable.arrow_dark_up);
            // Opens the age popup with the current group; the arrow is flipped back by the dismiss
            // listener.
            agePopup.showAt(ageGroup);
			break;
		case R.id.male_icon:
			gender = 1;
			// After a gender is chosen, the button is enabled once a nickname and an age group are
			// also present.
			if (nicknameInput.length() > 0 && gender!= -1 && ageGroup != 0) {
            	submitButton.setEnabled(true);
            }
			maleIcon.setImageResource(R.drawable.blue_male_icon);
			femaleIcon.setImageResource(R.drawable.gray_female_icon);
			SdkWrapper.onEvent("stg_gender_male");
			break;
		case R.id.female_icon:
			gender = 0;
			if (nicknameInput.length() > 0 && gender!= -1 && ageGroup != 0) {
            	submitButton.setEnabled(true);
            }
			femaleIcon.setImageResource(R.drawable.pink_female_icon);
			maleIcon.setImageResource(R.drawable.gray_male_icon);
			SdkWrapper.onEvent("stg_gender_female");
			break;
    	
		default:
			break;
		}
    }
    /**
     * Feeds the gallery an effectively endless list whose views cycle through the icon indices.
     */
    public final class IconGalleryAdapter extends BaseAdapter {
        private Context context;
        private Bitmap customBitmap = null;
        public IconGalleryAdapter(Context c) {
            this.context = c;
        }
        
        public final void setCustomBitmap(Bitmap bitmap) {
			customBitmap = bitmap;
		}

        @Override
        public final int getCount() {
            // Integer.MAX_VALUE items let the gallery scroll in either direction from its middle
            // start without reaching an end.
            return Integer.MAX_VALUE;
        }

        @Override
        public final Object getItem(int i) {
            return i;
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
        	// Each call inflates a fresh item view; the passed-in view is not reused.
        	View np = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_gallery_item, null);

            CircleImageView iconView=(CircleImageView)np.findViewById(R.id.number_picker_item_text);
            // e.g. with five icons, position 13 maps to index 3.
            int index = position % PrivacyConstants.HIDE_ICON_IDS.length;

        	// Priority is the uploaded custom picture on the custom slot (with its upload marker
        	// shown), then the four directory icons for the slots before it, then the built-in
        	// resource for the index.
        	if (customBitmap != null && index == customIconIndex) {
				iconView.setImageBitmap(customBitmap);
	            np.findViewById(R.id.upload_btn).setVisibility(View.VISIBLE);
        	}
        	else if(bitmaps.size()==customIconIndex && index<customIconIndex){
				iconView.setImageBitmap(bitmaps.get(index));
			}else {
				iconView.setImageResource(PrivacyConstants.HIDE_ICON_IDS[index]);
			}
            // The border is given as 3dp and converted to pixels for this screen's density.
            iconView.setBorderWidth(DensityUtils.dpToPx(UserInfoActivity.this,3));
            np.setLayoutParams(new EcoGallery.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.small_icon_size),
                    getResources().getDimensionPixelSize(R.dimen.small_icon_size)));
            return np;
        }
    }
    
    /**
     * Re-evaluates the submit button on every edit, both enabling and disabling it, and shows the
     * clear button only while the trimmed nickname is non-empty.
     */
    TextWatcher nicknameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String nickName = nicknameInput.getText().toString().trim();
			if (nickName.length() > 0 && gender != -1 && ageGroup != 0) {
            	submitButton.setEnabled(true);
            }else {
            	submitButton.setEnabled(false);
            }
			if (nickName.length() > 0) {
				clearNameButton.setVisibility(View.VISIBLE);
			}
			else
				clearNameButton.setVisibility(View.GONE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

    
	@Override
	public void onResult(int action, boolean succ, String result) {
		// Only action 200 is handled as a completed update call; every other action is reported as
		// a network error.
		if (action  == 200) {
			if (succ) {
				// On success the updated account is saved before the screen closes.
				AccountClient.getInstance().saveToPreferences();
				finish();
			}else {
				// Each known failure code maps to its own toast; 463 also logs the user out. Other
				// failure codes show nothing.
				if ("461".equals(result)) {
					Toast.makeText(this, getString(R.string.change_too_fast_hint), Toast.LENGTH_SHORT).show();
				}else if ("462".equals(result)) {
					Toast.makeText(this, getString(R.string.change_avatar_fail_hint), Toast.LENGTH_SHORT).show();
				}else if ("463".equals(result)) {
					Toast.makeText(this, getString(R.string.invalid_session_hint), Toast.LENGTH_SHORT).show();
					AccountClient.getInstance().logout();
				}
			}
		}else {
			Toast.makeText(this, getString(R.string.network_error_hint), Toast.LENGTH_SHORT).show();
		}
		// Runs after every outcome, returning the button to idle and enabled so the user can
		// retry.
		setLoading(false);
        submitButton.setEnabled(true);
	}
	private void setLoading(boolean loading) {
        if (loading) {
            submitButton.setStatus(LoadingButton.Status.LOADING);
        } else {
            submitButton.setStatus(LoadingButton.Status.IDLE);
        }
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Custom avatar flow: the folder picker returns an "id" that is handed to
		// ClipImageActivity, and the cropped result is uploaded.
		switch (requestCode) {
		case REQUEST_CHOOSE_ICON:
			if (resultCode == RESULT_OK) {
			    String path = data.getStringExtra("id");
				Intent intent = new Intent();
				intent.setClass(this, ClipImageActivity.class);
				// shapeType is passed along as the crop shape.
				intent.putExtra("extra_shape_type", shapeType);
				intent.putExtra("id", path);
				startActivityForResult(intent, REQUEST_CROP_IMAGE);
			}
			break;
		case REQUEST_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
                // The crop result is read as a URI and turned into a file path, which is both
                // uploaded and decoded for display.
                Uri uri = data.getData();
                if(uri != null) {
                    final String path = MediaFileUtils.getPathFromUri(getApplicationContext(), uri);
                    final AvatarUploader uploadTask =new AvatarUploader(new ProgressListener() {

                        @Override
                        public void onProgress(int status, int progress) {
                            // Status 2 is handled as success and -1 as failure; other statuses are
                            // ignored.
                            if (status == 2) {
                                SdkWrapper.onEvent("lgn_reg_custom_suc");
                                final Bitmap bitmap = BitmapFactory.decodeFile(path);
                                
                            	// The gallery is updated through the main thread because this
                            	// callback comes from the upload started inside
                            	// TaskExecutor.execute.
                            	TaskExecutor.runOnMainThread(new Runnable() {
									
									@Override
									public void run() {
										((IconGalleryAdapter)avatarGallery.getAdapter()).setCustomBitmap(bitmap);
				                        ((IconGalleryAdapter)avatarGallery.getAdapter()).notifyDataSetChanged();
									}
								});

                                // Taking the avatar from the account fills avatarUrl, which lets
                                // submit accept the custom slot.
                                avatarUrl = AccountClient.getInstance().getAccount().getAvatar();
                            }else if (status == -1) {
                                SdkWrapper.onEvent("lgn_reg_custom_fail");
                            	TaskExecutor.runOnMainThread(new Runnable() {
									
									@Override
									public void run() {
									    Toast.makeText(App.getInstance(), R.string.upload_fail_msg, Toast.LENGTH_SHORT).show();
									}
								});
                            }
                        }
                    });
                    // The upload runs off the main thread with the current account's user id.
                    TaskExecutor.execute(new Runnable() {
						
						@Override
						public void run() {
							String uid=AccountClient.getInstance().getAccount().getUserId();
							uploadTask.uploadFile(path, uid);
						}
					});
                }
			}
			break;

		default:
			break;
		}
	}
	
}
