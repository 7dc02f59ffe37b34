/*
 * Shows a swipeable pager over the shared preview list from FileManager, starting at the index
 * passed in the intent, and drives the toolbars, video controls and file actions for whichever
 * page is active. Each page fragment reports resume and pause through onFragmentResume and
 * onFragmentPause, which rebind videoPlayer, previewFragment, the share/download button and the
 * download-progress observer to that page. While the bound player plays, updateRunnable reposts
 * itself on updateHandler every 100 ms to move the seek bar, which maps playback positions onto a
 * 0..MAX_PROGRESS scale. Tapping a page toggles immersive full-screen mode, which is saved and
 * restored across recreation. Delete and archive remove the entry from the shared list and rebuild
 * the pager, finishing the activity when the last item goes.
 */
package com.seldanix.databifrost.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.viewpager2.widget.ViewPager2;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.preview.FilePreviewFragment;
import com.seldanix.databifrost.activity.preview.ImagePreviewFragment;
import com.seldanix.databifrost.activity.preview.PreviewListDialogFragment;
import com.seldanix.databifrost.activity.preview.VideoPreviewFragment;
import com.seldanix.databifrost.adapter.PreviewAdapter;
import com.seldanix.databifrost.common.CircleProgressView;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.ResourceSet;
import com.seldanix.databifrost.model.ResourceStatus;
import com.seldanix.databifrost.model.ResourceType;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click and lifecycle listener for its preview fragments and as the Player.Listener of
 * whichever video player is currently bound, so player callbacks arrive here only while a video
 * page is resumed.
 */
public class FilePreviewActivity extends BaseActivity implements
        FilePreviewFragment.OnPreviewClickListener,
        FilePreviewFragment.PreviewFragmentEventListener,
        Player.Listener {
    /**
     * Intent extra with the starting page; defaults to 0 when absent, and onCreate passes it
     * straight to previews.get, so a caller must supply an index inside the preview list.
     */
    public static final String CURRENT_INDEX_KEY = "current_index";
    private static final String TAG = "FilePreviewActivity";
    /**
     * Bundle key that records whether the system bars were hidden when the state was saved.
     */
    private static final String FULLSCREEN_MODE = "fullscreen_mode";
    private Toolbar topToolbar;
    private Toolbar bottomToolbar;
    private TextView filenameTextView;
    private ViewPager2 viewPager;
    private PreviewAdapter adapter;
    private View videoControl;
    private View imageAction;
    private ImageButton videoPlayBtn;
    private SeekBar videoSeekBar;
    private ImageButton shareOrDownloadBtn;
    /**
     * Scale of the seek bar; a position maps to MAX_PROGRESS * position / duration, e.g. 30,000 ms
     * of a 120,000 ms video gives 250. Multiplying before dividing keeps the integer result
     * precise.
     */
    private static final int MAX_PROGRESS = 1000;
    /**
     * Stops rescheduling itself as soon as the player is null or not playing, so the loop ends on
     * its own; onStop and onIsPlayingChanged also remove it explicitly.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                long duration = videoPlayer.getDuration();
                long position = videoPlayer.getCurrentPosition();
                // A duration that is not positive (unknown before the media is ready) is skipped
                // so the division cannot fail or give a negative bar.
                if (duration > 0) {
                    videoSeekBar.setProgress((int) (MAX_PROGRESS * position / duration));
                }
                // Schedule next update
                updateHandler.postDelayed(this, 100); // Update every 100 milliseconds
            }
        }
    };
    /**
     * Bound to the main looper so every seek-bar update runs on the UI thread.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Player taken from the currently resumed video fragment; null while an image or other page is
     * bound. The fragment supplies it, so the activity only pauses it and never creates it.
     */
    private ExoPlayer videoPlayer = null;
    /**
     * Most recently resumed page; the auto-play helpers read its flag only when it is a video
     * page.
     */
    private FilePreviewFragment previewFragment = null;
    private View downloadProgress;
    private TextView downloadProgressText;
    private CircleProgressView downloadProgressCircle;
    /**
     * Observer currently attached to boundFile's download progress; the two are kept in step so
     * the old observer can be removed before a different file is bound.
     */
    private Observer<Integer> downloadProgressObserver;
    FileItem boundFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the preview rotate with the device, whatever orientation other screens request.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.activity_file_preview);
        topToolbar = findViewById(R.id.preview_top_toolbar);
        bottomToolbar = findViewById(R.id.preview_bottom_toolbar);
        // Must run after both toolbars are looked up, because it sets their visibility.
        enterFullScreenMode();

        // initialize top back button
        ImageButton backButton = findViewById(R.id.preview_close_button);
        backButton.setOnClickListener(v -> finish());

        // initialize video controller
        videoControl = findViewById(R.id.preview_video_control);
        videoControl.setVisibility(View.INVISIBLE);
        videoPlayBtn = findViewById(R.id.video_play_button);
        // Besides toggling playback, the button stores the choice as the fragment's auto-play
        // flag, which onFragmentResume and onStopTrackingTouch consult before resuming.
        videoPlayBtn.setOnClickListener(v -> {
            if (videoPlayer != null) {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    setVideoAutoPlay(false);
                } else {
                    videoPlayer.play();
                    setVideoAutoPlay(true);
                }
            }
        });
        videoSeekBar = findViewById(R.id.video_seekbar);
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress value at which the last drag seek was issued.
            private int checkedProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // from user
                if (fromUser && videoPlayer != null) {
                    // Throttles seeks during a drag to moves of more than 1% of the scale, i.e.
                    // more than 10 steps: 250 to 258 issues no seek, 250 to 261 does.
                    if (Math.abs(progress - checkedProgress) * 100 > MAX_PROGRESS) {
                        // Done in long arithmetic because the duration is long; progress 500 of a
                        // 60,000 ms video seeks to 30,000 ms.
                        long start = progress * videoPlayer.getDuration() / MAX_PROGRESS;
                        videoPlayer.seekTo(start);
                        checkedProgress = progress;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing while dragging stops updateRunnable (through onIsPlayingChanged) from
                // pulling the bar back under the finger.
                if (videoPlayer != null) {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                    checkedProgress = seekBar.getProgress();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (videoPlayer != null) {
                    // A final seek to the exact release point is always made, since throttled
                    // seeks can trail by up to 10 steps; playback resumes only if auto-play is
                    // set, so dragging a paused video leaves it paused.
                    long start = seekBar.getProgress() * videoPlayer.getDuration() / MAX_PROGRESS;
                    videoPlayer.seekTo(start);
                    if (!videoPlayer.isPlaying() && needVideoAutoPlay()) {
                        videoPlayer.play();
                    }
                }
            }
        });

        //  initialize top preview title textView
        filenameTextView = findViewById(R.id.preview_title_text_view);
        imageAction = findViewById(R.id.preview_image_action);
        imageAction.setVisibility(View.INVISIBLE);
        // view pager
        viewPager = findViewById(R.id.preview_view_pager);
        int current = getIntent().getIntExtra(CURRENT_INDEX_KEY, 0);
        // The page callback below reads titles from this list captured at creation.
        List<FileItem> previews = FileManager.getInstance().getPreviews();
        filenameTextView.setText(previews.get(current).getDisplayName());
        adapter = new PreviewAdapter(this);
        viewPager.setAdapter(adapter);
        // Jumps straight to the start page without a scroll animation.
        viewPager.setCurrentItem(current, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                filenameTextView.setText(previews.get(position).getDisplayName());
                Log.d(TAG, "onPageSelected: " + position);
            }
        });

        // initialize action buttons
        shareOrDownloadBtn = findViewById(R.id.preview_share_button);
        ImageButton editButton = findViewById(R.id.preview_action_edit);
        editButton.setOnClickListener(v -> {
            startEditActivity();
        });
        ImageButton moreButton = findViewById(R.id.preview_more_button);
        moreButton.setOnClickListener(this::showPopupMenu);
        ImageButton fileListButton = findViewById(R.id.preview_list_button);
        fileListButton.setOnClickListener(v -> {
            // The dialog returns the picked position, and the pager jumps there without animation.
            PreviewListDialogFragment dialogFragment = new PreviewListDialogFragment(
                    pos -> {
                        viewPager.setCurrentItem(pos, false);
                    });
            dialogFragment.show(getSupportFragmentManager(), PreviewListDialogFragment.TAG);
        });

        // download progress
        downloadProgress = findViewById(R.id.preview_download_progress);
        downloadProgressText = findViewById(R.id.preview_download_progress_text);
        downloadProgressCircle = findViewById(R.id.preview_download_progress_circle);
        downloadProgress.setVisibility(View.GONE);

        // Runs after the default enterFullScreenMode above, so a saved non-full-screen state
        // overrides it.
        if (savedInstanceState != null) {
            onLoadInstanceState(savedInstanceState);
        }

        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dismiss dialog when activity is not resumed
        PreviewListDialogFragment dialog = (PreviewListDialogFragment) getSupportFragmentManager().findFragmentByTag(PreviewListDialogFragment.TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
        FileDropDialogFragment dropDialogFragment = (FileDropDialogFragment) getSupportFragmentManager().findFragmentByTag(FileDropDialogFragment.TAG);
        if (dropDialogFragment != null) {
            dropDialogFragment.dismiss();
        }
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // no more updating progress bar
        updateHandler.removeCallbacks(updateRunnable);
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is read back from the decor view flags, not from a field.
        outState.putBoolean(FULLSCREEN_MODE, isFullScreenMode());
    }

    /**
     * A missing key or a saved true both end in full-screen mode; only an explicit false shows the
     * bars.
     */
    private void onLoadInstanceState(@NonNull Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(FULLSCREEN_MODE)) {
            if (!savedInstanceState.getBoolean(FULLSCREEN_MODE)) {
                exitFullScreenMode();
                return;
            }
        }
        enterFullScreenMode();
    }

    @Override
    public void onPreviewClicked() {
        if (isFullScreenMode()) {
            exitFullScreenMode();
        } else {
            enterFullScreenMode();
        }
    }

    private boolean isFullScreenMode() {
        // exitFullScreenMode replaces every flag with LAYOUT_STABLE, so the FULLSCREEN bit tells
        // which of the two methods set the flags last.
        return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    private void enterFullScreenMode() {
        // Sticky immersive mode lets a swipe show the system bars briefly without leaving the
        // mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        // INVISIBLE rather than GONE keeps the layout from shifting when the toolbars come back.
        topToolbar.setVisibility(View.INVISIBLE);
        bottomToolbar.setVisibility(View.INVISIBLE);
    }

    private void exitFullScreenMode() {
        // Overwrites all flags at once, clearing the full-screen, hide-navigation and
        // light-status-bar bits together.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        topToolbar.setVisibility(View.VISIBLE);
        bottomToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Lets callers decide whether a mime type can be opened here: only image or video types pass.
     */
    public static boolean support(String mimeType) {
        return Utils.isImageFile(mimeType) || Utils.isVideoFile(mimeType);
    }

    @Override
    public void onFragmentResume(FilePreviewFragment fragment) {
        // binds preview fragment
        previewFragment = fragment;
        // Chooses which controls to show by page type: video pages get playback controls but no
        // share button, image pages get image actions, and any other page gets neither.
        if (fragment instanceof VideoPreviewFragment) {
            shareOrDownloadBtn.setVisibility(View.GONE);
            imageAction.setVisibility(View.GONE);
            videoControl.setVisibility(View.VISIBLE);
            videoPlayer = ((VideoPreviewFragment) fragment).getPlayer();
            // Syncs the bar to the resumed player's position, so returning to a video page shows
            // where it stopped.
            long progress = MAX_PROGRESS * videoPlayer.getCurrentPosition() / videoPlayer.getDuration();
            videoSeekBar.setProgress((int) progress);
            // Listener is removed again in onFragmentPause, so only the resumed page's player
            // reports here.
            videoPlayer.addListener(this);
            if (needVideoAutoPlay()) {
                videoPlayer.play();
            }
        } else if (fragment instanceof ImagePreviewFragment) {
            shareOrDownloadBtn.setVisibility(View.VISIBLE);
            videoPlayer = null;
            imageAction.setVisibility(View.VISIBLE);
            videoControl.setVisibility(View.GONE);
        } else {
            shareOrDownloadBtn.setVisibility(View.VISIBLE);
            videoPlayer = null;
            imageAction.setVisibility(View.GONE);
            videoControl.setVisibility(View.GONE);
        }

        // updates preview view
        FileItem previewFile = getPreviewFile(viewPager.getCurrentItem());
        if (previewFile == null) {
            return;
        }
        if (previewFile.isRemote()) {
            // hide image actions on remote files
            imageAction.setVisibility(View.GONE);
        }
        // A remote file that is not the current photo gets a download button; every other file
        // gets share.
        if (previewFile.isRemote() && !previewFile.isCurrentPhoto()) {
            shareOrDownloadBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_download_btn_selector_light_gray));
            shareOrDownloadBtn.setOnClickListener(v -> {
                FileManager.getInstance().downloadRemoteFile(previewFile);
            });
            // Rebinding only when the file changes avoids stacking a second observer each time the
            // same page resumes.
            if (boundFile != previewFile) {
                if (boundFile != null && downloadProgressObserver != null) {
                    boundFile.getDownloadProgress().removeObserver(downloadProgressObserver);
                }
                boundFile = previewFile;
                // A null value hides the indicator; otherwise 42 shows as "42%" and fills the
                // circle to 42.
                downloadProgressObserver = progress -> {
                    if (progress != null) {
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadProgressText.setText(String.format(Locale.getDefault(), "%d%%", progress));
                        downloadProgressCircle.setProgress(progress);
                    } else {
                        downloadProgress.setVisibility(View.GONE);
                    }
                };
                // Observed with the activity as lifecycle owner, so updates arrive only while it
                // is started and the observer is dropped when it is destroyed.
                boundFile.getDownloadProgress().observe(this, downloadProgressObserver);
            }
        } else {
            // The previous remote file's download progress is no longer drawn over this page.
            if (boundFile != null && downloadProgressObserver != null) {
                boundFile.getDownloadProgress().removeObserver(downloadProgressObserver);
            }
            boundFile = null;
            downloadProgress.setVisibility(View.GONE);
            shareOrDownloadBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_share_btn_selector_light_gray));
            shareOrDownloadBtn.setOnClickListener(v -> {
                shareFile(previewFile);
            });
        }
        Log.d(TAG, "onFragmentResume");
    }

    @Override
    public void onFragmentPause(FilePreviewFragment fragment) {
        // unbinds preview fragment
        if (fragment instanceof VideoPreviewFragment) {
            ExoPlayer player = ((VideoPreviewFragment) fragment).getPlayer();
            player.pause();
            player.removeListener(this);
        }
        Log.d(TAG, "onFragmentPause");
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            // The bar's maximum is set once the player reports it is ready.
            videoSeekBar.setMax(MAX_PROGRESS);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Swaps the play/pause icon and starts or stops the update loop; post runs the first
        // update at once instead of waiting 100 ms.
        if (videoPlayer != null) {
            if (isPlaying) {
                videoPlayBtn.setImageResource(R.drawable.toolbar_video_pause_btn_selector);
                updateHandler.post(updateRunnable); // Start updating
            } else {
                videoPlayBtn.setImageResource(R.drawable.toolbar_video_play_btn_selector);
                updateHandler.removeCallbacks(updateRunnable); // Stop updating if not playing
            }
            // Update progress
            long progress = MAX_PROGRESS * videoPlayer.getCurrentPosition() / videoPlayer.getDuration();
            videoSeekBar.setProgress((int) progress);
        }
    }

    /**
     * Builds the menu per file. For a video, group 0 holds download or share and group 1 holds
     * speed, then group becomes 2 so info, archive/delete and open follow in groups 2, 3 and 4;
     * for other files they use 0, 1 and 2.
     */
    private void showPopupMenu(View view) {
        int position = viewPager.getCurrentItem();
        FileItem previewFile = getPreviewFile(position);
        if (previewFile == null) {
            Log.w(TAG, "showPopupMenu: invalid file item");
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();
        int group = 0;
        // video control group
        if (Utils.isVideoFile(previewFile.getMimeType())) {
            if (previewFile.isRemote() && !previewFile.isCurrentPhoto()) {
                menu.add(group, R.id.download_file, 0,
                        getString(R.string.menu_download_file)).setIcon(R.drawable.ic_menu_download);
            } else {
                menu.add(group, R.id.share_file, 0,
                        getString(R.string.menu_share_file)).setIcon(R.drawable.ic_menu_share);
            }
            menu.add(group + 1, R.id.set_video_speed, 0, getString(R.string.menu_set_video_speed))
                    .setIcon(R.drawable.ic_menu_speed);
            group = 2;
        }

        // file information group
        menu.add(group, R.id.file_information, 0, getString(R.string.menu_file_info))
                .setIcon(R.drawable.ic_menu_info_disabled).setEnabled(false);

        // owner file group (archive/delete)
        if (previewFile.isCurrentPhoto()) {
            menu.add(group + 1, R.id.archive_file, 0, getString(R.string.menu_archive_file))
                    .setIcon(R.drawable.ic_menu_archive);
        } else {
            menu.add(group + 1, R.id.delete_file, 0, getString(R.string.menu_delete_file))
                    .setIcon(R.drawable.ic_menu_delete);
        }

        // local files group
        if (!previewFile.isRemote()) {
            menu.add(group + 2, R.id.open_in_other_apps, 0, getString(R.string.menu_open_in_other_apps))
                    .setIcon(R.drawable.ic_menu_apps);
        }

        // handle clicks
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.download_file) {
                FileManager.getInstance().downloadRemoteFile(previewFile);
                return true;
            } else if (item.getItemId() == R.id.share_file) {
                shareFile(previewFile);
                return true;
            } else if (item.getItemId() == R.id.set_video_speed) {
                showVideoSpeedPopupMenu(view);
                return true;
            } else if (item.getItemId() == R.id.file_information) {
                return true;
            } else if (item.getItemId() == R.id.archive_file) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.archive_file_prompt_title));
                builder.setMessage(getString(R.string.archive_file_prompt_message, getString(R.string.archive_file_description)));
                builder.setPositiveButton(R.string.confirm_agree, (dialog, which) -> {
                    archiveFile(position);
                });
                builder.setNegativeButton(R.string.confirm_disagree, (dialog, which) -> {
                    dialog.dismiss();
                });
                // Not cancelable, so the dialog closes only through one of its two buttons.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The confirm button is tinted red after show(), when the dialog's buttons exist.
                button.setTextColor(ContextCompat.getColor(this, R.color.red_700));
                return true;
            } else if (item.getItemId() == R.id.delete_file) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String msg = getString(R.string.delete_file_prompt_message, previewFile.getName());
                ResourceSet owner = previewFile.getOwner();
                if (owner != null) {
                    // A photo-backup owner prepends the archive warning only for archived photos;
                    // a local-file owner prepends the sync warning, naming the owner, when its
                    // status is not NONE.
                    if (owner.getType() == ResourceType.PHOTO_BACKUP) {
                        msg = previewFile.isArchivePhoto() ?
                                (getString(R.string.delete_archive_file_prompt) + "\n" + msg) : msg;
                    } else if (owner.getType() == ResourceType.LOCAL_FILE) {
                        if (owner.getStat() != ResourceStatus.NONE) {
                            msg = getString(R.string.delete_sync_file_prompt, owner.getName()) + "\n" + msg;
                        }
                    }
                }
                builder.setTitle(getString(R.string.delete_file_prompt_title));
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.confirm_agree, (dialog, which) -> {
                    deleteFile(position);
                });
                builder.setNegativeButton(R.string.confirm_disagree, (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(ContextCompat.getColor(this, R.color.red_700));
                return true;
            } else if (item.getItemId() == R.id.open_in_other_apps) {
                startReadActivity();
                return true;
            }
            return false;
        });
        Utils.displayPopupMenuIcon(popupMenu);
        popupMenu.show();
    }

    /**
     * Does nothing unless the bound page is a video page.
     */
    private void setVideoAutoPlay(boolean autoPlay) {
        if (previewFragment != null) {
            if (previewFragment instanceof VideoPreviewFragment) {
                ((VideoPreviewFragment) previewFragment).setAutoPlay(autoPlay);
            }
        }
    }

    private boolean needVideoAutoPlay() {
        if (previewFragment != null) {
            if (previewFragment instanceof VideoPreviewFragment) {
                return ((VideoPreviewFragment) previewFragment).isAutoPlay();
            }
        }
        return false;
    }

    /**
     * Exact float matches only recognise the speeds this activity sets; any other speed falls back
     * to the 1.0 item.
     */
    private MenuItem getCurrentSpeedItem(Menu menu) {
        MenuItem current = menu.findItem(R.id.speed_1_0);
        PlaybackParameters params = videoPlayer.getPlaybackParameters();
        if (params.speed == 0.5f) current = menu.findItem(R.id.speed_0_5);
        else if (params.speed == 0.75f) current = menu.findItem(R.id.speed_0_75);
        else if (params.speed == 1.25f) current = menu.findItem(R.id.speed_1_25);
        else if (params.speed == 1.5f) current = menu.findItem(R.id.speed_1_5);
        else if (params.speed == 2.0f) current = menu.findItem(R.id.speed_2_0);
        return current;
    }

    /**
     * The menu is inflated fresh each time, and the current speed is marked with a dot; a click
     * clears that mark, applies the chosen speed (1.0 for any unmatched item) and marks the
     * clicked item.
     */
    private void showVideoSpeedPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.video_speed_menu_popup, menu);
        MenuItem currentSelected = getCurrentSpeedItem(menu);
        currentSelected.setIcon(R.drawable.circle_black_12);
        popupMenu.setOnMenuItemClickListener(item -> {
            currentSelected.setIcon(R.drawable.transparent_12);
            if (item.getItemId() == R.id.speed_0_5) {
                videoPlayer.setPlaybackParameters(new PlaybackParameters(0.5f));
            } else if (item.getItemId() == R.id.speed_0_75) {
                videoPlayer.setPlaybackParameters(new PlaybackParameters(0.75f));
            } else if (item.getItemId() == R.id.speed_1_25) {
                videoPlayer.setPlaybackParameters(new PlaybackParameters(1.25f));
            } else if (item.getItemId() == R.id.speed_1_5) {
                videoPlayer.setPlaybackParameters(new PlaybackParameters(1.5f));
            } else if (item.getItemId() == R.id.speed_2_0) {
                videoPlayer.setPlaybackParameters(new PlaybackParameters(2.0f));
            } else {
                videoPlayer.setPlaybackParameters(new PlaybackParameters(1.0f));
            }
            item.setIcon(R.drawable.circle_black_12);
            return true;
        });
        Utils.displayPopupMenuIcon(popupMenu);
        popupMenu.show();
    }

    /**
     * Archiving deletes only the local copy at the current photo path; the item is then flagged
     * deleted and dropped from the list, or an error toast is shown if the path is empty or
     * deletion fails.
     */
    private void archiveFile(int position) {
        List<FileItem> previews = FileManager.getInstance().getPreviews();
        if (previews == null || previews.size() <= position) {
            Toast.makeText(this, "文件归档失败, 无效的索引", Toast.LENGTH_LONG).show();
            return;
        }
        FileItem file = previews.get(position);
        String localPath = file.getCurrentPhotoLocalPath();
        if (!Utils.isNullOrEmpty(localPath) && new FileItem(localPath, null).delete()) {
            file.setDeleted(true);
            if (previews.size() > 1) {
                // After removal the adapter is detached and reattached so every page rebinds; the
                // position is clamped, e.g. with 5 items deleting index 4 leaves 4 and moves to 3,
                // while deleting index 2 stays at 2 and shows the next item.
                previews.remove(position);
                adapter.notifyItemRemoved(position);
                viewPager.setAdapter(null);
                viewPager.setAdapter(adapter);
                if (position >= previews.size()) {
                    viewPager.setCurrentItem(previews.size() - 1, false);
                } else {
                    viewPager.setCurrentItem(position, false);
                }
            } else {
                // Removing the only remaining item closes the preview instead of leaving an empty
                // pager.
                finish();
            }
            Log.d(TAG, "archive file '" + file.getName() + "' position: " + position);
        } else {
            Toast.makeText(this, "本地文件删除失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the file itself; nothing changes if the index is out of range or deletion fails,
     * each case with its own toast.
     */
    private void deleteFile(int position) {
        List<FileItem> previews = FileManager.getInstance().getPreviews();
        if (previews == null || previews.size() <= position) {
            Toast.makeText(this, "文件删除失败, 无效的索引", Toast.LENGTH_LONG).show();
            return;
        }
        FileItem file = previews.get(position);
        if (!file.delete()) {
            Toast.makeText(this, "文件删除失败", Toast.LENGTH_LONG).show();
            return;
        }
        ResourceSet set = file.getOwner();
        // For an archived photo the owner's archive count drops by one, floored at 0 (3 becomes 2,
        // 0 stays 0), the current count is written back unchanged, and the info text is rebuilt
        // from both.
        if (file.isArchivePhoto() && set != null) {
            long curr = set.getCurrent();
            long archive = set.getArchive() - 1;
            if (archive <= 0) {
                archive = 0;
            }
            set.setCurrent(curr);
            set.setArchive(archive);
            set.setInfo(getString(R.string.photo_backup_info, curr, archive));
        }
        file.setDeleted(true);
        // Same pager rebuild and index clamping as archiveFile, finishing when the last item is
        // removed.
        if (previews.size() > 1) {
            previews.remove(position);
            adapter.notifyItemRemoved(position);
            viewPager.setAdapter(null);
            viewPager.setAdapter(adapter);
            if (position >= previews.size()) {
                viewPager.setCurrentItem(previews.size() - 1, false);
            } else {
                viewPager.setCurrentItem(position, false);
            }
        } else {
            finish();
        }
        Log.d(TAG, "delete file '" + file.getName() + "' position: " + position);
    }

    /**
     * A current photo is shared through a new FileItem built from its local path; every other file
     * is passed as it is.
     */
    private void shareFile(FileItem file) {
        // show share dialog
        FileDropDialogFragment dialog = new FileDropDialogFragment(this,
                file.isCurrentPhoto() ? new FileItem(file.getCurrentPhotoLocalPath(), null) : file);
        dialog.show(getSupportFragmentManager(), FileDropDialogFragment.TAG);
    }

    /**
     * Opens the current file in another app through a FileProvider content URI with a read grant
     * and an app chooser; it returns silently when there is no item or no backing File.
     */
    private void startReadActivity() {
        FileItem file = getPreviewFile(viewPager.getCurrentItem());
        if (file == null) {
            return;
        }
        File rawFile = file.getFile();
        if (rawFile == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, Utils.getFileProviderAuthority(), rawFile);
        Intent readIntent = new Intent(Intent.ACTION_VIEW);
        readIntent.setDataAndType(uri, file.getMimeType());
        readIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(readIntent, getResources().getString(R.string.app_chooser_title)));
    }

    /**
     * Like startReadActivity but with ACTION_EDIT, both read and write grants, and no chooser.
     */
    private void startEditActivity() {
        FileItem file = getPreviewFile(viewPager.getCurrentItem());
        if (file == null) {
            return;
        }
        File rawFile = file.getFile();
        if (rawFile == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, Utils.getFileProviderAuthority(), rawFile);
        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        editIntent.setDataAndType(uri, file.getMimeType());
        editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(editIntent);
    }

    /**
     * Returns null when the list is null or the position is past its end, letting callers skip the
     * action instead of failing.
     */
    private FileItem getPreviewFile(int position) {
        List<FileItem> previews = FileManager.getInstance().getPreviews();
        if (previews != null && previews.size() > position) {
            return previews.get(position);
        }
        return null;
    }
}
