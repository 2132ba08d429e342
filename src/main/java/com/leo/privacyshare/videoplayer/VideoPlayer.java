/*
 * Full-screen activity that plays one video, which comes from a direct path, a serialized item or
 * a file id looked up over the network, as chosen by the integer extra read in onCreate. For
 * items, prepareDownload looks for a finished copy in two directories on external storage and
 * otherwise downloads into the cache directory. Once filePath is known, startPlayback hands it to
 * the video view and the prepared listener starts playback. A shared Handler drives two jobs, the
 * 50 ms seek bar refresh and the delayed fade-out of the control panel. Vertical swipes change the
 * music stream volume, a broadcast receiver mirrors volume changes made elsewhere, and an
 * orientation listener and the rotate button share four flags to decide when the screen turns.
 */
package com.leo.privacyshare.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.BaseResourceModel;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.utils.FileSizeFormatter;
import com.leo.privacyshare.widget.LeoVideoView;
import com.leo.privacyshare.widget.RoundProgressBar;

import java.io.File;

public class VideoPlayer extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // 音量广播接收器
    private VolumeChangeReceiver volumeReceiver = new VolumeChangeReceiver();
    AudioManager audioManager;

    LeoVideoView videoView;

    ImageView playButton;
    SeekBar seekBar;

    private ImageView orientationButton;
    private ImageView backButton;
    private TextView currentTimeText;
    TextView durationText;
    private RelativeLayout controlPanel;

    // 屏幕是否为横屏模式
    boolean isLandscape = false;
    // 是否手动旋转屏幕
    boolean manualRotate = false;
    // 屏幕是否允许竖屏
    boolean portraitAllowed = true;
    // 屏幕是否允许横屏
    boolean landscapeAllowed = true;

    private long lastSeekTime = 0;

    // 播放状态
    int   playState         = 0;
    // 控制面板隐藏延迟
    long  hideDelay         = 3000;
    // 控制面板是否显示
    private boolean controlsVisible;
    // 当前音量
    // 0~1之间的浮点数
    private float volume;
    // 最大音量
    private int   maxVolume;

    private View contentView;

    // 文件路径
    private String filePath;

    private static final String TAG = "VideoPlayer";

    BaseItem resource;

    /** 文件来源 */
    private int fromType = 0;

    private GestureDetector gestureDetector;

    private ViewGroup bottomBar;
    private TextView  volumeText;
    /**
     * Last integer stream level this screen read or set; the receiver compares against it so that
     * broadcasts caused by its own swipes are ignored.
     */
    private int       currentStreamVolume;

    private OrientationEventListener orientationListener;
    /**
     * Filled only for extra_from 2, where it is passed to the network lookup.
     */
    private String                   fileId              ="";
    View loadingView;
    View failView;

    private ImageView thumbnail;

    private View infoLayout;
    private TextView durationLabel;
    private TextView sizeText;
    private View errorView;
    private RoundProgressBar downloadProgress;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is set, so the video can use the whole screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        // 0 means filePath comes straight from the intent, 1 a serialized item, 2 a file id to
        // look up; any other value leaves all three unset, so nothing plays.
        fromType = intent.getIntExtra("extra_from", 0);
        switch (fromType) {
            case 0: {
                filePath = intent.getStringExtra("filepath");
                break;
            }
            case 1: {
                resource = (BaseItem) intent.getSerializableExtra("extra_base_resource");
                SdkWrapper.onEvent("content_vid_show");
                break;
            }
            case 2: {
                fileId = intent.getStringExtra("extra_file_id");
                break;
            }
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        videoView = (LeoVideoView) findViewById(R.id.videoView);
        playButton = (ImageView) findViewById(R.id.playVideoButton);
        playButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        controlPanel = (RelativeLayout) findViewById(R.id.controlPanel);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        orientationButton = (ImageView) findViewById(R.id.orientationButton);
        orientationButton.setOnClickListener(this);
        currentTimeText = (TextView) findViewById(R.id.currentTimeText);
        durationText = (TextView) findViewById(R.id.totalTime);

        // Loops the video: on completion it rewinds, restarts and re-posts the progress updater,
        // which had stopped itself once the view was no longer playing.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // 播放完毕
                videoView.seekTo(0);
                seekBar.setProgress(0);
                videoView.start();
                handler.post(progressUpdater);
                playButton.setImageResource(R.drawable.ic_pause_circle_fill);
            }
        });

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: max 15 and current 9 give 0.6, shown as 60%; the cast to float avoids integer
        // division, which would give 0.
        volume = (float) currentStreamVolume / maxVolume;// 得到0~1之间的volume
        AppLog.debug(TAG, "[initUI] mVolume = " + volume);

        volumeText = (TextView) findViewById(R.id.volume_label);
        volumeText.setText((int) (volume * 100) + "%"); // 音量显示

        bottomBar = (ViewGroup) findViewById(R.id.bottom);
        gestureDetector = new GestureDetector(this, new GestureHandler());

        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);

        contentView = findViewById(R.id.media_content);

        // Must run before the branches below, because showPreview and the network callbacks use
        // the loading views it looks up.
        initLoadingView();

        if (fromType == 1) {
            showPreview();
        } else if (fromType == 2) {
            loadingView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            // For a file id the loading view covers the screen until this callback sets resource;
            // only an ok response goes on to showPreview and prepareDownload, while a failed
            // response or an error leaves the loading view up and adds failView.
            MessageApi.Instance.getFile2(fileId, new XbaseSubscriber() {
                @Override
                public void onNext(Object object) {
                    OkJson response = (OkJson) object;
                    super.onNext(response);
                    if (response.ok){
                        BaseItem base = new BaseItem((BaseResourceModel) response.data);
                        resource = base;
                        showPreview();
                        prepareDownload();
                        SdkWrapper.onEvent("content_pic_show");
                        AppLog.verbose("VideoPlayer","this is pic");
                    } else {
                        BaseItem base = new BaseItem();
                        base.downloadable = true;
                        base.file = "";
                        loadingView.setVisibility(View.VISIBLE);
                        failView.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    BaseItem base = new BaseItem();
                    base.downloadable = true;
                    base.file = "";
                    loadingView.setVisibility(View.VISIBLE);
                    failView.setVisibility(View.VISIBLE);
                }
            });

        }
        // Tapping anywhere on the loading screen, during a download or after a failure, closes the
        // activity.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        orientationListener = new OrientationEventListener(this) {
            // 当重力感应方向发生改变时,调用这个方法
            @Override
            public void onOrientationChanged(int i) {
                // Angles 0 to 30 and 330 and above count as portrait, 230 to 310 as landscape;
                // readings in between and -1, reported when the device lies flat, change nothing,
                // so the screen does not flip near the boundaries.
                if (i >= 0 && i <= 30 || i >= 330) {// 用户切换到纵向
                    // After a button press the sensor takes over again only once the device is
                    // held the way the button chose: after switching to landscape, portraitAllowed
                    // is false, so portrait readings are ignored until a landscape reading clears
                    // manualRotate.
                    if (manualRotate) {
                        if (!isLandscape || portraitAllowed) {
                            landscapeAllowed = true;
                            manualRotate = false;
                            isLandscape = false;
                        }
                    } else {
                        // Without a manual override the sensor drives the requested orientation,
                        // and only on a real change, so setRequestedOrientation is not repeated
                        // for every reading.
                        if (isLandscape) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            isLandscape = false;
                            manualRotate = false;
                        }
                    }
                } else if (i >= 230 && i <= 310) {// 用户切换到横向
                    if (manualRotate) {
                        if (isLandscape || landscapeAllowed) {
                            portraitAllowed = true;
                            manualRotate = false;
                            isLandscape = true;
                        }
                    } else {
                        if (!isLandscape) {
                            // Only the 230 to 310 band reaches this call; tilting the other way,
                            // near 90, is not handled by these branches.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            isLandscape = true;
                            manualRotate = false;
                        }
                    }
                }
            }
        };
        orientationListener.enable();
    }

    private void initLoadingView() {
        loadingView = findViewById(R.id.loading_layout);
        downloadProgress = (RoundProgressBar) findViewById(R.id.loading_progress);
        infoLayout = findViewById(R.id.btn_top_info_container);
        durationLabel = (TextView) findViewById(R.id.btn_top_info);
        sizeText = (TextView) findViewById(R.id.btn_top_info_continue);
        errorView = findViewById(R.id.error_container);
        thumbnail = (ImageView) findViewById(R.id.loading_thumbnail);
        errorView.setOnClickListener(this);
        failView = findViewById(R.id.message_file_error);
    }

    /**
     * Shows the loading screen with duration, size and thumbnail for a video item; resource must
     * already be set, so it runs only after the item was read from the intent or the lookup
     * succeeded.
     */
    final void showPreview() {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        // A zero or negative length hides the info strip and leaves only the loading view.
        if (resource.videoLength > 0) {
            infoLayout.setVisibility(View.VISIBLE);
            durationLabel.setText(TimeUtils.formatDuration(resource.videoLength));
            sizeText.setText(FileSizeFormatter.format(resource.length));
            String imageUrl = resource.thumb;
            // Keeps everything from the first colon on and replaces what comes before it, so
            // scheme:rest becomes networkcrypto:rest for the image loader.
            String tag = imageUrl.substring(imageUrl.indexOf(':'));
            imageUrl = "networkcrypto" + tag;
            ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Placeholder background while loading; a failed load keeps it.
                    thumbnail.setImageResource(R.drawable.chat_def_background);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    thumbnail.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置音量调节提示框显示状况
     * 
     * @param isVisible
     *            是否可见
     */
    private void setBottomBarVisible(boolean isVisible) {
        // INVISIBLE rather than GONE, so the volume bar keeps its place in the layout.
        bottomBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // fromType 1 re-runs the file lookup on every resume until filePath is set or its download
        // has started (the error view retries that one). fromType 2 waits for the network callback
        // in onCreate instead.
        if (!TextUtils.isEmpty(filePath)) {
            // Runs for a direct path, and after a pause also for a path that prepareDownload or
            // the download listener set earlier.
            startPlayback();
        } else {
            if (fromType == 1 && downloadTask == null) {
                prepareDownload();
            }
        }
    }

    // 初始化播放
    private void startPlayback() {
        // Picks the rotate icon from the requested orientation: the fullscreen icon unless
        // landscape was requested.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            orientationButton.setImageResource(R.drawable.ic_video_fullscreen);
        } else {
            orientationButton.setImageResource(R.drawable.ic_video_shrink);
        }
        if (playState == 0) {
            // Preparation completes later; VideoPreparedListener then starts playback and
            // schedules the progress and hide tasks.
            videoView.setVideoPath(filePath);
            videoView.setOnPreparedListener(new VideoPreparedListener());
        } else if (playState == 3) {
            videoView.start();
        }
        // Drops a pending hide; setControlsShown schedules a new one only when the panel was
        // hidden, so an already visible panel stays up until the next tap, seek or prepare.
        handler.removeCallbacks(hideControlsTask);

        setControlsShown(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the pause so a later onPrepared leaves the video stopped at the start; the seek
        // bar is reset to 0 to match.
        playState = 4;
        seekBar.setProgress(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the orientation from the current resources rather than from newConfig; the result
        // only swaps the rotate icon.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationButton.setImageResource(R.drawable.ic_video_fullscreen);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationButton.setImageResource(R.drawable.ic_video_shrink);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player, the receiver registered once in onCreate, the sensor listener and
        // any running download.
        videoView.stopPlayback();
        unregisterReceiver(volumeReceiver);
        orientationListener.disable();
        if (downloadTask != null) {
            downloadTask.stop();
        }
    }

    /**
     * Handler bound to the thread that creates the activity and shared by the progress updater and
     * the hide task, so either can be cancelled with removeCallbacks.
     */
    final Handler  handler         = new Handler();
    Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (videoView.isPlaying()) {
                // Example: position 30000 ms of 120000 ms gives 25; the float cast keeps the
                // fraction before it is scaled to the 0 to 100 seek bar range.
                seekBar.setProgress((int) (((float) videoView.getCurrentPosition() / videoView.getDuration()) * 100));
                currentTimeText.setText(TimeUtils.formatDuration(videoView.getCurrentPosition()));
                // Reschedules itself every 50 ms only while playing, so pausing or completion ends
                // the loop and callers re-post it when playback resumes.
                handler.postDelayed(progressUpdater, 50);

            }
        }
    };
    /**
     * 播放准备完成监听
     *
     */
    class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer player) {
            // Any state other than 4 starts playback; after onPause the video is put at position 0
            // and the play icon shown instead.
            if (playState != 4) {
                durationText.setText(TimeUtils.formatDuration(videoView.getDuration()));
                player.start();
                playButton.setImageResource(R.drawable.ic_pause_circle_fill);
            } else {
                // 暂停后返回时不自动播放，停在开头
                playButton.setImageResource(R.drawable.ic_play_circle_fill);
                player.seekTo(0);
            }

            // Posting the updater when not playing does no harm, because it returns at once
            // without rescheduling.
            handler.post(progressUpdater);
            handler.postDelayed(hideControlsTask, hideDelay);
        }
    }

    final Runnable hideControlsTask = new Runnable() {

        @Override
        public void run() {
            setControlsShown(false);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the 50 ms updater during a drag so it does not overwrite the thumb position, and
        // keeps the panel from hiding mid-drag.
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Maps the 0 to 100 progress back to milliseconds: progress 40 of a 120000 ms video seeks
        // to 48000.
        videoView.seekTo(videoView.getDuration() * (seekBar.getProgress()) / 100);
        if (videoView.isPlaying()) {
            // The updater restarts only while playing; when paused the thumb stays where it was
            // dropped.
            handler.post(progressUpdater);
        }
        handler.postDelayed(hideControlsTask, hideDelay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                finish();
                break;
            case R.id.message_file_error:
                finish();
                break;
            case R.id.error_container:
                errorView.setVisibility(View.GONE);
                // errorView is made visible only by the download listener's ERROR branch, which
                // runs after prepareDownload has created downloadTask, so this restarts that same
                // task.
                downloadTask.start();
                break;
            case R.id.playVideoButton:
                // Showing the controls first keeps the panel up and rearms the hide timer if it
                // had been hidden.
                setControlsShown(true);
                if (videoView.isPlaying()) {
                    videoView.pause();
                    handler.removeCallbacks(progressUpdater);
                    playButton.setImageResource(R.drawable.ic_play_circle_fill);
                } else {
                    videoView.start();
                    handler.post(progressUpdater);
                    playButton.setImageResource(R.drawable.ic_pause_circle_fill);
                }
                break;
            case R.id.orientationButton:
                // Sets an override that the orientation listener honours until the device is held
                // in the chosen orientation; the matching allowed flag is cleared so readings of
                // the opposite orientation are ignored meanwhile.
                manualRotate = true;
                if (!isLandscape) {// 竖屏切横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isLandscape = true;
                    portraitAllowed = false;
                } else {// 横屏切竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isLandscape = false;
                    landscapeAllowed = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the flag at once but animates over 300 ms; hiding sets the panel GONE only after the
     * fade, and showing from hidden schedules hideControlsTask after hideDelay.
     */
    private void setControlsShown(boolean visible) {
        controlsVisible = visible;
        if (visible) {
            if (controlPanel.getVisibility() != View.VISIBLE) {
                controlPanel.setVisibility(View.VISIBLE);
                // Fades in from the alpha the previous fade-out left, normally 0.
                controlPanel.animate().alpha(1.0F).setDuration(300).start();

                handler.removeCallbacks(hideControlsTask);
                handler.postDelayed(hideControlsTask, hideDelay);
            }
        } else {
            if (controlPanel.getVisibility() == View.VISIBLE) {
                controlPanel.animate().alpha(0.0F).setDuration(300).start();
                // Delays GONE to match the 300 ms alpha animation, so the fade stays visible.
                controlPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlPanel.setVisibility(View.GONE);
                    }
                }, 300);
            }
        }
    }

    final class GestureHandler implements GestureDetector.OnGestureListener {

        @Override
        public void onShowPress(MotionEvent e) {
            AppLog.debug("VideoPlayer", "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            AppLog.debug("VideoPlayer", "onSingleTapUp");
            // Cancels the pending hide before hiding, so it cannot fire after a later tap has
            // shown the panel again.
            if (controlsVisible) {
                handler.removeCallbacks(hideControlsTask);
                setControlsShown(false);
            } else {
                setControlsShown(true);
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            AppLog.debug("VideoPlayer", "onDown: " + e.getAction());
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            AppLog.debug("VideoPlayer", "[onScroll] distanceY: " + distanceY + "; distanceX: " + distanceX);// 垂直方向滑动,改变音量大小、滑动距离大于左右滑动距离的3倍
            // Only near-vertical swipes count: distanceY must exceed three times distanceX, so 30
            // against 5 passes and 30 against 12 does not.
            if (Math.abs(distanceY) > (Math.abs(distanceX) * 3)) {
                setBottomBarVisible(true);
                // distanceY is positive when the finger moves up, so upward swipes raise the
                // volume. Example: distanceY 30 gives step 3 and adds 0.03, clamped to 0..1; from
                // 0.6 that is 0.63, and with maxVolume 15 the stream is set to (int) 9.45 = 9.
                float step = distanceY / 10;
                float newVol = Math.min(Math.max(volume + (step / 100), 0), 1);

                volume = newVol;
                AppLog.debug("VideoPlayer", "step = " + step + "; newVol = " + newVol);
                volumeText.setText((int) (volume * 100) + "%"); // 音量显示
                currentStreamVolume = (int) (newVol * maxVolume);
                // Flag 0 changes the level without the system volume panel, so the percentage
                // label above is the only feedback.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentStreamVolume, 0);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * 当系统音量改变时获取改变的音量大小
     */
    final class VolumeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 如果音量发生变化则更新音量显示
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // Only a level different from currentStreamVolume updates the float, so the
                // broadcast from a swipe's own setStreamVolume does not round away its fractional
                // steps.
                int songVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (songVolume != currentStreamVolume) {
                    volume = (float) songVolume / maxVolume;// 得到0~1之间的volume
                    AppLog.debug("VideoPlayer", "[onReceive] mVolume = " + volume);
                    volumeText.setText((int) (volume * 100) + "%");
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the volume bar when the finger lifts, then passes every event, this one included,
        // to the gesture detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setBottomBarVisible(false);
        }
        return gestureDetector.onTouchEvent(event);
    }

    private DownloadTask downloadTask;

    /**
     * Looks for the video first in the Download directory under hash plus .mp4.xtmv, then in the
     * cache directory under the bare hash, and downloads into the cache directory only when
     * neither exists; both directories are created if missing, and resource must be set.
     */
    final void prepareDownload() {
        // 下载目录中已有该文件则直接使用
        String stringDir = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/Download/";
        AppLog.verbose("VideoPlayer", "stringDir ==" + stringDir);
        File downloadDirectory = new File(stringDir);
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdirs();
        }
        String fileName = resource.hash + ".mp4" + ".xtmv";
        AppLog.verbose("VideoPlayer", "fileName ==" + fileName);

        File f = new File(downloadDirectory + "/" + fileName);
        if (f.exists()) {
            // resolveCacheFile prefers the cache copy when it exists and otherwise returns this
            // Download file.
            filePath = resolveCacheFile(resource).getAbsolutePath();
            startPlayback();
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            // Download目录中没有该文件,则使用cache目录
            stringDir = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/cache/";
            AppLog.verbose("VideoPlayer", "stringDir ==" + stringDir);
            File directory = new File(stringDir);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(stringDir + "/" + resource.hash);
            if (file.exists()) {
                filePath = file.getAbsolutePath();
                startPlayback();
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            } else {
                AppLog.verbose("VideoPlayer", "file path : " + file.getAbsolutePath());
                // Saves under the bare hash in the cache directory, the first place
                // resolveCacheFile checks once the download completes.
                downloadTask = DownloadTask.create(resource.file, stringDir, file.getName());
                downloadTask.setListener(downloadListener);
                downloadTask.start();
            }
        }
    }

    /**
     * Returns the cache file if it exists, otherwise the Download path, without checking that the
     * latter exists.
     */
    private static File resolveCacheFile(BaseItem resource) {
        File file;
        String stringDir = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/cache/";
        String fileName = resource.hash + ".mp4" + ".xtmv";

        file = new File(stringDir + "/" + resource.hash);
        if (file.exists()) {
            return file;
        } else {
            String stringDir1 = MediaFileUtils.getExternalStoragePath() + "/.XBaseGallery/Download/";
            File file2 = new File(stringDir1 + "/" + fileName);
            return file2;
        }
    }

    private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
        @Override
        public void onStateChanged(DownloadTask task) {
            if (task.getState() == DownloadTask.DownloadState.COMPLETED) {
                downloadProgress.setProgress(100);
                downloadProgress.setVisibility(View.INVISIBLE);
                
                filePath = resolveCacheFile(resource).getAbsolutePath();
                startPlayback();
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                // Completion sets the ring to 100 and hides it, plays from the resolved file and
                // then calls stopRequest on the finished task.
                downloadTask.stopRequest();
            } else if (task.getState() == DownloadTask.DownloadState.DOWNLOADING) {
                long total = task.getFileSize();
                long download = task.getDownloaded();
                // Skips updates until both sizes are non-zero, which also avoids dividing by zero;
                // 3000000 of 12000000 bytes gives 25.
                if (download != 0 && total != 0) {
                    long progress = download * 100 / total;
                    AppLog.verbose(TAG, "progress == " + progress);
                    downloadProgress.setProgress((int) progress);
                    downloadProgress.setVisibility(View.VISIBLE);
                }
            } else if (task.getState() == DownloadTask.DownloadState.ERROR) {
                downloadProgress.setVisibility(View.INVISIBLE);
                // Shows the retry view, whose click restarts this task.
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProgress(long total, long current) {

        }
    };

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition with zoom_exit and gives the screen below no enter
        // animation.
        overridePendingTransition(0, R.anim.zoom_exit);
    }
}
