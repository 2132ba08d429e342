/*
 * Drives the update dialog's screens: checking, new version found, downloading, download failed,
 * no network and no update. Button presses and the back key become check, confirm, retry or cancel
 * calls on the update manager. A shared UpdateUiHelper holds the current layout type, its param
 * and the download progress, and the activity registers itself as that helper's UpdateCallback
 * listener. Layout and progress callbacks are turned into messages for ProgressHandler, which
 * rebuilds or refreshes the views. onResume redraws from the helper's stored type and param, and
 * onStop turns leaving some screens into a cancel or a notification.
 */
package com.leo.privacyshare.sdk.update;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leo.analytics.LeoAgent;
import com.leo.analytics.update.UpdateManager;
import com.leo.privacyshare.App;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.widget.RippleView;

import java.lang.ref.WeakReference;

import com.leo.privacyshare.R;

/**
 * Shows one screen at a time, chosen by the pair uiType and layoutParam; each screen is rebuilt
 * from scratch by showLayout.
 */
public class UpdateActivity extends BaseActivity implements UpdateCallback {

    static final String TAG = UpdateActivity.class.getSimpleName();
    
     
    /**
     * Current screen type as read from the helper or set by onLayoutChanged. From the strings each
     * case uses: 0 checking, 2 downloading, 3 no update, 4 new version, 5 no network, 8 download
     * failed.
     */
    private int uiType = 0;
    /**
     * Variant of the current screen. On the new-version and download screens, 1 shows both
     * buttons, while 3 hides or changes cancel so that it also closes every activity.
     */
    int layoutParam = 0;
    UpdateManager updateManager = null;
    private Handler handler = null;
    UpdateUiHelper updateState = null;
    /**
     * Download progress as a percentage from 0 to 100, kept so the hide button and the back key
     * can post a notification with it.
     */
    int progress = 0;
    /**
     * Download size in bytes; the views divide it by 1024 twice to show megabytes.
     */
    private int totalSize = 0;
    
    /**
     * Set once the param-3 new-version screen has been built, so onStop can treat leaving that
     * screen as cancelling the update.
     */
    private boolean pendingCancel = false;
    
    /**
     * Set by every cancel path and by a finished download, so onStop posts no notification for a
     * screen the user dismissed. It is reset in onResume.
     */
    boolean userCancelled = false;
    

    /**
     * Set up in the constructor rather than in onCreate, so the handler and the helper listener
     * exist before any lifecycle callback. The handler binds to the looper of the thread that
     * constructs the activity.
     */
    public UpdateActivity(){
        handler = new ProgressHandler(this);
        updateManager = LeoAgent.getUpdateManager();
        updateState = UpdateUiHelper.getInstance(UpdateActivity.this);
        updateState.setListener(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(TAG, this + " created");
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    
    @Override
    protected void onStop() {
        
        super.onStop();
        
        /** 新版本界面(param 3)被切走时，视为取消更新 */
        if (pendingCancel && uiType == 4 && layoutParam == 3) {
            userCancelled = true;
            updateManager.onCancelUpdate();
        }
        
        // Leaving the download screen, for example by pressing home, hands progress over to a
        // notification, and leaving the failed screen posts a failure notification. Both are
        // skipped when the user cancelled.
        switch (uiType) {
        case 2:
            //直接点击home键，也显示下载通知
              if (!userCancelled) {
                  updateState.sendDownloadNotification(updateState.getProgress());
              }
            break;
        case 8:
            //下载失败时退出
            if (!userCancelled) {
                updateState.showDownloadFailedNotification();
            }
            break;
        default:
        }
    }
    

 
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this instance so the shared helper no longer calls back into a destroyed
        // activity.
        updateState.clearListener(this);

        AppLog.debug(TAG, this + " onDestroy");
    }

    @Override
    protected void onResume() {
        // Clears the flag from any earlier visit, so onStop can post notifications again for the
        // screen about to be shown.
        userCancelled = false;
        // The helper is the source of truth for the screen, so an activity that is recreated or
        // brought back shows the same stage the update has reached.
        uiType = updateState.getLayoutType();
        layoutParam = updateState.getLayoutParam();
        AppLog.debug(TAG, "onResume -> mUIType = " + uiType + "; mParam = " + layoutParam);
        showLayout(uiType,layoutParam);
        super.onResume();
    }
    


    
    /**
     * Each case calls setContentView and then wires every button again, so calling this repeatedly
     * replaces the whole screen and leaves no listeners from the previous one. Type or param
     * values with no matching branch change nothing.
     */
    private void showLayout(final int type, final int param) {
       
        switch (type) {
        case 0:

            /**
             * 检查更新时，处理界面的事件：
             * （1）展示正在检查更新界面
             * 
             */
            setContentView(R.layout.update_checking);
            
            TextView checkUpdateNotice = (TextView) findViewById(R.id.update_body_title_tv);
            checkUpdateNotice.setText(getString(R.string.update_checke_notice));

            TextView mUpdateBody=(TextView)findViewById(R.id.update_body_content_tv);
            mUpdateBody.setText(getString(2131099794));

            findViewById(R.id.cancel_download_text);
            
             RippleView mCancel_update = (RippleView) findViewById(R.id.cancel_download_ly);
             // Cancelling the check sets userCancelled before finish, so onStop adds no
             // notification.
             mCancel_update.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    userCancelled = true;
                    updateManager.onCancelCheck();
                    finish();
                }
                
            });
            
            
            break;
        case 4:

            /*
             * param 为 1 时显示新版本信息，为 3 时隐藏取消按钮
             */
            if (param == 1) {
                // The new version is now shown on screen, so any pending update notification is
                // removed.
                this.updateState.cancelUpdateNotification();

                // 提取版本号
                // 更新大小，sdk返回的是B, 需要处理成KB -> mb
                // 更新信息
                String label = getString(R.string.app_name);
                String ver = updateManager.getVersion();

                String featureString = updateManager.getFeatureString();
                float updateSize = updateManager.getSize();

                // Converts the byte size to megabytes for display; 5242880 bytes gives 5.0.
                updateSize = updateSize / 1024 / 1024;
                setContentView(R.layout.update_desc_tab);

                TextView mCancelUpdate = (TextView) findViewById(R.id.cancel_checking_update_tv);
                //填充显示前景
                TextView mUpdateTitle = (TextView) findViewById(R.id.update_body_title_tv);
                mUpdateTitle.setText(R.string.update_find_new_version);
                //填充显示内容
                TextView mUpdateDesc = (TextView) findViewById(R.id.update_body_content_tv);
               
                // The formatted string is passed through Html.fromHtml so markup inside it is
                // rendered. Its four arguments are app name, version, size in MB and the feature
                // text.
                CharSequence descStr=Html.fromHtml(getString(R.string.update_version_full_info, label, ver, updateSize, featureString));
                mUpdateDesc.setText(descStr);
                mUpdateDesc.setMovementMethod(ScrollingMovementMethod.getInstance());

                /**
                 * 监听升级事件的两个按钮
                 * 点击升级，初始化下载信息
                 * 点击取消，结束当前界面
                 */
                
                TextView mConfirmUpdate = (TextView) findViewById(R.id.start_updating_tv);
                mConfirmUpdate.setText(getString(R.string.update_ok_tip));
                
                RippleView mConfirmUpdateV = (RippleView) findViewById(R.id.start_updating_rv);
                // Confirming does not finish the activity. The screen changes only when the next
                // layout arrives through onLayoutChanged.
                mConfirmUpdateV.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View arg0) {
                        updateManager.onConfirmDownload();
                    }
                    
                });
                
                
                mCancelUpdate.setText(getString(2131099885));
                RippleView mCancelUpdateV = (RippleView) findViewById(R.id.cancel_checking_update_rv);
                mCancelUpdateV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        userCancelled = true;
                        updateManager.onCancelUpdate();
                        finish();
                    }
                });


            } else if (param == 3) {
                // Same content as param 1 but with only the upgrade button. Unlike param 1, it
                // does not clear the update notification.
                String label = getString(R.string.app_name);
                String ver = updateManager.getVersion();
     
                String featureString = updateManager.getFeatureString();
                float updateSize = updateManager.getSize();
     
                updateSize = updateSize / 1024 / 1024;
                setContentView(R.layout.update_desc_tab);
     
          
                TextView mUpdateTitle = (TextView) findViewById(R.id.update_body_title_tv);
                mUpdateTitle.setText(R.string.update_find_new_version);

                TextView mUpdateDesc = (TextView) findViewById(R.id.update_body_content_tv);
               
                CharSequence descStr=Html.fromHtml(getString(R.string.update_version_full_info, label, ver, updateSize, featureString));
                mUpdateDesc.setText(descStr);
                mUpdateDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
     
                /**
                 * 只保留升级按钮
                 * 点击升级，初始化下载信息
                 */
                RippleView mConfirm_update = (RippleView) findViewById(R.id.start_updating_rv);
     
                View mCancelRv=findViewById(R.id.cancel_checking_update_rv);
                // Removing cancel leaves upgrade as the only choice on this screen. Back and
                // onStop still cancel the update.
                mCancelRv.setVisibility(View.GONE);
     
                mConfirm_update.setOnClickListener(new View.OnClickListener() {
     
                    @Override
                    public void onClick(View v) {
                        updateManager.onConfirmDownload();
                    }
                });
     
                // Arms the cancel-on-stop rule in onStop for this screen.
                pendingCancel = true;
            }
        
            break;
        case 2:
            // Param 3 uses the manager's total size, while param 1 below replaces it with the
            // helper's value.
            totalSize = updateManager.getTotalSize();
            progress = updateState.getProgress();
            AppLog.debug(TAG, "TYPE_DOWNLOADING total=" + totalSize);
            if (param == 3) {
                progress = updateState.getProgress();
                updateState.cancelDownloadNotification();
                String label = getString(R.string.app_name);
                String text =getString(R.string.update_downloading, label);
                setContentView(R.layout.update_downloading);
                
                TextView labelTv=(TextView)findViewById(R.id.update_body_title_tv);
                labelTv.setText(text);
                
                TextView nameTv=(TextView)findViewById(R.id.update_body_title_app_name_tv);
                nameTv.setText(label);
                
                ProgressBar mProgressBar=(ProgressBar)findViewById(R.id.bg_downloading_progress_bar);
                
                AppLog.debug(TAG, "mProgress=" + progress);
                mProgressBar.setProgress(progress);
                mProgressBar.setMax(100);
                
                TextView sizeTextView=(TextView)findViewById(R.id.bg_downloading_col3_tv);
                // Downloaded megabytes are derived from the percentage. With totalSize 10485760
                // and progress 40, this shows 4.0 of 10.0.
                float progressfl=(float)totalSize*((float) progress / 100)/1024/1024;
                float totalSizefl=(float)totalSize/1024/1024;
                sizeTextView.setText(getString(R.string.update_downloading_progress, progressfl, totalSizefl));
                
                TextView progressTv=(TextView)findViewById(R.id.bg_downloading_progress);
                progressTv.setText(progress+"%");
                
                TextView mDownloadCancel = (TextView) findViewById(R.id.cancel_download_text);
                mDownloadCancel.setText(getString(R.string.cancel_checking_update_tip));
                RippleView mDownloadCancelLy = (RippleView) findViewById(R.id.cancel_download_ly);
               
                mDownloadCancelLy.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        userCancelled = true;
                        updateState.cancelDownloadNotification();
                        updateManager.onCancelDownload();
                      
                        finish();
                        // On the param-3 download screen, cancelling also closes every other
                        // activity of the app, not just this dialog.
                        App.getInstance().finishAllActivities();
                    }
                });

            } else if (param == 1) {
                /**
                 * 显示
                 * （1）前景信息“正在下载”
                 * （2）程序信息（程序名称，下载百分比，下载文件大小/文件总大小）
                 * （3）取消下载
                 * （4）隐藏
                 */
                progress = updateState.getProgress();
                totalSize = updateState.getTotalSize();
                AppLog.debug(TAG, "showDownloading, p=" + progress + "; t=" + totalSize);
                updateState.cancelDownloadNotification();
                String label = getString(R.string.app_name);
                String text = getString(R.string.update_downloading, label);
                setContentView(R.layout.update_downloading_tab);
                
                
                TextView labelTv=(TextView)findViewById(R.id.update_body_title_tv);
                labelTv.setText(text);
                
                TextView nameTv=(TextView)findViewById(R.id.update_body_title_app_name_tv);
                nameTv.setText(getString(R.string.app_name));
                
                
                ProgressBar mProgressBar=(ProgressBar)findViewById(R.id.bg_downloading_progress_bar);
                
                AppLog.debug(TAG, "mProgress=" + progress);
                mProgressBar.setProgress(progress);
                mProgressBar.setMax(100);
                
                //更新到“下载进程”
                
                TextView sizeTextView=(TextView)findViewById(R.id.bg_downloading_col3_tv);
                float progressfl=(float)totalSize*((float) progress / 100)/1024/1024;
                float totalSizefl=(float)totalSize/1024/1024;
                sizeTextView.setText(getString(R.string.update_downloading_progress, progressfl, totalSizefl));
                
                TextView progressTv=(TextView)findViewById(R.id.bg_downloading_progress);
                progressTv.setText(progress+"%");
                
                
                
                TextView mDownloadCancel = (TextView) findViewById(R.id.cancel_checking_update_tv);
                mDownloadCancel.setText(getString(R.string.cancel_checking_update_tip));
                RippleView mDownloadCancelLy = (RippleView) findViewById(R.id.cancel_checking_update_rv);
                mDownloadCancelLy.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        updateState.cancelDownloadNotification();
                        updateManager.onCancelDownload();
                        userCancelled = true;
                        finish();
                    }
                });

                TextView mDownloadHideText=(TextView)findViewById(R.id.start_updating_tv);
                mDownloadHideText.setText(getString(R.string.crack_hide));
                // Hide keeps the download running. It posts a notification with the current
                // percentage and closes the dialog without setting userCancelled.
                RippleView mDownloadHideRv = (RippleView) findViewById(R.id.start_updating_rv);

                mDownloadHideRv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppLog.debug(TAG, "sendDownloadNotification in showDownloading, click hide window");
                        updateState.sendDownloadNotification(progress);
                        finish();
                    }
                });
            }
            break;
        case 8:
            // The failure is now shown on screen, so the failure notification posted by an earlier
            // onStop is removed.
            updateState.cancelDownloadFailedNotification();
            setContentView(R.layout.update_desc_tab);
            TextView mUpdateTitle = (TextView) findViewById(R.id.update_body_title_tv);
            mUpdateTitle.setText(getString(R.string.crack_check_update_checking));

            TextView mUpdateDesc = (TextView) findViewById(R.id.update_body_content_tv);
            String newVer = getString(R.string.download_failed);
            mUpdateDesc.setText(newVer);
    
            TextView mConfirmUpdate = (TextView) findViewById(R.id.start_updating_tv);
            mConfirmUpdate.setText(getString(R.string.crack_retry));
            RippleView mConfirmUpdateV = (RippleView) findViewById(R.id.start_updating_rv);
            mConfirmUpdateV.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View arg0) {
                    // Retry leaves the activity open. A later layout callback is what switches it
                    // back to the download screen.
                    updateManager.onRetryDownload();
                }
            });
    
            TextView mCancelUpdate_tv = (TextView) findViewById(R.id.cancel_checking_update_tv);
            mCancelUpdate_tv.setText(getString(R.string.crack_cancel));
    
            RippleView mCancelUpdate = (RippleView) findViewById(R.id.cancel_checking_update_rv);
    
            mCancelUpdate.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View arg0) {
                    userCancelled = true;
                    updateManager.onCancelDownload();
                    // Mirrors the back-key rule: when the failed download came from a param-3
                    // flow, cancelling closes every activity.
                    if (layoutParam == 3) {
                        finish();
                        App.getInstance().finishAllActivities();
                    } else {
                        finish();
                    }
                }
            });
            break;

        case 5:
            setContentView(2130903133);
            TextView updateInfo=(TextView)findViewById(R.id.update_body_title_tv);
            updateInfo.setText(getString(R.string.crack_check_update_checking));
            
            TextView mUpdateDescNew = (TextView) findViewById(R.id.update_body_content_tv);
            mUpdateDescNew.setText(getString(R.string.updateActivity_no_network));

            TextView retry=(TextView)findViewById(R.id.start_updating_tv);
            retry.setText(getString(R.string.crack_retry));
            RippleView retryRv=(RippleView)findViewById(R.id.start_updating_rv);
            retryRv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts a new update check; the activity stays open and changes screen when
                    // the next layout arrives.
                    LeoAgent.checkUpdate();
                }
            });

            TextView cancel=(TextView)findViewById(R.id.cancel_checking_update_tv);
            cancel.setText(getString(R.string.crack_cancel));

            RippleView cancelRv=(RippleView)findViewById(R.id.cancel_checking_update_rv);
            cancelRv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            break;
        case 3:

            setContentView(2130903139);
            TextView noUpdateId=(TextView)findViewById(R.id.update_body_title_tv);
            noUpdateId.setText(getString(R.string.crack_check_update_checking));

            TextView mUpdateNoUpdate=(TextView)findViewById(R.id.update_body_content_tv);
            mUpdateNoUpdate.setText(getString(R.string.updateActivity_no_update));

            findViewById(R.id.cancel_download_text);

            RippleView mN_UpdateReminder_tv = (RippleView) findViewById(R.id.cancel_download_ly);
            mN_UpdateReminder_tv.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    finish();
                }
                
            });

           
            
            break;
        case 7:

            setContentView(2130903139);
            
            TextView textView = (TextView) findViewById(R.id.update_body_content_tv);
            textView.setText(getString(2131099939));
            
            findViewById(R.id.cancel_download_text);
            RippleView cancel_rv = (RippleView) findViewById(R.id.cancel_download_ly);
            cancel_rv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });
            
            break;
              
        default:
            break;
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }   
    
    /**
     * A touch-down outside the window by more than the touch slop is consumed here instead of
     * going to the default Activity handling, which can finish the activity on an outside touch.
     * With a slop of 16 and a width of 600, x = -20 is swallowed and x = 610 is passed on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
            final View decorView = getWindow().getDecorView();
            boolean ignoreTouch = (x < -slop) || (y < -slop) || (x > (decorView.getWidth()+slop)) || (y > (decorView.getHeight()+slop));
            if (ignoreTouch) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Maps back to the same action as the screen's cancel or hide button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            switch (uiType) {
            // Back on the failed screen cancels the download and finishes the activity, also
            // closing every activity when the param is 3.
            case 8:
                userCancelled = true;
                updateManager.onCancelDownload();
                if (layoutParam == 3) {
                    finish();
                    App.getInstance().finishAllActivities();
                } else {
                    finish();
                }
                break;
            case 2:
                // With param 3 the download cannot be dismissed: returning true consumes the key
                // before the default handling sees it.
                if (layoutParam != 3) {
    
                    updateState.sendDownloadNotification(progress);
                    finish();
                    
                } else {
                    return true;
                }
                break;
            case 4:
                // Back on the new-version screen cancels the update. With param 3 it also closes
                // every activity.
                if (layoutParam == 1) {
                    userCancelled = true;
                    updateManager.onCancelUpdate();
                } else if (layoutParam == 3) {
                    userCancelled = true;
                    updateManager.onCancelUpdate();
                    finish();
                    App.getInstance().finishAllActivities();
                }
                break;
            case 0:
                // Back during the check cancels the check before the default handling closes the
                // activity.
                userCancelled = true;
                updateManager.onCancelCheck();
                break;
            default:
                break;
    
            }
        }
        // Every case that does not return early reaches the default handling, which normally
        // closes the activity on back.
        return super.onKeyDown(keyCode, event);
    }

    //监听回调
    @Override
    public final void onFinish() {
        // Unlike the other two callbacks, this finishes directly instead of posting to the
        // handler.
        finish();
    }

    @Override
    public final void onProgress(int now, int total) {
        AppLog.debug(TAG, "onProgress call back, progress=" + now + "; total=" + total);
        // Posts what = 1 with bytes done in arg1 and total bytes in arg2, so the views are updated
        // by ProgressHandler rather than from the caller's thread.
        Message msg = handler.obtainMessage(1, now, total);
        msg.sendToTarget();
    }
    
    //触发不同类型的更新界面
    @Override
    public final void onLayoutChanged(int type, int param) {
        // Stored at once so onKeyDown and onStop act on the new screen even before the handler has
        // redrawn it.
        uiType = type;
        layoutParam = param;
        // What = 2 carries the type in arg1 and the param in arg2 to showLayout.
        Message msg = handler.obtainMessage(2, type, param);
        msg.sendToTarget();
    }
    
    /**
     * Static and holding only a weak reference, so messages still queued do not keep a finished
     * activity in memory.
     */
    static final class ProgressHandler extends Handler{
        WeakReference<UpdateActivity> activityRef;
        public ProgressHandler(UpdateActivity activity) {
            activityRef= new WeakReference<UpdateActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            UpdateActivity activity = activityRef.get();

            switch (msg.what) {
            case 2:
                // 切换界面，类型 100 表示结束界面
                AppLog.debug(TAG, "MSG_NOTIFY_LAYOUT: type=" + msg.arg1 + "; param=" + msg.arg2);
                // Type 100 is not a screen; it closes the activity.
                if (msg.arg1 == 100) {
                    activity.finish();
                } else {
                    AppLog.debug(TAG, "MSG_NOTIFY_LAYOUT: type=" + msg.arg1 + "; param=" + msg.arg2);
                    activity.showLayout(msg.arg1, msg.arg2);
                }
                break;
            case 1:
                // 下载进度
                if(msg.arg1 == msg.arg2){
                    AppLog.debug(TAG,"cancel notification and finish UpdateActivity");
                    activity.updateState.cancelDownloadNotification();
                    activity.userCancelled = true;
                    activity.finish();
                } else {
                    // Progress views exist only in the download layouts, so updates are ignored
                    // while another screen is shown.
                    if (activity.uiType == 2) {

                        // The total is taken from each progress message, replacing the value read
                        // when the screen was built.
                        activity.totalSize = msg.arg2;

                        long pp = msg.arg1;
                        long tt = msg.arg2;

                        // The values are widened to long so that multiplying by 100 cannot
                        // overflow an int. 30000000 of 60000000 bytes gives 50, and a zero total
                        // gives 0 instead of dividing by zero.
                        activity.progress = tt ==0 ? 0 : (int) (pp * 100 / tt);
                        AppLog.debug(TAG, "[ProgressHandler] mProgress = " + activity.progress);
                        ProgressBar mProgressBar=(ProgressBar)activity.findViewById(R.id.bg_downloading_progress_bar);
                        
                        AppLog.debug(TAG, "mProgress=" + activity.progress);
                        mProgressBar.setProgress(activity.progress);
                        mProgressBar.setMax(100);
                        
                        //更新到“下载进程”
                        
                        TextView sizeTextView=(TextView)activity.findViewById(R.id.bg_downloading_col3_tv);
                        float totalSizefl=(float)msg.arg2/1024/1024;
                        
                        // The downloaded megabytes come straight from the byte count here, while
                        // showLayout derives them from the percentage.
                        float progressfl = (float)msg.arg1 / 1024 / 1024;
                        sizeTextView.setText(activity.getString(R.string.update_downloading_progress, progressfl, totalSizefl));
                        
                        TextView progressTv=(TextView)activity.findViewById(R.id.bg_downloading_progress);
                        progressTv.setText(activity.progress+"%");
   
                    }
                }
                break;
            default:
            }
        }
    }
    


}
