/*
 * Shows one book page as an image and lays three kinds of views over it. Read-along areas
 * (AreaView) play a voice clip and may show a translation tip. Server media points (MultiView)
 * hold audio, video, image or downloadable links. The user's own items are kept in MultiItemStore
 * and can be opened, dragged, or dropped on the activity's delete button. Points are requested
 * only after the page image loads, because every overlay is placed at the server coordinate times
 * scaleX/scaleY plus contentTop. Audio starts on the activity's executor through MediaPlayerUtils,
 * and its listeners post codes to uiHandler, which updates the shared controls, highlight and tip
 * window and runs the repeat modes; those controls come from DianXActivity in onCreateView, so
 * that activity must host the fragment.
 */
package com.renvevik.android.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.activity.FloatActivity;
import com.renvevik.android.activity.ImagePreviewActivity;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.TakePhoto;
import com.renvevik.android.activity.WebActivity;
import com.renvevik.android.data.DownloadTask;
import com.renvevik.android.data.DownloadManager;
import com.renvevik.android.data.DownloadState;
import com.renvevik.android.data.DownloadCallback;
import com.renvevik.android.data.MultiItemStore;
import com.renvevik.android.entry.DianXPage;
import com.renvevik.android.entry.DianduPoint;
import com.renvevik.android.entry.DianduPointBase;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.MultiItem;
import com.renvevik.android.entry.MyBookPage;
import com.renvevik.android.entry.XPInfoBase;
import com.renvevik.android.entry.XPointBase;
import com.renvevik.android.entry.XPoints;
import com.renvevik.android.utils.BookCipher;
import com.renvevik.android.utils.CacheUtils;
import com.renvevik.android.utils.FileOpener;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.utils.PreferenceHelper;
import com.renvevik.android.utils.ScreenUtils;
import com.renvevik.android.utils.ScreenshotUtils;
import com.renvevik.android.utils.StorageUtils;
import com.renvevik.android.widget.ArcMenu;
import com.renvevik.android.widget.AreaView;
import com.renvevik.android.widget.AudioView;
import com.renvevik.android.widget.MultiView;
import com.renvevik.android.utils.UriUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Acts as its own click, long-click and touch listener. A tap on a user item goes to onClick, and
 * a long press arms onTouch for dragging that item. Touches on the root layout, registered in
 * initPageImage, either remove an open text popup or toggle the menus.
 */
@ContentView(R.layout.book_single_page)
public class BookDianXPageDrawFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Item side as a fraction of the page bitmap's shorter side; a 1200x1600 bitmap gives
     * itemWidth 1200*0.075 = 90 px.
     */
    public static final double MARGIN_RATIO = 0.075;
    /**
     * Height-to-width ratio for user items and for the default point size; a width of 90 gives
     * 90*1.214 = 109.26, truncated to 109.
     */
    public static final double HEIGHT_RATIO = 1.214;
    /**
     * A server point whose width equals this exactly, or is 0, is drawn at defaultItemWidth x
     * defaultItemHeight instead of its scaled size.
     */
    public static final double DEFAULT_ITEM_WIDTH_DP = 79.64;
    /**
     * Codes handled by uiHandler; each value is distinct, so removeMessages for one code never
     * cancels another.
     */
    private static final int MSG_PAGE_RESET = 1;
    private static final int MSG_CLEAR_ICONS = 8;
    private static final int MSG_SHOW_PLAY_ICON = 9;
    private static final int MSG_UPDATE_PROGRESS = 10;
    private static final int MSG_SHOW_POPUP_DROP = 3;
    private static final int MSG_SHOW_POPUP_AT = 4;
    private static final int MSG_PLAY_VOICE = 5;
    private static final int MSG_PLAY_POINT = 6;
    private static final int MSG_RESET_POINT = 7;
    private static int sRequestCounter;
    private static final int MSG_REFRESH = 2;
    private static final int MSG_PLAY_NEXT = 11;
    private static final int MSG_STOP_PLAYBACK = 12;
    private static final int MSG_PLAY_FINISHED = 13;
    private static final int MSG_PLAY_ERROR = 14;
    private static final String LOG_TAG = "BookDianXPageDrawFragme";
    /**
     * Request code for the storage permission asked for before opening a user item; the grant
     * listener opens clickedView only for this code.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 998;
    /**
     * Screen x of the root layout, captured in onStart.
     */
    public static int sScreenLeft;
    /**
     * Request codes handed to the login flow in checkLogin; the login result returns to the host
     * activity, not to this fragment.
     */
    public static final int REQUEST_LOGIN_DIANDU = 109;
    public static final int REQUEST_LOGIN_XPOINT = 110;
    public static final int REQUEST_LOGIN_CUSTOM = 111;
    public static final int REQUEST_LOGIN_BOOK = 112;
    public static final int REQUEST_CAPTURE_VIDEO = 113;
    public static final int REQUEST_CAPTURE_PHOTO = 114;
    public static final int REQUEST_RECORD_AUDIO = 115;
    public static final int REQUEST_PICK_VIDEO = 116;
    /**
     * User item types, stored in MultiItem and used to index itemIconIds and itemBackgroundIds, so
     * they must stay within 0..5.
     */
    public static final int TYPE_TEXT = 0;
    /**
     * Used as runtime permission request codes, which requestPermission maps to dialogs.
     * ACTION_CAMERA and ACTION_TAKE_PHOTO also serve as activity result codes.
     */
    public static final int ACTION_CAMERA = 1;
    public static final int REQUEST_PICK_FILE = 10;
    public static final int ACTION_RECORD_AUDIO = 2;
    public static final int REQUEST_PICK_AUDIO = 20;
    public static final int ACTION_TAKE_PHOTO = 3;
    public static final int REQUEST_PICK_IMAGE = 30;
    /**
     * TYPE_WEB shares 4 with TYPE_LINK and TYPE_DOCUMENT shares 5 with TYPE_PPT, so an item
     * created as TYPE_LINK in showLinkInputDialog opens through the TYPE_WEB case of openItem.
     */
    public static final int TYPE_WEB = 4;
    public static final int TYPE_DOCUMENT = 5;
    /**
     * Server x-points in addDianxItemView use a different numbering: 1 audio, 2 video, 3 image and
     * TYPE_LINK for downloads. TYPE_VIDEO here therefore does not describe a server point of type
     * 1.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_LINK = 4;
    public static final int TYPE_PPT = 5;
    public static final String RESULT_PATH_KEY = "result_path";
    /**
     * Screenshot taken by openFloatVideo just before FloatActivity starts; being static, it
     * outlives this fragment and is replaced on each video open.
     */
    public static Bitmap sPageScreenshot;
    /**
     * The area tapped or being played. resetSelectedArea returns its border to
     * point_border_selector, and playPointAt replaces it with the area of the point it plays.
     */
    public AreaView selectedArea;
    private DianXPage dianXPage;
    private MultiView leftItemView;
    private MultiView rightItemView;
    /**
     * Starts true because the arc menu and toolbar are shown at first; each toggleMenu call flips
     * it.
     */
    private boolean menuVisible = true;
    /**
     * Set in onPause and cleared at the end of onStart; while it is true, the popup handler cases
     * neither show nor register the tip window.
     */
    private boolean paused;
    private DianXActivity activity;
    private Context context;
    /**
     * Listener for read-along point audio. Every state change posts MSG_PLAY_ERROR, which
     * dismisses the tip, resets the border and hides the controls. Only an ended playback also
     * posts MSG_PLAY_NEXT, which runs afterwards and may restart playback and show the controls
     * again.
     */
    private MediaPlayerUtils.PlaybackListener pointAudioListener = new MediaPlayerUtils.PlaybackListener() {
        @Override
        public void onProgress(int progress) {
            // Progress travels in arg1 through uiHandler, so the bar is updated on the handler's
            // thread and not on whatever thread the player reports from.
            Message message = uiHandler.obtainMessage();
            message.what = MSG_UPDATE_PROGRESS;
            message.arg1 = progress;
            uiHandler.sendMessage(message);
        }

        @Override
        public void onStateChanged(boolean playEnded) {
            uiHandler.sendEmptyMessage(MSG_PLAY_ERROR);
            if (playEnded) {
                uiHandler.sendEmptyMessage(MSG_PLAY_NEXT);
            }
        }
    };
    /**
     * Listener for user-item and server audio. Any state change posts MSG_PLAY_FINISHED, which
     * clears the animation, hides the controls and zeroes the bar; it never advances to another
     * clip.
     */
    private MediaPlayerUtils.PlaybackListener pageAudioListener = new MediaPlayerUtils.PlaybackListener() {
        @Override
        public void onProgress(int progress) {
            Message message = uiHandler.obtainMessage();
            message.what = MSG_UPDATE_PROGRESS;
            message.arg1 = progress;
            uiHandler.sendMessage(message);
        }

        @Override
        public void onStateChanged(boolean playEnded) {
            Log.d(LOG_TAG, "dianxCallBack  playEnd: ");
            uiHandler.sendEmptyMessage(MSG_PLAY_FINISHED);
        }
    };
    /**
     * Link downloads are saved as storageDir followed by the URL's last path segment. A URL ending
     * in /files/unit1.pdf saves to storageDir + "unit1.pdf", so two links with the same file name
     * share one path.
     */
    String storageDir = StorageUtils.getRootPath();
    /**
     * On any state change, posts MSG_SHOW_PLAY_ICON, which sets playIconView to play_start.
     */
    private MediaPlayerUtils.PlaybackListener playStartedListener = new MediaPlayerUtils.PlaybackListener() {
        @Override
        public void onProgress(int i) {

        }

        @Override
        public void onStateChanged(boolean b) {
            uiHandler.sendEmptyMessage(MSG_SHOW_PLAY_ICON);
        }
    };
    public TextView stopButton;
    public TextView playButton;
    public ImageView playIconView;
    public boolean isLoadingPage = false;
    /**
     * On any state change, posts MSG_PLAY_NEXT, the same step the point listener takes when a clip
     * ends.
     */
    private MediaPlayerUtils.PlaybackListener playNextListener = new MediaPlayerUtils.PlaybackListener() {
        @Override
        public void onProgress(int i) {

        }

        @Override
        public void onStateChanged(boolean b) {
            uiHandler.sendEmptyMessage(MSG_PLAY_NEXT);
        }
    };
    private MyBookPage book;
    private PopupWindow tipPopup;
    private ArcMenu arcMenu;
    private ImageView playAnimView;
    /**
     * pointIndex is the tapped point's position in dianduPoints. currentPointIndex starts there
     * and moves forward in repeat mode 2. playCount counts finished plays for repeat mode 1 and is
     * reset on each tap.
     */
    private int pageIndex;
    private int pointIndex;
    private int layoutOffsetX;
    private int layoutOffsetY;
    private int currentPointIndex;
    private int playCount;
    /**
     * True from the moment playPointAt starts a point until MSG_PLAY_NEXT or MSG_STOP_PLAYBACK.
     * MSG_PLAY_NEXT clears it, then checks whether a replay set it again.
     */
    private boolean isPlaying;
    private View playStateView;
    private View toolbarView;
    private int pagePosition;
    private View popupView;
    /**
     * Persistent store of user items, queried by the current book id and pagePosition.
     */
    private MultiItemStore itemStore;
    /**
     * The activity's delete button; it is shown only while an item is being dragged, and releasing
     * inside its bounds deletes the item.
     */
    private Button confirmButton;
    private MultiView playingItemView;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. Every playback listener posts here instead of touching views directly.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Popups shown here are added to the activity's shared list, so showPointPopup can
            // dismiss every open tip, on any page, before showing a new one.
            List<PopupWindow> popupWindows;
            if (activity != null) {
                popupWindows = activity.popupWindows;
            } else {
                popupWindows = null;
            }
            switch (msg.what) {
                // No break follows, so a refresh also runs the drop-down popup branch below.
                case MSG_REFRESH:
                    rootLayout.invalidate();
                case MSG_SHOW_POPUP_DROP:
                    // showPointPopup sets anchorView before sending this message; nothing is shown
                    // once the fragment is paused.
                    if (anchorView != null && !paused) {
                        // A window still showing is dismissed first, so the new show call
                        // positions it at the current anchor.
                        if (tipWindow != null && tipWindow.isShowing()) {
                            tipWindow.dismiss();
                        }
                        tipWindow.showAsDropDown(anchorView, 0, 0);
                    }
                    if (popupWindows != null && !paused) {
                        popupWindows.add(tipWindow);
                    }
                    break;
                case MSG_SHOW_POPUP_AT:
                    if (anchorView != null && !paused) {
                        if (tipWindow != null && tipWindow.isShowing()) {
                            tipWindow.dismiss();
                        }
                        // Used when the area sits too close to the screen bottom: the upward
                        // layout is placed at the area's own x and y inside rootLayout.
                        tipWindow.showAtLocation(rootLayout, Gravity.NO_GRAVITY, (int) anchorView.getX(), (int) anchorView.getY());
                    }
                    if (popupWindows != null && !paused) {
                        popupWindows.add(tipWindow);
                    }
                    break;
                // Sent 100 ms after a tap; earlier pending copies are removed, so quick repeated
                // taps play only the last area.
                case MSG_PLAY_POINT:
                    playPointAt(pointIndex);
                    break;
                case MSG_RESET_POINT:
                    dismissTipWindow();
                    resetSelectedArea();
                    break;
                case MSG_CLEAR_ICONS:
                    clearPlayingIcons();
                    break;
                case MSG_SHOW_PLAY_ICON:
                    playIconView.setImageResource(R.mipmap.play_start);
                    break;
                case MSG_UPDATE_PROGRESS:
                    playProgressBar.setProgress(msg.arg1);
                    break;
                // Runs when a point clip ends. Repeat mode 1 replays the same point while
                // playCount is below 3. After a tap playCount is 0; the first end makes it 1 and
                // replays, the second makes it 2 and replays, and the third makes it 3 and stops,
                // three plays in all. Repeat mode 2 moves to the next index; past the last point
                // playPointAt starts nothing, so isPlaying stays false and the area resets. Other
                // modes stop.
                case MSG_PLAY_NEXT:
                    isPlaying = false;
                    playCount++;
                    if (DianXActivity.repeatMode == 1) {
                        if (playCount < 3) {
                            playPointAt(currentPointIndex);
                        }
                    } else if (DianXActivity.repeatMode == 2) {
                        currentPointIndex++;
                        playPointAt(currentPointIndex);
                    }
                    // Stops the animation of the item marked as playing and gives it back the
                    // audio item icon at itemIconIds[2].
                    if (playingItemView != null) {
                        AnimationDrawable animation = (AnimationDrawable) playingItemView.getDrawable();
                        if (animation != null) {
                            animation.stop();
                        }
                        playingItemView.setImageResource(itemIconIds[2]);
                        playingItemView = null;
                    }
                    // A point started again above keeps its highlight and its tip.
                    if (isPlaying) {
                        break;
                    }
                    // With no break here, execution continues into MSG_STOP_PLAYBACK, which
                    // repeats the reset and clears isPlaying.
                    dismissTipWindow();
                    resetSelectedArea();
                case MSG_STOP_PLAYBACK:
                    isPlaying = false;
                    dismissTipWindow();
                    resetSelectedArea();
                    break;
                // Posted by pageAudioListener for user and server audio; it leaves the tip and the
                // highlight untouched.
                case MSG_PLAY_FINISHED:
                    removePlayAnimation();
                    hidePlayControls();
                    playProgressBar.setProgress(0);
                    break;
                // Posted on every point state change, ahead of any MSG_PLAY_NEXT, so the controls
                // hide whenever a point clip ends or fails.
                case MSG_PLAY_ERROR:
                    dismissTipWindow();
                    resetSelectedArea();
                    hidePlayControls();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared by every AreaView. The area's pid must exist in pointIndexById, which the point
     * loaders fill. Playback is deferred by POINT_DELAY_MS, so a burst of taps collapses into one
     * start.
     */
    private View.OnClickListener pointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedArea = (AreaView) v;
            playCount = 0;
            pointIndex = pointIndexById.get(selectedArea.getPid());
            currentPointIndex = pointIndex;
            uiHandler.removeMessages(MSG_PLAY_POINT);
            uiHandler.sendEmptyMessageDelayed(MSG_PLAY_POINT, POINT_DELAY_MS);
        }
    };


    /**
     * Delay used both for point playback after a tap and for showing the tip window.
     */
    private static final int POINT_DELAY_MS = 100;
    /**
     * Offsets that pull popup placement back from an area's top-right corner; showPointPopup
     * applies them through its margin rules.
     */
    private int popupMarginX = DensityUtil.dip2px(30);
    private int popupMarginY = DensityUtil.dip2px(30);

    public static AreaView sSelectedArea;

    /**
     * Points of this page in playback order. pointIndexById stores each point's position in the
     * response list, which matches its position here only if this list was empty before the
     * response was appended.
     */
    private List<DianduPoint> dianduPoints = new ArrayList<>();

    private Map<Integer, Integer> pointIndexById = new HashMap<>();
    /**
     * User item views currently added to rootLayout; refreshItems removes them all and rebuilds
     * the list from the store.
     */
    private List<MultiView> itemViews = new ArrayList<>();
    private List<AreaView> areaViews = new ArrayList<>();
    private String pendingPath = "";
    @ViewInject(R.id.viewPagerText)
    TextView pageTextView;
    @ViewInject(R.id.book_page_image)
    ImageView pageImageView;
    @ViewInject(R.id.progress)
    public ProgressBar loadingProgress;
    @ViewInject(R.id.root_view)
    FrameLayout rootLayout;
    /**
     * Translation tip for the area being played; showPointPopup builds a new window each time
     * translation is on.
     */
    public PopupWindow tipWindow;

    /**
     * Screen pixels per page-bitmap pixel, set when the page image loads, and every server
     * coordinate is multiplied by these. They stay 0 until then, which is why points are requested
     * only after the image arrives.
     */
    public float scaleX;
    public float scaleY;
    ImageOptions.Builder imageOptionsBuilder;
    /**
     * Size of user items; it starts at 30x40 dp, and initPageImage replaces it using the page
     * bitmap.
     */
    private int itemWidth = DensityUtil.dip2px(30);
    private int itemHeight = DensityUtil.dip2px(40);
    /**
     * Bounds of the delete button, taken from getX/getY and its size. They are refreshed on each
     * drag move and compared with the finger's raw coordinates.
     */
    private float confirmLeft;
    private float confirmTop;
    private float confirmRight;
    private float confirmBottom;
    private View anchorView;
    private FrameLayout.LayoutParams popupLayoutParams;
    /**
     * Y of the page image inside rootLayout; it is added to every scaled point y so the overlays
     * line up with the image.
     */
    private int contentTop;
    private int bitmapWidth;
    private int bitmapHeight;
    private List<MultiView> pointViews = new ArrayList<>();
    private Rect tempRect;
    private int pageScrollOffset;
    private String urlBase;
    private String xPointUrlBase;
    /**
     * The activity's executor; every MediaPlayerUtils.play call here runs on it.
     */
    private ExecutorService audioExecutor;
    private List<MultiView> playingIconViews;
    /**
     * Maps a point id to its AreaView, so playPointAt can highlight the area of whichever point it
     * plays, including one reached by advancing.
     */
    private Map<Integer, AreaView> areaViewsById;
    private DownloadManager downloadManager;
    private List<DownloadTask> downloadTasks;
    /**
     * Download tasks keyed by URL. onCreateView seeds them from the manager's existing tasks, so a
     * finished link shows its link icon when the page is rebuilt.
     */
    private Map<String, DownloadTask> downloadTaskMap;

    private ProgressBar playProgressBar;
    /**
     * Set when the user pauses through playButton. The next clip start on the executor stops the
     * paused player first, then clears this flag.
     */
    private boolean resumePending;
    /**
     * Area views that setPointsEnabled toggles; each points response creates a new list before
     * adding views.
     */
    private List<View> enabledViews;
    /**
     * Type and resource id of the last loadPoints request, returned by the getters below.
     */
    private int resType;
    private int resId;


    /**
     * The page is stored as a Serializable under the key "data" and read back in initPageImage.
     */
    public static BookDianXPageDrawFragment newInstance(DianXPage dianXPage) {
        BookDianXPageDrawFragment fragment = new BookDianXPageDrawFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", dianXPage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the tip for an area and schedules what follows, after first dismissing every popup
     * registered on the activity. With translation on and non-empty text, the layout depends on
     * the room below the area. More than 100 dp under the area's bottom uses pop_layout as a
     * drop-down; otherwise pop_layout_up appears at the area's position. With screenHeight 1920,
     * viewY 1700 and height 150, only 70 px remain, so the upward layout is used.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showPointPopup(AreaView view, String text) {
        DianXActivity activity = (DianXActivity) getActivity();
        if (activity != null) {
            List<PopupWindow> popupWindows = activity.popupWindows;
            if (popupWindows != null) {
                for (PopupWindow popupWindow : popupWindows) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            }
        }
        anchorView = view;
        int viewRightX = (int) view.getX() + view.getWidth();
        int viewY = (int) view.getY();
        int viewHeight = view.getHeight();
        if (text != null && !TextUtils.isEmpty(text)) {
            if (DianXActivity.translateOn) {

                View popupView = null;
                if (MainActivity.screenHeight - viewY - viewHeight > DensityUtil.dip2px(100)) {
                    popupView = LayoutInflater.from(context).inflate(R.layout.pop_layout, null);
                } else {
                    popupView = LayoutInflater.from(context).inflate(R.layout.pop_layout_up, null);
                }
                TextView textView = (TextView) popupView.findViewById(R.id.pop_text);
                textView.setText(text);
                tipWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                tipWindow.setFocusable(false);
                tipWindow.setOutsideTouchable(true);
                tipWindow.setBackgroundDrawable(new BitmapDrawable());
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                if (MainActivity.screenHeight - viewY - viewHeight > DensityUtil.dip2px(100)) {
                    uiHandler.removeMessages(MSG_SHOW_POPUP_DROP);
                    uiHandler.sendEmptyMessageDelayed(MSG_SHOW_POPUP_DROP, POINT_DELAY_MS);
                } else {
                    uiHandler.removeMessages(MSG_SHOW_POPUP_AT);
                    uiHandler.sendEmptyMessageDelayed(MSG_SHOW_POPUP_AT, POINT_DELAY_MS);
                }
            }
        }

        popupLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        playStateView = LayoutInflater.from(context).inflate(R.layout.play_state_layout, null);
        // With popupMarginX 90, a 1080 px screen and an area right edge of 1050, spaceRight is 30,
        // so marginX is 120 and leftMargin is 930. topMargin pulls up by popupMarginY only when
        // viewY is at least that large; otherwise it stays at viewY.
        int spaceRight = MainActivity.screenWidth - viewRightX;
        int marginX = spaceRight >= popupMarginX ? popupMarginX : spaceRight + popupMarginX;
        int marginY = viewY >= popupMarginY ? popupMarginY : 0;
        popupLayoutParams.leftMargin = viewRightX - marginX;
        popupLayoutParams.topMargin = viewY - marginY;
        // Any pending voice or reset message from a previous tap is cancelled before a new one is
        // scheduled.
        uiHandler.removeMessages(MSG_PLAY_VOICE);
        uiHandler.removeMessages(MSG_RESET_POINT);
        if (!TextUtils.isEmpty(view.getVoicePath())) {
            uiHandler.sendEmptyMessageDelayed(MSG_PLAY_VOICE, POINT_DELAY_MS);
        } else {
            // An area without audio clears its tip and highlight after 3 seconds.
            uiHandler.sendEmptyMessageDelayed(MSG_RESET_POINT, 3000);
        }
    }

    /**
     * 切换菜单的显示
     */
    private void toggleMenu() {
        menuVisible = !menuVisible;
        if (menuVisible) {
            arcMenu.setVisibility(View.VISIBLE);
            toolbarView.setVisibility(View.VISIBLE);
        } else {
            // An open arc menu is passed to clickMenu instead of being set to GONE here.
            if (arcMenu.isOpen()) {
                arcMenu.clickMenu();
            } else {
                arcMenu.setVisibility(View.GONE);
            }
            toolbarView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Page position used as the store key for user items; it must be set before onStart, which
     * rebuilds the items with it.
     */
    public void setPagePosition(int pagePosition) {
        this.pagePosition = pagePosition;
    }

    private void dismissTipWindow() {
        if (tipWindow != null && tipWindow.isShowing()) {
            tipWindow.dismiss();
        }
    }


    /**
     * point_border_selector is the idle border; playPointAt sets point_border_click on the area
     * being played.
     */
    private void resetSelectedArea() {
        if (selectedArea != null) {
            selectedArea.setBackgroundResource(R.drawable.point_border_selector);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for inflating popups and building overlay views in the loaders and dialogs.
        this.context = context;
    }

    /**
     * MediaStore.Video.Media.DATA and MediaStore.Images.Media.DATA are both MediaColumns.DATA, so
     * the projection and the column lookup name the same column. Returns null when the query
     * yields no row.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Video.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        cursor.close();
        return path;
    }

    public int getResType() {
        return resType;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Records the request, then asks the server for the file of a resource. Error code 0 opens the
     * returned FILE_PATH in FloatActivity, and a login-required code starts checkLogin with
     * REQUEST_LOGIN_XPOINT. Any other code shows the server's error text, while decryption or
     * parsing failures are only logged.
     */
    public void loadPoints(int type, int resId) {
        this.resId = resId;
        resType = type;
        String url = "http://www.bookserver.example/appBook/v2/loadXPoint";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("type", ""+type);
        params.addBodyParameter("resid", ""+resId);
        // Sends the session cookie from AppContext. The response body is decrypted with BookCipher
        // before Gson parses it.
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            public void handleResponse(String result) {
                try {

                    String decryptResult = BookCipher.decryptWithFallbackKey(result);
                    Log.d(LOG_TAG, "onSuccess: +" + decryptResult);
                    Gson gson = new Gson();
                    XPInfoBase infoBase = gson.fromJson(decryptResult, new TypeToken<XPInfoBase>() {
                    }.getType());
                    if (infoBase.getErrorCode() == 0) {
                        String filePath = infoBase.getObj().getFILE_PATH();
                        Intent intent = new Intent(getActivity(), FloatActivity.class);
                        intent.putExtra("extra_url", filePath);
                        startActivity(intent);
                    } else if (infoBase.getErrorCode() == DianXActivity.LOGIN_REQUIRED_CODE) {
                        checkLogin(REQUEST_LOGIN_XPOINT);
                    } else {
                        Toast.makeText(getActivity(), infoBase.getErrorInfo(), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                cex.printStackTrace();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * With no stored token, the login screen starts from the host activity with requestCode, so
     * the result reaches the activity. With a token, the activity's tokenHelper logs in again
     * using the same code.
     */
    private void checkLogin(int requestCode) {
        String token = PreferenceHelper.get(x.app(), AppContext.TOKEN_KEY, "").toString();
        if (TextUtils.isEmpty(token)) {
            Log.d(LOG_TAG, "checkLogin: isEmpty startActivityForResult");
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivityForResult(loginIntent, requestCode);
        } else {
            Log.d(LOG_TAG, "checkLogin: loginToken");
            DianXActivity activity = (DianXActivity) getActivity();
            activity.tokenHelper.loginWithToken(requestCode, activity);
        }
    }

    /**
     * Registers the activity's single permission listener, replacing any that requestPermission
     * set earlier, then asks for storage. A grant with REQUEST_STORAGE_PERMISSION opens the
     * clicked item; a denial does nothing.
     */
    private void requestStoragePermission() {
        DianXActivity activity = (DianXActivity) getActivity();
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.setOnPermissionResultListener(new DianXActivity.PermissionResultListener() {
            @Override
            public void onPermissionGranted(int requestCode) {
                switch (requestCode) {
                    case REQUEST_STORAGE_PERMISSION:
                        openItem();
                        break;
                }
            }

            @Override
            public void onPermissionDenied() {
            }
        });
        activity.requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
    }

    /**
     * The user item clicked last; onClick sets it, and openItem reads it after the permission
     * grant.
     */
    private View clickedView;

    /**
     * Opens clickedView's item by its type. Any open text popup is removed first and the item
     * views are rebuilt from the store. After that clickedView is no longer in rootLayout, but its
     * position and item are still read from it. Content starting with "content" is a content URI
     * resolved to a path; a null path skips video and image.
     */
    private void openItem() {
        if (rootLayout != null && popupView != null) {
            rootLayout.removeView(popupView);
            popupView = null;
        }
        refreshItems();
        MultiView itemView = (MultiView) clickedView;
        int xPos = (int) itemView.getX();
        int yPos = (int) itemView.getY();
        MultiItem multiItem = itemView.getItem();
        int type = multiItem.getType();
        String content = multiItem.getContent();
        switch (type) {
            // A text item shows its content in a Button placed at the item's position; the next
            // press on the root removes it in onTouch.
            case TYPE_TEXT: {
                popupView = LayoutInflater.from(getActivity()).inflate(R.layout.multi_txt_show, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                Button textView = (Button) popupView.findViewById(R.id.txt_content);
                textView.setText(content);
                textView.setBackgroundResource(R.drawable.multi_txt_bg);
                params.leftMargin = xPos;
                params.topMargin = yPos;
                rootLayout.addView(popupView, params);
                break;
            }
            case TYPE_VIDEO:
                if (content.startsWith("content")) {
                    content = UriUtils2.getPath(getActivity(), Uri.parse(content));
                }
                if (content != null) {
                    openFloatVideo(content);
                }
                break;
            case TYPE_AUDIO:
                if (!TextUtils.isEmpty(content)) {
                    if (content.startsWith("content")) {
                        content = UriUtils2.getPath(getActivity(), Uri.parse(content));
                    }
                    playAudioItem(xPos, yPos, content, itemView);
                }
                break;
            case TYPE_IMAGE:
                if (content.startsWith("content")) {
                    content = UriUtils2.getPath(getActivity(), Uri.parse(content));
                }
                if (content != null) {
                    openImagePreview(content);
                }
                break;
            // Link items are created as TYPE_LINK, which equals TYPE_WEB, so they open here in
            // WebActivity.
            case TYPE_WEB:
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("extra_url", Uri.parse(multiItem.getContent()).toString());
                startActivity(intent);
                break;
            case TYPE_DOCUMENT:
                String filePath = multiItem.getContent();
                Uri uri = Uri.parse(multiItem.getContent());
                FileOpener.open(getActivity(), filePath, uri);
                break;
        }
    }


    @Override
    public void onClick(View v) {
        Log.d(LOG_TAG, "onClick: ");
        clickedView = v;
        requestStoragePermission();
    }

    /**
     * play_stop is the background the play button shows while audio plays; its listener swaps it
     * with play_start on pause.
     */
    private void showPlayControls() {
        playProgressBar.setProgress(0);
        playProgressBar.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setBackgroundResource(R.mipmap.play_stop);
    }

    private void hidePlayControls() {
        playProgressBar.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
    }

    /**
     * Starts a user or server audio clip. MSG_STOP_PLAYBACK is posted, not run, so it resets the
     * point tip and highlight after this method returns. If the same source is already playing,
     * the controls reappear, but playback does not restart and no new animation is added.
     */
    private void playAudioItem(int xPos, int yPos, final String content, View itemView) {
        if (content != null) {
            removePlayAnimation();
            uiHandler.sendEmptyMessage(MSG_STOP_PLAYBACK);
            showPlayControls();
            // the same source that is still playing is not started again
            if (!content.equals(MediaPlayerUtils.currentSource) || !MediaPlayerUtils.isPlaying()) {
                // Playback starts off the UI thread; a clip paused through playButton is stopped
                // first, so the new clip does not resume it.
                audioExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (resumePending) {
                            MediaPlayerUtils.stop();
                        }
                        resumePending = false;
                        MediaPlayerUtils.play(content, pageAudioListener, true);
                    }
                });
                startPlayAnimation(xPos, yPos, R.drawable.audio_local_play_anim, itemView);
            }
        }
    }

    private void openFloatVideo(String content) {
        // The screenshot is taken before the new activity starts, so it shows this page.
        sPageScreenshot = ScreenshotUtils.capture(getActivity());
        Intent intent = new Intent(getActivity(), FloatActivity.class);
        intent.putExtra("extra_url", content);
        intent.putExtra("show_close", true);
        startActivity(intent);
        // Passing zero for both animations makes FloatActivity appear without a transition.
        getActivity().overridePendingTransition(0, 0);
    }

    private void openImagePreview(String content) {
        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        // A one-image list serves as both the preview list and the selection list, starting at
        // position 0 in preview-only mode.
        LocalMedia localMedia = new LocalMedia(content);
        List<LocalMedia> images = new ArrayList<>();
        images.add(localMedia);
        intent.putExtra("previewList", (ArrayList<LocalMedia>) images);
        intent.putExtra("previewSelectList", (ArrayList<LocalMedia>) images);
        intent.putExtra("position", 0);
        intent.putExtra("only_preview", true);
        intent.putExtra("no_index", true);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        v.setOnTouchListener(this);
        return true;
    }

    /**
     * Toggles the enabled state of area views and the focus and click state of server point views.
     */
    private void setPointsEnabled(boolean enabled) {
        if (enabledViews != null) {
            for (View view : enabledViews) {
                view.setEnabled(enabled);
            }
        }
        if (pointViews != null) {
            for (View pointView : pointViews) {
                pointView.setFocusable(enabled);
                pointView.setClickable(enabled);
            }
        }
    }

    /**
     * Every icon marked as playing gets the audio icon back, and the list is emptied.
     */
    private void clearPlayingIcons() {
        for (MultiView iconView : playingIconViews) {
            iconView.setImageResource(R.drawable.dianx_audio_icon);
        }
        playingIconViews.clear();
    }

    private void removePlayAnimation() {
        if (playAnimView != null) {
            rootLayout.removeView(playAnimView);
        }
    }

    /**
     * Lays an animated ImageView over the item at the given position. A MultiView whose width is 0
     * uses the default point size. animationRes must be an animation-list drawable, or the cast to
     * AnimationDrawable throws.
     */
    private void startPlayAnimation(int xPos, int yPos, int animationRes, View itemView) {
        MultiView view = (MultiView) itemView;
        int w = view.getWidthSize();
        int h = view.getHeightSize();
        if (w == 0) {
            w = defaultItemWidth;
            h = defaultItemHeight;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = xPos;
        params.topMargin = yPos;
        playAnimView = new ImageView(getActivity());
        rootLayout.addView(playAnimView, params);
        playAnimView.setImageResource(animationRes);
        AnimationDrawable drawable = (AnimationDrawable) playAnimView.getDrawable();
        drawable.start();
    }

    /**
     * Default point size, set in onCreateView to 6/80 of the screen width; 1080 px gives 81 px
     * wide and 81*1.214 = 98 px high.
     */
    private int defaultItemWidth;
    private int defaultItemHeight;

    /**
     * Adds one server point. Size and position are the server values times scaleX/scaleY, with
     * contentTop added to y; with scaleX 0.9, pX 200 and pW 100, the view is 90 px wide at x 180.
     * type must be 1..4, since it indexes pointIconIds as type - 1. The MultiView sits inside an
     * inflated RelativeLayout with a DonutProgress ring, and rootLayout receives that layout.
     */
    public void addDianxItemView(int type, int p_ID, double pX, double pY, double pW, double pH, String fileUrl) {
        int w = (int) (this.scaleX * pW);
        int h = (int) (this.scaleY * pH);
        // The default size replaces the scaled size only after onCreateView has set
        // defaultItemWidth.
        if (defaultItemWidth != 0) {
            if (pW == DEFAULT_ITEM_WIDTH_DP || pW == 0) {
                w = defaultItemWidth;
                h = defaultItemHeight;
            }
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        final MultiView pointView = new MultiView(context);
        View itemView = getActivity().getLayoutInflater().inflate(R.layout.dianx_view, null);
        ImageView iconImg = (ImageView) itemView.findViewById(R.id.dianx_icon);
        RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.multi_layout);
        DonutProgress circleProgress = (DonutProgress) itemView.findViewById(R.id.download_pb);
        pointView.setImageView(iconImg);
        pointView.setCircleProgress(circleProgress);
        pointView.setImageResource(pointIconIds[type - 1]);
        pointView.setVisibility(View.VISIBLE);
        pointView.setLayout(layout);
        int xPos = (int) (pX * scaleX);
        int yPos = (int) (pY * scaleY);
        yPos = contentTop + yPos;
        layoutParams.leftMargin = xPos;
        layoutParams.topMargin = yPos;
        // The square progress ring is 5 px narrower than the point and sits centred at its top.
        int progressWidth = w - 5;
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(progressWidth, progressWidth);
        RelativeLayout.LayoutParams pointParams = new RelativeLayout.LayoutParams(w, h);
        progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressParams.topMargin = 0;
        circleProgress.setLayoutParams(progressParams);
        layout.addView(pointView, pointParams);
        rootLayout.addView(layout, layoutParams);
        pointView.setType(type);
        pointView.setPid(p_ID);
        pointView.setPx(pX);
        pointView.setPy(pY);
        pointView.setUrl(fileUrl);
        pointView.setWidthSize(w);
        pointView.setHeightSize(h);
        final int left = xPos;
        final int top = yPos;
        // xPointUrlBase must be set before this call; loadCustomXPoints assigns it before adding
        // views.
        final String url = xPointUrlBase + fileUrl;
        // A link point gets a stopped download task registered with the manager the first time it
        // is seen, so a later click finds it. A task that has already finished shows the link icon
        // at once.
        if (type == TYPE_LINK) {
            DownloadTask task = downloadTaskMap.get(url);
            if (task == null) {
                task = new DownloadTask();
                task.setUrl(url);
                task.setAutoRename(false);
                task.setState(DownloadState.STOPPED);
                task.setAutoResume(true);
                task.setKey(url);
                task.setType(99);
                task.setSavePath(storageDir + url.substring(url.lastIndexOf("/") + 1));
                downloadManager.addTask(task);
                downloadTaskMap.put(url, task);
            } else {
                DownloadState state = task.getState();
                if (state == DownloadState.FINISHED) {
                    pointView.setImageResource(R.drawable.dianx_link_icon);
                }
            }
        }
        pointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "onClick:url= " + url);
                // Server types: 1 audio, 2 video, 3 image, and TYPE_LINK for a downloadable file;
                // each click uses the URL built above.
                switch (type) {
                    case 1:
                        playAudioItem(left, top, url, view);
                        break;
                    case 2:
                        openFloatVideo(url);
                        break;
                    case 3:
                        openImagePreview(url);
                        break;
                    case TYPE_LINK:

                        MultiView multiView = (MultiView) view;
                        DownloadTask downloadTask = downloadTaskMap.get(url);
                        DownloadCallback downloadCallback = new DownloadProgressCallback(multiView, downloadTask);
                        if (downloadTask != null) {
                            // The manager's copy of the task, if any, holds the live state; the
                            // map's copy is the fallback.
                            DownloadTask download = downloadManager.findTask(downloadTask.getKey());
                            DownloadState state;
                            if (download == null) {
                                state = downloadTask.getState();
                            } else {
                                state = download.getState();
                            }
                            Log.d(LOG_TAG, "onClick: state=" + state);
                            Log.d(LOG_TAG, "onClick: info=" + downloadTask);
                            // Clicks cycle the download. A running or waiting download is stopped
                            // and the ring is labelled. A stopped or failed one resumes with its
                            // progress shown. A finished one opens the saved file, or downloads
                            // again when the file is gone.
                            switch (state) {
                                case WAITING:
                                case STARTED:
                                    downloadManager.stopDownload(downloadTask);
                                    multiView.circleProgress.setText("暂停");
                                    downloadTask.setState(DownloadState.STOPPED);
                                    downloadTaskMap.put(url, downloadTask);
                                    break;
                                case ERROR:
                                case STOPPED:
                                    downloadManager.resumeDownload(downloadTask, downloadCallback);
                                    multiView.circleProgress.setText("");
                                    multiView.circleProgress.setProgress(downloadTask.getProgress());
                                    multiView.circleProgress.setVisibility(View.VISIBLE);
                                    downloadTaskMap.put(url, downloadTask);
                                    break;
                                case FINISHED:
                                    String path = downloadTask.getSavePath();
                                    File file = new File(path);
                                    if (!file.exists()) {
                                        downloadManager.resumeDownload(downloadTask, downloadCallback);
                                    } else {
                                        Uri uri = CacheUtils.getUri(getActivity(), path);
                                        FileOpener.open(getActivity(), path, uri);
                                    }
                                    break;
                            }
                        } else {
                            // No task is known for this URL, so a new task object goes into the
                            // map and the manager starts the download; if the manager throws
                            // DbException, nothing is stored.
                            downloadTask = new DownloadTask();
                            downloadTask.setUrl(url);
                            downloadTask.setAutoRename(false);
                            downloadTask.setState(DownloadState.STOPPED);
                            downloadTask.setAutoResume(true);
                            downloadTask.setSavePath(storageDir + url.substring(url.lastIndexOf("/") + 1));
                            try {
                                downloadManager.startDownload(-9, url, "", storageDir + url.substring(url.lastIndexOf("/") + 1), url, true, false, downloadCallback, 99);
                                downloadTaskMap.put(url, downloadTask);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }

                        }
                        break;
                }
            }
        });

        pointViews.add(pointView);
    }

    /**
     * Adds one read-along area, scaling the server values. With scaleX and scaleY 0.9, contentTop
     * 0, pX 200, pY 100, pW 300 and pH 50, the area is 270x45 px at (180, 90). enabledViews must
     * already exist; the loaders create it before their loops. The area is indexed by pid for
     * playPointAt.
     */
    public void addAreaView(int pid, double pX, double pY, double pW, double pH, String voicePath, String pChinese) {
        Log.d(LOG_TAG, "setDianduItemView: pW=" + pW);
        Log.d(LOG_TAG, "setDianduItemView: pH=" + pH);
        double xPos = pX * scaleX;
        double yPos = pY * scaleY;
        yPos = contentTop + yPos;
        double realPW = pW * scaleX;
        double realPH = pH * scaleY;
        Log.d(LOG_TAG, "setDianduItemView: xScale=" + scaleX);
        Log.d(LOG_TAG, "setDianduItemView: yScale=" + scaleY);
        Log.d(LOG_TAG, "setDianduItemView: realPW=" + realPW);
        Log.d(LOG_TAG, "setDianduItemView: realPH=" + realPH);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) realPW, (int) realPH);
        layoutParams.leftMargin = (int) xPos;
        layoutParams.topMargin = (int) yPos;
        AreaView areaView = new AreaView(context);
        areaView.setPid(pid);
        areaView.setpX(pX);
        areaView.setpY(pY);
        areaView.setpW(pW);
        areaView.setpH(pH);
        areaView.setVoicePath(voicePath);
        areaView.setChinese(pChinese);
        areaView.setOnClickListener(pointClickListener);
        areaView.setBackgroundResource(R.drawable.point_border_selector);
        areaView.setVisibility(View.VISIBLE);
        enabledViews.add(areaView);
        areaViews.add(areaView);
        areaViewsById.put(pid, areaView);
        rootLayout.addView(areaView, layoutParams);
    }

    View contentView;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The root layout and the dragged items share this listener and are told apart by view id.
        int id = v.getId();
        if (id == R.id.root_view) {
            // On a press on the root, an open text popup is closed first; only when no popup is
            // open does the press toggle the menus.
            if (rootLayout != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (popupView != null) {
                    rootLayout.removeView(popupView);
                    popupView = null;
                } else {
                    toggleMenu();
                }
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    dragItem(v, (int) event.getRawX(), (int) event.getRawY());
                    break;
                // Release ends the drag. The listener is detached so the next touch is ordinary,
                // and the delete button hides. The item is deleted if released over the button's
                // bounds; otherwise it is saved at the new spot.
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setOnTouchListener(null);
                    confirmButton.setVisibility(View.GONE);
                    if (event.getRawX() >= confirmLeft && event.getRawX() <= confirmRight && event.getRawY() >= confirmTop && event.getRawY() <= confirmBottom) {
                        deleteItem(v);
                    } else {
                        moveItem(v, (int) event.getRawX(), (int) event.getRawY());
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Deletes the item from the store and removes its view right away.
     */
    private void deleteItem(View v) {
        MultiItem multiItem = ((MultiView) v).getItem();
        itemStore.delete(multiItem);
        v.setVisibility(View.GONE);
        rootLayout.removeView(v);
    }

    /**
     * Centres the item on the finger. savedPageIndex holds the root layout's screen top from
     * onStart, which turns raw y into layout y. Raw (540, 900), a root top of 150 and an 80x100
     * item give x 500 and y 900 - 150 - 50 = 700. The store is updated and the views are rebuilt.
     */
    private void moveItem(View v, int newX, int newY) {
        MultiItem multiItem = ((MultiView) v).getItem();
        multiItem.setX(newX - v.getWidth() / 2);
        multiItem.setY(newY - DianXActivity.savedPageIndex - v.getHeight() / 2);
        itemStore.update(multiItem);
        refreshItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Measures the root layout's screen position for the later drag and move math; if the
        // layout is missing, the location stays (0, 0).
        int[] location = new int[2];
        if (rootLayout != null) {
            rootLayout.getLocationOnScreen(location);
        }
        sScreenLeft = location[0];
        DianXActivity.savedPageIndex = location[1];
        refreshItems();
        paused = false;
    }

    public int getLayoutOffsetX() {
        return layoutOffsetX;
    }

    public int getLayoutOffsetY() {
        return layoutOffsetY;
    }

    public MultiView getLeftItemView() {
        return leftItemView;
    }

    public MultiView getRightItemView() {
        return rightItemView;
    }


    /**
     * Moves the view directly with layout() during the drag, using the same centring as moveItem;
     * the position is saved only on release. The delete button shows as pressed while the finger
     * is over it.
     */
    private void dragItem(View v, int x, int y) {
        int nx = x - v.getWidth() / 2;
        int ny = y - DianXActivity.savedPageIndex - v.getHeight() / 2;
        v.layout(nx, ny, nx + v.getWidth(), ny + v.getHeight());
        updateConfirmBounds();
        if (x >= confirmLeft && x <= confirmRight && y >= confirmTop && y <= confirmBottom) {
            confirmButton.setPressed(true);
        } else {
            confirmButton.setPressed(false);
        }
    }

    /**
     * Plays dianduPoints[index]. All area borders and the tip are reset first, the clip starts on
     * the executor, and then the matching area is highlighted and its tip shown. For an index at
     * or past the end, only the reset happens. isPlaying becomes true so that MSG_PLAY_NEXT can
     * tell a replay started.
     */
    public void playPointAt(int index) {
        if (areaViews != null && areaViews.size() > 0) {
            for (View view : areaViews) {
                view.setBackgroundResource(R.drawable.point_border_selector);
            }
        }
        dismissTipWindow();
        if (index < dianduPoints.size()) {
            DianduPoint dianduPoint = dianduPoints.get(index);
            if (dianduPoint != null) {
                final String voicePath = dianduPoint.getP_MP3();
                audioExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (resumePending) {
                            MediaPlayerUtils.stop();
                        }
                        resumePending = false;
                        // BOOK_TYPE_SINGLE always streams from the online base. Other books use this
                        // page's urlBase unless the activity is online.
                        if (DianXActivity.bookType == DianXActivity.BOOK_TYPE_SINGLE) {
                            MediaPlayerUtils.play(DianXActivity.onlineBaseUrl + voicePath, pointAudioListener, true);
                        } else {
                            if (!activity.online) {
                                MediaPlayerUtils.play(urlBase + voicePath, pointAudioListener, true);
                            } else {
                                MediaPlayerUtils.play(DianXActivity.onlineBaseUrl + voicePath, pointAudioListener, true);
                            }
                        }
                    }
                });
                showPlayControls();
                removePlayAnimation();
                // The area is found by point id, so this works even when repeat mode 2 reaches a
                // point that was not tapped.
                selectedArea = areaViewsById.get(dianduPoint.getP_ID());
                showPointPopup(selectedArea, selectedArea.getChinese());
                selectedArea.setBackgroundResource(R.drawable.point_border_click);
                isPlaying = true;
                resumePending = false;
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are injected by now, so the page image can start loading.
        initPageImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the page image, sizes it to the screen width, and derives the scale and item size from
     * it. It then requests points for the current book type. Root touches are wired only when page
     * data exists.
     */
    private void initPageImage() {
        dianXPage = (DianXPage) getArguments().getSerializable("data");
        if (dianXPage != null) {
            final DianXActivity activity = (DianXActivity) getActivity();
            loadingProgress.setVisibility(View.VISIBLE);
            String pageImageUrl = DianXActivity.onlineBaseUrl + dianXPage.getPAGE_IMAGE();
            Log.d(LOG_TAG, "initBookPageImage: pageImageUrl=" + pageImageUrl);
            Glide.with(this).load(pageImageUrl).asBitmap().into(new
                    SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            loadingProgress.setVisibility(View.GONE);
                            if (bitmap != null) {
                                bitmapHeight = bitmap.getHeight();
                                bitmapWidth = bitmap.getWidth();
                                // Height keeps the bitmap's aspect ratio: a 1200x1600 bitmap on a
                                // 1080 px screen gives 1600*1080/1200 = 1440.
                                int targetWidth = ScreenUtils.getScreenWidth(getActivity());
                                int targetHeight = bitmapHeight * targetWidth / bitmapWidth;
                                ViewGroup.LayoutParams lp = pageImageView.getLayoutParams();
                                lp.height = targetHeight;
                                lp.width = targetWidth;

                                pageImageView.setImageBitmap(bitmap);
                                // getY may not reflect the new size until the next layout pass, so
                                // it is read again from a posted runnable. Point responses that
                                // arrive later use whichever value is current then.
                                contentTop = (int) pageImageView.getY();
                                pageImageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        contentTop = (int) pageImageView.getY();
                                    }
                                });
                                // Item size comes from the shorter bitmap side: a 1600x1200 bitmap
                                // gives 1200*0.075 = 90.
                                if (bitmapWidth > bitmapHeight) {
                                    itemWidth = (int) (bitmapHeight * MARGIN_RATIO);
                                } else {
                                    itemWidth = (int) (bitmapWidth * MARGIN_RATIO);
                                }
                                itemHeight = (int) (itemWidth * HEIGHT_RATIO);
                                // A 1200 px wide bitmap on a 1080 px screen gives scaleX 0.9;
                                // scaleY matches it up to the integer rounding of targetHeight.
                                scaleX = (float) targetWidth / (float) bitmapWidth;
                                scaleY = (float) targetHeight / (float) bitmapHeight;
                            }

                            // Points load only after the page image is ready, because their
                            // placement needs scaleX, scaleY and contentTop. A voice book
                            // (BOOK_TYPE_SINGLE) asks the server only when the page reports items.
                            if (DianXActivity.bookType == DianXActivity.BOOK_TYPE_SINGLE) {
                                if (dianXPage.getITEM_COUNT() > 0) {
                                    loadPointsFromPath("appvoicebook/v2/loadVoiceBookPageItems");
                                }
                            } else {
                                if (activity.online) {
                                    loadPointsFromPath("appBook/v2/loadschoolBookPageItems");
                                } else {
                                    loadSchoolCustomPoints();
                                }
                            }
                        }
                    });
            rootLayout.setOnTouchListener(this);
        }
    }


    /**
     * Registers the activity's permission listener, replacing any earlier one, and requests the
     * permissions. A grant with an ACTION code opens the matching dialog; a denial does nothing.
     */
    private void requestPermission(ArrayList<String> permissions, final int requestCode) {
        final DianXActivity activity = (DianXActivity) getActivity();
        activity.setOnPermissionResultListener(new DianXActivity.PermissionResultListener() {
            @Override
            public void onPermissionGranted(int code) {
                switch (code) {
                    case ACTION_CAMERA:
                        showVideoDialog();
                        break;
                    case ACTION_RECORD_AUDIO:
                        showAudioDialog();
                        break;
                    case ACTION_TAKE_PHOTO:
                        showImageDialog();
                        break;
                }
            }

            @Override
            public void onPermissionDenied() {
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * index follows the TYPE_ constants, and storage is always requested. Video adds camera and
     * microphone, audio adds microphone, and image adds camera. Text and link open input dialogs
     * without asking for permissions.
     */
    public void onAddItemSelected(int index) {
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (index) {
            case TYPE_TEXT:
                showTextInputDialog();
                break;
            case TYPE_VIDEO:
                permissions.add(Manifest.permission.CAMERA);
                permissions.add(Manifest.permission.RECORD_AUDIO);
                requestPermission(permissions, ACTION_CAMERA);
                break;
            case TYPE_AUDIO:
                permissions.add(Manifest.permission.RECORD_AUDIO);
                requestPermission(permissions, ACTION_RECORD_AUDIO);
                break;
            case TYPE_IMAGE:
                permissions.add(Manifest.permission.CAMERA);
                requestPermission(permissions, ACTION_TAKE_PHOTO);
                break;
            case TYPE_LINK:
                showLinkInputDialog();
                break;
            case TYPE_DOCUMENT:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The picker result goes to the activity with the literal request code 5.
                getActivity().startActivityForResult(intent, 5);
                break;

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Custom-book point loader, used when the activity is offline; it posts the page id and the
     * activity's third book id. Points are sorted before indexing, so tap indices and repeat-mode
     * advancing follow sorted order. Server x-points are then requested with isOnline false, also
     * after a network error or a cancel, but not when decryption or parsing throws.
     */
    public void loadSchoolCustomPoints() {
        String url = "http://www.bookserver.example/appBook/v2/loadSchoolCustomBookPageItems";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("pageid", dianXPage.getPAGE_ID() + "");
        params.addBodyParameter("thirdbookid", activity.thirdBookId + "");
        Log.d(LOG_TAG, "loadThirdBookDianduPoints: DianXActivity.page" + DianXActivity.currentPage);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            public void handleResponse(String result) {
                loadingProgress.setVisibility(View.GONE);
                try {

                    String decryptResult = BookCipher.decryptWithFallbackKey(result);
                    Log.d(LOG_TAG, "onSuccess: +" + decryptResult);
                    Gson gson = new Gson();
                    DianduPointBase dianduPointBase = gson.fromJson(decryptResult, new TypeToken<DianduPointBase>() {
                    }.getType());
                    if (dianduPointBase.getErrorCode() == 0) {
                        List<DianduPoint> points = dianduPointBase.getPoints();
                        Collections.sort(points);
                        dianduPoints.addAll(points);
                        urlBase = dianduPointBase.getUrlBase();

                        // A new list for this response's areas; addAreaView adds each area to it.
                        enabledViews = new ArrayList<>();
                        for (int i = 0; i < points.size(); i++) {
                            DianduPoint point = points.get(i);
                            pointIndexById.put(point.getP_ID(), i);
                            addAreaView(point.getP_ID(), point.getP_X(), point.getP_Y(),
                                    point.getP_W(), point.getP_H(), point.getP_MP3(), point.getP_CHINESE());
                        }
                    } else if (dianduPointBase.getErrorCode() == DianXActivity.LOGIN_REQUIRED_CODE) {
                        checkLogin(REQUEST_LOGIN_DIANDU);
                    }
                    loadCustomXPoints(false);
                } catch (Exception e) {
                    loadingProgress.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadCustomXPoints(false);
                loadingProgress.setVisibility(View.GONE);
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                loadCustomXPoints(false);
                loadingProgress.setVisibility(View.GONE);
                cex.printStackTrace();
            }

            @Override
            public void onFinished() {
                loadingProgress.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Point loader for online and single books, posting to the given server path, and unlike the
     * custom loader it keeps server order. Server x-points follow with isOnline true only when
     * DianXActivity.bookType is 0. That happens whether the request succeeded, failed or was
     * cancelled, unless handling the response throws.
     */
    public void loadPointsFromPath(final String path) {
        String url = "http://www.bookserver.example/" + path;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("pageid", dianXPage.getPAGE_ID() + "");
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                handleResponse(s);
            }

            public void handleResponse(String result) {
                loadingProgress.setVisibility(View.GONE);
                try {
                    String decryptResult = BookCipher.decryptWithFallbackKey(result);
                    Log.d(LOG_TAG, "onSuccess: +" + decryptResult);
                    Gson gson = new Gson();
                    DianduPointBase dianduPointBase = gson.fromJson(decryptResult, new TypeToken<DianduPointBase>() {
                    }.getType());
                    if (dianduPointBase.getErrorCode() == 0) {
                        final List<DianduPoint> points = dianduPointBase.getPoints();
                        dianduPoints.addAll(points);
                        urlBase = dianduPointBase.getUrlBase();

                        enabledViews = new ArrayList<>();
                        for (int i = 0; i < points.size(); i++) {
                            DianduPoint point = points.get(i);
                            pointIndexById.put(point.getP_ID(), i);
                            addAreaView(point.getP_ID(), point.getP_X(), point.getP_Y(),
                                    point.getP_W(), point.getP_H(), point.getP_MP3(), point.getP_CHINESE());
                        }
                    } else if (dianduPointBase.getErrorCode() == DianXActivity.LOGIN_REQUIRED_CODE) {
                        checkLogin(REQUEST_LOGIN_DIANDU);
                    }
                    if (DianXActivity.bookType == 0) {
                        loadCustomXPoints(true);
                    }
                } catch (Exception e) {
                    loadingProgress.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (DianXActivity.bookType == 0) {
                    loadCustomXPoints(true);
                }
                loadingProgress.setVisibility(View.GONE);
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (DianXActivity.bookType == 0) {
                    loadCustomXPoints(true);
                }
                loadingProgress.setVisibility(View.GONE);
                cex.printStackTrace();
            }

            @Override
            public void onFinished() {
                loadingProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the server media points for the page. isOnline picks the endpoint, and with it whether
     * the book is identified by currentBookId or by the activity's third book id. Only error code
     * 0 adds views; any other code is ignored silently.
     */
    public void loadCustomXPoints(final boolean isOnline) {
        String url = "";
        RequestParams params = null;
        if (isOnline) {
            url = "http://www.bookserver.example/appBook/v2/loadOfficalCustomSchoolXBookSinglePageItems";
            params = new RequestParams(url);
            params.addBodyParameter("bookid", DianXActivity.currentBookId + "");
        } else {
            url = "http://www.bookserver.example/appBook/v2/loadCustomSchoolXBookSinglePageItems";
            params = new RequestParams(url);
            params.addBodyParameter("thirdbookid", activity.thirdBookId + "");
        }
        params.addBodyParameter("pageid", dianXPage.getPAGE_ID() + "");
        Log.d(LOG_TAG, "loadThirdBookDianduPoints: DianXActivity.page" + DianXActivity.currentPage);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            public void handleResponse(String result) {
                try {
                    loadingProgress.setVisibility(View.GONE);
                    String decryptResult = BookCipher.decryptWithFallbackKey(result);
                    Log.d(LOG_TAG, "onSuccess: +" + decryptResult);
                    Gson gson = new Gson();
                    XPointBase xPointBase = gson.fromJson(decryptResult, new TypeToken<XPointBase>() {
                    }.getType());
                    if (xPointBase.getErrorCode() == 0) {
                        List<XPoints> xPoints = xPointBase.getxPoints();
                        // Assigned before the loop because addDianxItemView builds each point's
                        // URL from it.
                        xPointUrlBase = xPointBase.getUrlBase();
                        enabledViews = new ArrayList<>();
                        for (int i = 0; i < xPoints.size(); i++) {
                            XPoints points = xPoints.get(i);
                            addDianxItemView(points.getX_TYPE(), points.getP_ID(), points.getP_X(), points.getP_Y(), points.getP_W(), points.getP_H(), points.getFILE_URL());
                        }
                    }
                } catch (Exception e) {
                    loadingProgress.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadingProgress.setVisibility(View.GONE);
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                loadingProgress.setVisibility(View.GONE);
                cex.printStackTrace();
            }

            @Override
            public void onFinished() {
                loadingProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageOptionsBuilder = new ImageOptions.Builder()
                .setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setLoadingDrawableId(R.mipmap.book_disable_cover)
                .setFailureDrawableId(R.mipmap.book_disable_cover);
        // Singletons for the item store and for downloads; the map is seeded from tasks the
        // manager already holds.
        itemStore = MultiItemStore.getInstance();
        downloadManager = DownloadManager.getInstance();
        downloadTasks = downloadManager.getTasks();
        downloadTaskMap = new HashMap<>();
        for (DownloadTask task : downloadTasks) {
            downloadTaskMap.put(task.getUrl(), task);
        }
        areaViewsById = new HashMap<>();
        playingIconViews = new ArrayList<>();
        // The playback controls, delete button, menus and executor belong to DianXActivity and are
        // shared by all pages; the cast throws under any other host.
        activity = (DianXActivity) getActivity();
        playProgressBar = activity.voiceProgress;
        stopButton = activity.closeVoiceText;
        playButton = activity.voicePlayText;
        // Stop hides the controls, stops the player, removes the animation and clears the tip and
        // the highlight.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePlayControls();
                MediaPlayerUtils.stop();
                removePlayAnimation();
                dismissTipWindow();
                resetSelectedArea();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles pause. On pause, the current percent is written to the bar, and
                // resumePending marks that the next new clip must stop this one first. Resuming
                // clears the flag.
                boolean isPlaying = MediaPlayerUtils.isPlayingNow();
                if (isPlaying) {
                    int progress = MediaPlayerUtils.getProgressPercent();
                    Log.d(LOG_TAG, "onClick:progress " + progress);
                    MediaPlayerUtils.pauseSilently();
                    playProgressBar.setProgress(progress);
                    playButton.setBackgroundResource(R.mipmap.play_start);
                    resumePending = true;
                } else {
                    resumePending = false;
                    MediaPlayerUtils.resume();
                    playButton.setBackgroundResource(R.mipmap.play_stop);
                }
            }
        });
        confirmButton = activity.deleteButton;
        arcMenu = activity.multiMenu;
        toolbarView = activity.topView;
        audioExecutor = activity.executor;
        tempRect = new Rect();
        // 6/80 of the screen width; it falls back to 30 dp when the screen width is not yet known
        // and the product is 0.
        defaultItemWidth = MainActivity.screenWidth * 6 / 80;
        if (defaultItemWidth == 0) {
            defaultItemWidth = DensityUtil.dip2px(30);
        }
        defaultItemHeight = (int) (defaultItemWidth * HEIGHT_RATIO);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Updates a link point's ring from the task's progress; on success it records the task and
     * shows the link icon. task is the field inherited from DownloadCallback.
     */
    public class DownloadProgressCallback extends DownloadCallback {
        private MultiView itemView;

        public DownloadProgressCallback(MultiView itemView, DownloadTask downloadTask) {
            super(itemView, downloadTask);
            this.itemView = itemView;
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onLoading(long total, long current) {
            itemView.circleProgress.setTextSize(12);
            itemView.circleProgress.setVisibility(View.VISIBLE);
            itemView.circleProgress.setText(task.getProgress() + "%");
            itemView.circleProgress.setProgress(task.getProgress());
        }

        @Override
        public void onSuccess2(File result) {
            // Stores this task under its URL, so later clicks on the point look up this task
            // object.
            downloadTaskMap.put(task.getUrl(), task);
            itemView.circleProgress.setVisibility(View.GONE);
            itemView.setImageResource(R.drawable.dianx_link_icon);
        }

        @Override
        public void onError2(Throwable ex, boolean isOnCallback) {
        }

        @Override
        public void onCancelled2(Callback.CancelledException cex) {
        }

    }

    /**
     * Shows the delete button and reads its bounds again on every drag move.
     */
    private void updateConfirmBounds() {
        confirmButton.setVisibility(View.VISIBLE);
        confirmLeft = confirmButton.getX();
        confirmTop = confirmButton.getY();
        confirmRight = confirmButton.getX() + confirmButton.getWidth();
        confirmBottom = confirmButton.getY() + confirmButton.getHeight();
    }

    /**
     * Rebuilds the user items: removes the views, clears the list, then restores each stored item
     * for currentBookId and pagePosition at its saved coordinates. It is called on start, before
     * an item opens, after a move and before an item is added.
     */
    public void refreshItems() {
        for (MultiView itemView : itemViews) {
            rootLayout.removeView(itemView);
        }
        itemViews.clear();
        List<MultiItem> items = itemStore.findItems(DianXActivity.currentBookId, pagePosition);
        if (items != null && items.size() > 0) {
            for (MultiItem item : items) {
                restoreItemView(item);
            }
        }
    }

    private void showTextInputDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.book_text_dialog_layout, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_txt);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        dialogView.findViewById(R.id.txt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed text becomes a TYPE_TEXT item centred on screen; empty input only closes
                // the dialog.
                String content = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    MultiItem item = new MultiItem(DianXActivity.currentBookId, TYPE_TEXT, pagePosition, 0, 0, TYPE_TEXT, content);
                    addItemView(item);
                }
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showLinkInputDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.book_link_dialog_layout, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_txt);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        dialogView.findViewById(R.id.txt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    String url;
                    if (!content.startsWith("http://") && !content.startsWith("https://")) {
                        url = "http://" + content;
                    } else {
                        url = content;
                    }
                    MultiItem item = new MultiItem(DianXActivity.currentBookId, TYPE_TEXT, pagePosition, 0, 0, TYPE_LINK, url);
                    addItemView(item);
                }
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Recording writes to a new takeVideo/<millis>.mp4 under the storage root, creating the folder
     * if needed, and returns to the activity with ACTION_CAMERA. Picking a local video returns
     * with REQUEST_PICK_FILE. Video quality 1 asks the camera app for high quality.
     */
    public void showVideoDialog() {
        Log.d(LOG_TAG, "videoDialog: ");
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.multi_video, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        dialogView.findViewById(R.id.btn_start_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String path = StorageUtils.getRootPath() + "takeVideo/";
                File vPath = new File(path);
                if (!vPath.exists()) {
                    vPath.mkdirs();
                }
                File vFile = new File(path, System.currentTimeMillis() + ".mp4");
                Intent vIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                vIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(vFile));
                vIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                getActivity().startActivityForResult(vIntent, ACTION_CAMERA);
            }
        });
        dialogView.findViewById(R.id.btn_local_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(intent, REQUEST_PICK_FILE);
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the video dialog layout with relabelled buttons. The camera button goes to TakePhoto
     * with ACTION_TAKE_PHOTO, and the gallery button starts ACTION_PICK with REQUEST_PICK_IMAGE.
     */
    public void showImageDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.multi_video, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        Button cameraButton = (Button) dialogView.findViewById(R.id.btn_start_video);
        cameraButton.setText(context.getResources().getString(R.string.start_camera));
        Button albumButton = (Button) dialogView.findViewById(R.id.btn_local_video);
        albumButton.setText(context.getResources().getString(R.string.local_pic));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), TakePhoto.class);
                getActivity().startActivityForResult(intent, ACTION_TAKE_PHOTO);
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent albumIntent = new Intent(Intent.ACTION_PICK);
                albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                getActivity().startActivityForResult(albumIntent, REQUEST_PICK_IMAGE);
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Recording saves to audio/<millis>.mp3 under the storage root through AudioView. Its finish
     * listener adds a TYPE_AUDIO item for that path. Local audio is picked with
     * REQUEST_PICK_AUDIO.
     */
    public void showAudioDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.multi_video, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        Button recordButton = (Button) dialogView.findViewById(R.id.btn_start_video);
        recordButton.setText(context.getResources().getString(R.string.click_audio));
        Button localAudioButton = (Button) dialogView.findViewById(R.id.btn_local_video);
        localAudioButton.setText(context.getResources().getString(R.string.local_audio));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String path = StorageUtils.getRootPath() + "audio/";
                File audioPath = new File(path);
                if (!audioPath.exists()) {
                    audioPath.mkdirs();
                }
                final String audioPathName = path + System.currentTimeMillis() + ".mp3";
                AudioView audioView = new AudioView(context, audioPathName);
                audioView.audioDialog();
                audioView.setOnAudioFinishListener(new AudioView.OnAudioFinishListener() {
                    @Override
                    public void onFinish() {
                        MultiItem item = new MultiItem(DianXActivity.currentBookId, TYPE_TEXT, pagePosition, 0, 0, TYPE_AUDIO, audioPathName);
                        addItemView(item);
                    }
                });
            }
        });
        localAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(intent, REQUEST_PICK_AUDIO);
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Adds a new user item centred on screen and saves it. refreshItems runs first, so the listed
     * views match the store before the new view joins them. With a 1080x1920 screen and a 90x109
     * item, left is 540 - 45 = 495 and top is 960 - 54 = 906.
     */
    public void addItemView(MultiItem item) {
        refreshItems();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        final MultiView itemView = new MultiView(context);
        int type = item.getType();
        // The item type indexes itemBackgroundIds, so it must be within 0..5.
        itemView.setBackgroundResource(itemBackgroundIds[type]);
        itemView.setVisibility(View.VISIBLE);
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        int left = MainActivity.screenWidth / 2 - itemWidth / 2;
        int top = MainActivity.screenHeight / 2 - itemHeight / 2;
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;
        item.setX(left);
        item.setY(top);
        itemStore.insert(item);
        itemView.setItem(item);
        itemViews.add(itemView);
        rootLayout.addView(itemView, layoutParams);
        Log.d(LOG_TAG, "setItemView: " + item);
    }

    /**
     * Recreates a stored item's view at its saved x and y with the current itemWidth and
     * itemHeight. It uses itemIconIds, whose drawables match itemBackgroundIds.
     */
    private void restoreItemView(MultiItem item) {
        Log.d(LOG_TAG, "setItem: item=" + item);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        final MultiView itemView = new MultiView(context);
        int type = item.getType();
        itemView.setBackgroundResource(itemIconIds[type]);
        itemView.setOnLongClickListener(this);
        int left = item.getX();
        int top = item.getY();
        itemView.setOnClickListener(this);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;
        itemView.setItem(item);
        itemViews.add(itemView);
        rootLayout.addView(itemView, layoutParams);
    }

    /**
     * Indexed by user item type 0..5; index 2 is the audio item icon that MSG_PLAY_NEXT restores.
     */
    private int[] itemIconIds = new int[]{R.drawable.btn_custom_comment_selector,
            R.drawable.btn_custom_video_selector, R.drawable.btn_custom_audio_selector,
            R.drawable.btn_custom_image_selector, R.drawable.btn_custom_link_selector, R.drawable.btn_ppt_selector};
    /**
     * Indexed by server point type minus one, for types 1..4.
     */
    private int[] pointIconIds = new int[]{R.drawable.dianx_audio_icon, R.drawable.dianx_video_icon,
            R.drawable.btn_dianx_custom_image_selector, R.mipmap.icon_shujia_linkicon_dianx_pre};
    private int[] itemBackgroundIds = new int[]{R.drawable.btn_custom_comment_selector,
            R.drawable.btn_custom_video_selector, R.drawable.btn_custom_audio_selector,
            R.drawable.btn_custom_image_selector, R.drawable.btn_custom_link_selector, R.drawable.btn_ppt_selector};

}
