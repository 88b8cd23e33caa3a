/*
 * Shows a textbook as swipeable pages for every book type except single. It posts the book id with
 * the session cookie, then decrypts and caches the reply. It parses the reply into a
 * SchoolBookBase, hands its pages to a fragment adapter on the ViewPager and restores the last
 * saved page. Page changes update currentIndex and the static currentPage, which
 * getCurrentFragment uses to route arc-menu clicks, picked media and reloads to the visible page
 * fragment. A login-required reply asks TokenHelper to refresh, and onTokenResult then reloads the
 * book; progress is saved on stop and audio stops on destroy.
 */
package com.renvevik.android.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.adapter.BookDianXPageFragmentAdapter;
import com.renvevik.android.core.TokenHelper;
import com.renvevik.android.entry.DianXPage;
import com.renvevik.android.entry.MultiItem;
import com.renvevik.android.entry.SchoolBookBase;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;
import com.renvevik.android.fragment.MenuDianXListFragment;
import com.renvevik.android.utils.BookCipher;
import com.renvevik.android.utils.CacheUtils;
import com.renvevik.android.utils.ImageSelectorHelper;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.widget.ArcMenu;
import com.renvevik.android.widget.SwitchButtonView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.common.Callback;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_book_dianx)
public class DianXActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TokenHelper.TokenListener {

    /**
     * Book type that skips all setup in onCreate, and the progress saving and audio stop in onStop
     * and onDestroy; when the extra is absent bookType is 0, the only type for which setupPages
     * builds the sliding menu.
     */
    public static final int BOOK_TYPE_SINGLE = 1;

    public static final int BOOK_TYPE_DOUBLE = 2;

    public static boolean isLaunched;
    /**
     * Set to 1 when repeat is switched on and back to 0 when it is switched off, unless
     * repeatLocked is set; static, so every instance shares one value.
     */
    public static int repeatMode = 0;

    public static final String BOOK_PROGRESS_EXTRA = "book_progress";

    private static final String TAG = "DianXActivity";

    public static String DATA_PATH_KEY = "DATAPATH";

    public static String onlineBaseUrl;

    public static int bookType;
    public static String pendingPath = "";
    public static String BOOK_TYPE_EXTRA = "book_type";
    public static final String BOOK_ID_EXTRA = "book_id";
    /**
     * Index of the visible page, shared by all instances; getCurrentFragment and addMultiItem use
     * it, and setupPages seeds it from saved progress.
     */
    public static int currentPage;
    public static int currentBookId = 0;

    public static final int LOGIN_REQUIRED_CODE = 10;
    public static final String THIRD_BOOK_ID_EXTRA = "third_book_id";
    public static final String ONLINE_EXTRA = "online";

    public static int savedPageIndex = 0;

    /**
     * Static, so the translate setting carries over between instances for as long as the process
     * lives.
     */
    public static boolean translateOn = true;

    public static boolean voicePlaying = false;
    /**
     * Request code of the last activity result that carried an Intent.
     */
    public static int lastRequestCode = 0;

    public List<PopupWindow> popupWindows;
    public int bookId;
    public List<DianXPage> pages;
    public SchoolBookBase book;

    public boolean online;

    public int thirdBookId;
    public float lastTouchX, lastTouchY;
    public TokenHelper tokenHelper;
    public long startTime;

    public SharedPreferences preferences;
    /**
     * URI string of the last picked item; it keeps the previous value when a new result has no
     * data URI.
     */
    static String selectedUri = "";
    private String lastTitle = "";
    private String label;
    private SwitchButtonView switchButton;
    private boolean autoScroll = true;
    /**
     * repeatLocked stops toggleRepeat from resetting repeatMode to 0 when repeat is switched off.
     */
    boolean repeatOn, repeatLocked;
    public ExecutorService executor = Executors.newFixedThreadPool(3);
    RelativeLayout contentLayout;
    @ViewInject(R.id.viewPager)
    public ViewPager viewPager;
    @ViewInject(R.id.init_layout)
    LinearLayout initLayout;
    @ViewInject(R.id.open_menu)
    ImageView openMenuButton;
    @ViewInject(R.id.btn_delete)
    public Button deleteButton;
    @ViewInject(R.id.top_view)
    public View topView;
    @ViewInject(R.id.train)
    public TextView trainButton;
    @ViewInject(R.id.on_translate)
    public TextView onTranslateText;
    @ViewInject(R.id.tag_on_translate)
    public ImageView onTranslateTag;
    @ViewInject(R.id.off_translate)
    public TextView offTranslateText;
    @ViewInject(R.id.tag_off_translate)
    public ImageView offTranslateTag;
    @ViewInject(R.id.switch_repeat)
    View repeatSwitch;
    @ViewInject(R.id.switch_translate)
    View translateSwitch;
    @ViewInject(R.id.on_repeat)
    public TextView onRepeatText;
    @ViewInject(R.id.tag_on_repeat)
    public ImageView onRepeatTag;
    @ViewInject(R.id.off_repeat)
    public TextView offRepeatText;
    @ViewInject(R.id.tag_off_repeat)
    public ImageView offRepeatTag;
    @ViewInject(R.id.multi_menu)
    public ArcMenu multiMenu;
    @ViewInject(R.id.voice_progress)
    public ProgressBar voiceProgress;
    @ViewInject(R.id.close_voice)
    public TextView closeVoiceText;
    @ViewInject(R.id.voice_play)
    public TextView voicePlayText;
    private PermissionResultListener permissionListener;


    public String getLastTitle() {
        return lastTitle;
    }

    public SchoolBookBase getBook() {
        return book;
    }

    public void setBook(SchoolBookBase book) {
        this.book = book;
    }

    // 打开侧滑菜单
    @Event(value = R.id.open_menu)
    private void openMenu(View v) {
        // Opens only when a menu was built, which setupPages does only for book type 0.
        if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
            slidingMenu.showMenu();
        }
    }

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLaunched = false;
        Intent intent = getIntent();
        bookType = intent.getIntExtra(BOOK_TYPE_EXTRA, 0);
        // Everything below, including the network load, runs only for book types other than
        // single.
        if (bookType != BOOK_TYPE_SINGLE) {
            tokenHelper = TokenHelper.getInstance();
            tokenHelper.setOnTokenListener(this);
            contentLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_book, null);

            startTime = System.currentTimeMillis();

            // Returning false leaves the event unconsumed, so the pager still handles swipes
            // itself.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // Falls back to book id 1 when the extra is missing.
            bookId = getIntent().getIntExtra(BOOK_ID_EXTRA, 1);
            online = getIntent().getBooleanExtra(ONLINE_EXTRA, false);

            currentBookId = bookId;

            thirdBookId = getIntent().getIntExtra(THIRD_BOOK_ID_EXTRA, 0);

            // loadBook only posts the request; its reply calls setupPages, which reads
            // preferences, so preferences must be assigned by the time the reply arrives.
            loadBook();

            preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Arc menu positions are forwarded to the visible page fragment through
            // onMenuItemClick.
            multiMenu.setOnMenuItemClickListener(new ArcMenu.OnMenuItemClickListener() {
                @Override
                public void onClick(View view, int pos) {
                    onMenuItemClick(pos);
                }
            });

            if (bookType == BOOK_TYPE_SINGLE) {
                openMenuButton.setVisibility(View.GONE);
                trainButton.setVisibility(View.GONE);
            }
            popupWindows = new ArrayList<>();
        }
    }

    @Event(value = R.id.placeholder)
    private void onPlaceholderClick(View v) {
    }

    @Event(value = {R.id.on_translate, R.id.off_translate})
    private void toggleTranslate(View v) {
        // Flips the shared flag, then shows either the on text and tag or the off pair and hides
        // the other, so the visible pair always matches translateOn.
        translateOn = !translateOn;
        if (translateOn) {
            onTranslateText.setVisibility(View.VISIBLE);
            offTranslateTag.setVisibility(View.GONE);
            offTranslateText.setVisibility(View.GONE);
            onTranslateTag.setVisibility(View.VISIBLE);
        } else {
            onTranslateText.setVisibility(View.GONE);
            offTranslateTag.setVisibility(View.VISIBLE);
            offTranslateText.setVisibility(View.VISIBLE);
            onTranslateTag.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Event(value = {R.id.on_repeat, R.id.off_repeat})
    private void onRepeatClick(View v) {
        toggleRepeat();
    }

    private void toggleRepeat() {
        repeatOn = !repeatOn;
        if (repeatOn) {
            repeatMode = 1;
            onRepeatText.setVisibility(View.VISIBLE);
            offRepeatTag.setVisibility(View.GONE);
            offRepeatText.setVisibility(View.GONE);
            onRepeatTag.setVisibility(View.VISIBLE);
        } else {
            // With repeatLocked set, switching off changes only repeatOn and the display, and
            // repeatMode keeps its current value.
            if (!repeatLocked) {
                repeatMode = 0;
            }
            onRepeatText.setVisibility(View.GONE);
            offRepeatTag.setVisibility(View.VISIBLE);
            offRepeatText.setVisibility(View.VISIBLE);
            onRepeatTag.setVisibility(View.GONE);
        }
    }

    private void onMenuItemClick(int pos) {
        // Does nothing until setupPages has built the adapter, because getCurrentFragment returns
        // null before then.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onAddItemSelected(pos);
        }
    }

    private void hideInitLayout(String bookId) {
        initLayout.setVisibility(View.GONE);
        openMenuButton.setVisibility(View.VISIBLE);
    }

    private ImageOptions imageOptions;
    private BookDianXPageFragmentAdapter pageAdapter;

    private int currentIndex;

    private void initSlidingMenu() {
        // Full-screen sliding menu whose menu frame holds a MenuDianXListFragment.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.book_menu_frame);
        // Ignoring the ViewPager keeps horizontal swipes on the pages for paging instead of
        // dragging the menu open.
        slidingMenu.addIgnoredView(viewPager);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, new MenuDianXListFragment())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookType != BOOK_TYPE_SINGLE) {
            // Stops audio playback only in the modes that set up the book.
            MediaPlayerUtils.stop();
            Log.d(TAG, "onDestroy: ");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bookType != BOOK_TYPE_SINGLE) {
            // Saving on every stop keeps the stored page current even if the activity is later
            // destroyed without another save.
            saveProgress();
            Log.d(TAG, "onStop: ");
        }
    }

    private void saveProgress() {
        // Stores currentIndex under the book name followed by "book_id", so a book named Math1
        // saves to key Math1book_id, the same key setupPages reads; with no book loaded an empty
        // edit is committed.
        SharedPreferences.Editor editor = preferences.edit();
        if (book != null) {
            editor.putInt(book.getBOOK_NAME() + BOOK_ID_EXTRA, currentIndex);
        }
        editor.commit();
    }

    public void showPage(int index) {
        // Closes the menu first so the chosen page is visible; slidingMenu must already exist,
        // which holds only after setupPages ran for book type 0.
        slidingMenu.showContent();
        viewPager.setCurrentItem(index);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void setupPages() {
        try {
            // The adapter builds one fragment per DianXPage, and this activity listens for page
            // changes to track the current page.
            pageAdapter = new BookDianXPageFragmentAdapter(getSupportFragmentManager(),pages);
            viewPager.setAdapter(pageAdapter);
            viewPager.setOnPageChangeListener(this);
            if (bookType == 0) {
                initSlidingMenu();
            }

            // Restores the saved page; an index past the end, such as 12 saved for a 10-page book,
            // falls back to page 0.
            currentPage = preferences.getInt(book.getBOOK_NAME() + BOOK_ID_EXTRA, 0);
            if (currentPage >= pages.size()) {
                currentPage = 0;
            }
            viewPager.setCurrentItem(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadBook() {
        final RequestParams params = new RequestParams("http://books.example/appBook/v2/loadSchoolBookAppStruct");
        params.addBodyParameter("bookid", "" + bookId);
        // The cache key is the MD5 of the request as printed before the headers are added.
        final String key = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        // The session id from AppContext authenticates the request through the cookie.
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadBook: url="+params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            public void handleResponse(String result) {
                try {
                    // The reply body is encrypted; the decrypted JSON is cached under the request
                    // key before it is parsed.
                    String jsonResult = BookCipher.decryptWithFallbackKey(result);
                    Log.d(TAG, "onSuccess: +" + jsonResult);
                    CacheUtils.saveCache(cacheDir, key, jsonResult);
                    Gson gson = new Gson();
                    SchoolBookBase schoolBook = gson.fromJson(jsonResult, new TypeToken<SchoolBookBase>() {
                    }.getType());
                    // Error code 0 loads the book, 10 asks TokenHelper to refresh so that
                    // onTokenResult can reload, and any other code is ignored.
                    if (schoolBook.getErrorCode() == 0) {
                        pages = schoolBook.getsPages();
                        // Stored with a trailing slash, so a base of host/books becomes
                        // host/books/.
                        onlineBaseUrl = schoolBook.getONLINE_BASE() + "/";
                        // book must be set before setupPages, which reads its name for the
                        // saved-progress key.
                        setBook(schoolBook);
                        setupPages();
                        book = schoolBook;
                    } else if (schoolBook.getErrorCode() == LOGIN_REQUIRED_CODE) {
                        tokenHelper.refreshToken(LOGIN_REQUIRED_CODE, DianXActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d(TAG, "onError: ");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * Finishes the activity on message 1; other message codes fall through with no effect.
     */
    private Handler pageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onPageSelected(int i) {
        // currentIndex is the value saveProgress stores; currentPage is the static copy used for
        // fragment lookups.
        this.currentIndex = i;
        currentPage = i;
        // Removing the pending message before sending restarts the one-second delay, so quick page
        // flips leave only one message queued.
        pageHandler.removeMessages(0);
        pageHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public BookDianXPageDrawFragment getCurrentFragment() {
        // Returns null until setupPages creates the adapter; otherwise it casts the fragment at
        // currentPage, so every page fragment must be a BookDianXPageDrawFragment.
        return pageAdapter == null ? null : (BookDianXPageDrawFragment) pageAdapter.getFragments().get(currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Event(value = R.id.back)
    private void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: Intent= " + data);
        // Results without an Intent are ignored entirely, a login result included.
        if (data != null) {
            lastRequestCode = requestCode;
            Uri uri = data.getData();
            if (null != uri) {
                selectedUri = uri.toString();
            }
            Log.d(TAG, "onActivityResult: " + selectedUri);
            // Result code 222 closes this screen without handling the request.
            if (resultCode == 222) {
                finish();
            } else {
                // A login result reloads the book, and the request code still selects one of the
                // branches below.
                if (resultCode == LoginActivity.RESULT_LOGGED_IN) {
                    loadBook();
                }
                if (requestCode == BookDianXPageDrawFragment.REQUEST_PICK_FILE) {
                    addMultiItem(BookDianXPageDrawFragment.TYPE_VIDEO, selectedUri);
                } else if (requestCode == BookDianXPageDrawFragment.REQUEST_PICK_IMAGE) {
                    addMultiItem(BookDianXPageDrawFragment.TYPE_IMAGE, selectedUri);
                } else if (requestCode == BookDianXPageDrawFragment.ACTION_TAKE_PHOTO) {
                    ImageSelectorHelper.insertVideo(this, uri);
                    addMultiItem(BookDianXPageDrawFragment.TYPE_IMAGE, data.getStringExtra(BookDianXPageDrawFragment.RESULT_PATH_KEY));
                } else if (requestCode == BookDianXPageDrawFragment.ACTION_CAMERA) {
                    ImageSelectorHelper.insertVideo(this, uri);
                    addMultiItem(BookDianXPageDrawFragment.TYPE_VIDEO, selectedUri);
                } else if (requestCode == 5) {
                    addMultiItem(BookDianXPageDrawFragment.TYPE_DOCUMENT, selectedUri);
                } else if (requestCode == BookDianXPageDrawFragment.REQUEST_PICK_AUDIO) {
                    addMultiItem(BookDianXPageDrawFragment.TYPE_AUDIO, selectedUri);
                } else if (requestCode == BookDianXPageDrawFragment.REQUEST_LOGIN_DIANDU) {
                    // Reloads the custom points of the visible page once login has completed.
                    getCurrentFragment().loadSchoolCustomPoints();
                }
            }
        }
    }

    // 动态检查权限
    public void requestPermissions(ArrayList<String> permissions, final int requestCode) {
        // Forwards the outcome to the registered listener, passing the request code as the granted
        // file type; with no listener the outcome is dropped.
        requestPermission(permissions, true, new PermissionCallback() {
            @Override
            public void onGranted() {
                // 权限已授予
                if (permissionListener != null) {
                    permissionListener.onPermissionGranted(requestCode);
                }
            }

            @Override
            public void onDenied() {
                // 权限被拒绝
                if (permissionListener != null) {
                    permissionListener.onPermissionDenied();
                }
            }
        });
    }

    public void setOnPermissionResultListener(PermissionResultListener listener) {
        permissionListener = listener;
    }


    /**
     * Receives permission outcomes; only one listener is held, and each set call replaces the
     * previous one.
     */
    public interface PermissionResultListener {
        void onPermissionGranted(int fileType);
        void onPermissionDenied();
    }

    private void addMultiItem(int fileType, String filePath) {
        if (getCurrentFragment() != null) {
            // Attaches the item to the current page of this book, with the remaining numeric
            // fields starting at 0.
            MultiItem item = new MultiItem(bookId, 0, currentPage, 0, 0, fileType, filePath);
            getCurrentFragment().addItemView(item);
        }
    }

    @Override
    public void onTokenResult(int requestCode) {
        // Acts on the request code passed to refreshToken: 10 reloads the book, and
        // REQUEST_LOGIN_DIANDU reloads the page's custom points.
        if (requestCode == LOGIN_REQUIRED_CODE) {
            loadBook();
        } else if (requestCode == BookDianXPageDrawFragment.REQUEST_LOGIN_DIANDU) {
            getCurrentFragment().loadSchoolCustomPoints();
        }
    }

    @Override
    public void onTokenFailed(int requestCode) {

    }

    @Override
    public void onTokenCleared() {

    }
}
