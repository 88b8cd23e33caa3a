/*
 * Lets a user write a question with text, up to three pictures, a grade, a subject and a point
 * reward, then uploads the pictures one at a time and posts the question to the server. At
 * creation the activity loads the user's points and the grade and subject lists, and it can reload
 * them after a token refresh when the server answers with code 10. Publishing chains
 * uploadNextImage through the ImageUploader callback until the last picture succeeds, then
 * submitQuestion sends the confirmed picture keys with the form fields. selectedMedia is kept
 * ending with an empty-path placeholder that the picture grid draws as the add cell, and the
 * submitting flag blocks a second publish while one is in progress.
 */
package com.renvevik.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.core.TokenHelper;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.PublishQuestionConfig;
import com.renvevik.android.entry.PublishQuestionGrade;
import com.renvevik.android.entry.PublishQuestionScore;
import com.renvevik.android.entry.PublishQuestionSubject;
import com.renvevik.android.entry.SubmitQuestionBase;
import com.renvevik.android.upload.ImageUploader;
import com.renvevik.android.upload.UploadClient;
import com.renvevik.android.utils.BookCipher;
import com.renvevik.android.utils.CacheUtils;
import com.renvevik.android.utils.ContentUtils;
import com.renvevik.android.utils.ImageSelectorHelper;
import com.renvevik.android.utils.PreferenceHelper;
import com.renvevik.android.utils.UriUtils2;
import com.renvevik.android.widget.MenuGridView;
import com.taobao.openimui.entity.CustomQuestion;
import com.taobao.openimui.entity.SubmitQuesiton;
import com.taobao.openimui.sample.ChattingOperationCustomSample;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xutils.common.Callback;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_publish_question)
public class PublishQuestionActivity extends BaseActivity implements TokenHelper.TokenListener {

    /**
     * Request code for a screen that returns picture paths under "pic_paths"; onActivityResult
     * removes the entries of selectedMedia whose path matches.
     */
    public static final int REQUEST_REMOVE_PICS = 6;
    /**
     * Result code set only when allQuestion is true and the server accepts the question; the
     * Intent carries a CustomQuestion under EXTRA_SUBMIT_QUESTION.
     */
    public static final int RESULT_SUBMIT_QUESTION = 7; // 新增问题到问题页面的标识

    /**
     * Boolean Intent extra read in onCreate; when true the new question goes back to the caller as
     * a result instead of through ChattingOperationCustomSample.sendQuestion.
     */
    public static final String EXTRA_ALL_QUESTION = "all_question";
    private static final String TAG = "PublishQuestionActivity";
    public static final String EXTRA_SUBMIT_QUESTION = "submit_question";

    // ---------- Views -----------
    // 问题标题
    @ViewInject(R.id.edit_title)
    private EditText editTitle;

    // 问题内容
    @ViewInject(R.id.edit_content)
    private EditText editContent;

    /**
     * Grid of chosen pictures plus the trailing add cell, fed by PicGridAdapter.
     */
    @ViewInject(R.id.question_pic_grid)
    private MenuGridView picGrid;

    /**
     * Subject and grade grids get their adapters in handleConfigResponse, so they stay empty until
     * a config response is parsed.
     */
    @ViewInject(R.id.question_subject_grid)
    private MenuGridView subjectGrid;

    @ViewInject(R.id.question_grade_grid)
    private MenuGridView gradeGrid;

    @ViewInject(R.id.publish_btn)
    private TextView publishBtn;

    /**
     * The five reward tiers; their text must parse as an integer because selectScore reads the
     * chosen amount from the label.
     */
    @ViewInject(R.id.score10_tv)
    private TextView score10Tv;
    @ViewInject(R.id.score20_tv)
    private TextView score20Tv;
    @ViewInject(R.id.score50_tv)
    private TextView score50Tv;
    @ViewInject(R.id.score100_tv)
    private TextView score100Tv;
    @ViewInject(R.id.score200_tv)
    private TextView score200Tv;

    /**
     * Progress overlay: the text shows the upload count and percent, and the layout is shown
     * during uploads and the submit request.
     */
    @ViewInject(R.id.progress_text)
    private TextView progressText;

    @ViewInject(R.id.progress_layout)
    private View progressLayout;
    @ViewInject(R.id.progress)
    private ProgressBar progressBar;

    /**
     * Side length in pixels of each picture cell, set in onCreate to 20% of
     * MainActivity.screenWidth; a 1080 px wide screen gives 216 px.
     */
    private int thumbSize;
    // image
    private List<LocalMedia> selectedMedia;
    /**
     * Adapter over selectedMedia; every change to that list is followed by notifyDataSetChanged on
     * it.
     */
    private PicGridAdapter picGridAdapter;

    /**
     * Starts empty and is replaced in onCreate with the five score views in tier order, so indexes
     * 0 to 4 in the click handlers match the 10, 20, 50, 100 and 200 labels.
     */
    private TextView[] scoreViews = new TextView[0];

    /**
     * Ids sent with the question and mixed into its sign; they keep the value 1 until a grade or
     * subject cell with a non-empty name is tapped.
     */
    private int gradeId = 1;
    private int subjectId = 1;
    /**
     * Reward offered for an answer, parsed from the selected score view's text.
     */
    private int selectedScore;
    private boolean allQuestion;
    /**
     * Points the user owns, taken from the config response; it is 0 until that arrives or when the
     * response has no score object, so every tier click then shows the not-enough toast.
     */
    private int userScore;
    /**
     * True from a valid publish tap until the upload fails or the submit request ends;
     * onPublishClick ignores taps while it is set.
     */
    private boolean submitting;

    // 图片上传接口
    public ImageUploader imageUploader;
    /**
     * Client created once in onCreate from the application context and reused for every upload.
     */
    public UploadClient uploadClient;

    // token失效的消息类型
    private static final int TOKEN_RELOAD_ACTION = 5;

    // handler msg
    private static final int MSG_DISABLE_PUBLISH = 4;
    /**
     * Handler message codes; they only need to differ from each other, since TOKEN_RELOAD_ACTION
     * travels through the token helper and is never sent to handler.
     */
    private static final int MSG_SHOW_PROGRESS = 5;

    // 裁剪后的图片路径
    private String cropImagePath;
    /**
     * Position in selectedMedia of the picture being uploaded; reset to 0 on publish and advanced
     * by each upload success.
     */
    private int uploadIndex;

    /**
     * Keys whose upload reported success; submitQuestion only sends keys found here.
     */
    private Map<String, String> uploadedPaths;
    // 加载图片的配置
    private ImageOptions imageOptions;

    // 年级选择
    private int gradePosition;
    private String gradeName;

    // 科目选择
    private int subjectPosition;
    private boolean initialized = false;
    private String subjectName;

    @Event(R.id.barLeft)
    private void onBackClick(View view) {
        finish();
    }

    /**
     * Checks that the description is not blank, then either starts the sequential picture upload
     * or, when selectedMedia holds only the placeholder, submits directly. submitting is set first
     * so taps during the async work are ignored; the upload failure callback or the submit request
     * callbacks clear it.
     */
    @Event(R.id.publish_btn)
    private void onPublishClick(View view) {
        if (!submitting) {
            if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
                Toast.makeText(this, "问题描述不能为空", Toast.LENGTH_LONG).show();
            } else {
                submitting = true;
                // Size 1 means only the add placeholder; two pictures give size 3 and take the
                // upload path.
                if (selectedMedia.size() > 1) {
                    // Clearing the confirmed set and rewinding the index makes every publish start
                    // the chain from the first picture.
                    uploadedPaths.clear();
                    uploadIndex = 0;
                    uploadNextImage();
                } else {
                    submitQuestion();
                }

                hideKeyboard();
            }
        }
    }

    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editContent.getWindowToken(), 0);
    }

    /**
     * Each tier handler refuses a tier above userScore; with 30 points the 10 and 20 tiers get
     * selected, while 50, 100 and 200 show the toast and keep the previous choice.
     */
    @Event(R.id.score10_tv)
    private void onScore10Click(View view) {
        if (userScore < 10) {
            showNotEnoughScore();
        } else {
            selectScore(0);
        }
    }

    @Event(R.id.score20_tv)
    private void onScore20Click(View view) {
        if (userScore < 20) {
            showNotEnoughScore();
        } else {
            selectScore(1);
        }
    }

    @Event(R.id.score50_tv)
    private void onScore50Click(View view) {
        if (userScore < 50) {
            showNotEnoughScore();
        } else {
            selectScore(2);
        }
    }

    @Event(R.id.score100_tv)
    private void onScore100Click(View view) {
        if (userScore < 100) {
            showNotEnoughScore();
        } else {
            selectScore(3);
        }
    }

    @Event(R.id.score200_tv)
    private void onScore200Click(View view) {
        if (userScore < 200) {
            showNotEnoughScore();
        } else {
            selectScore(4);
        }
    }

    private void showNotEnoughScore() {
        showToast("积分不足，快去赚取积分吧！");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for token refresh results so a code-10 response can lead back to loadConfig
        // via onTokenResult.
        mHelper.setOnTokenListener(this);

        allQuestion = getIntent().getBooleanExtra(EXTRA_ALL_QUESTION, false);

        thumbSize = (int) (MainActivity.screenWidth * 0.2);
        // Starts the async config request; its callback fills userScore and the grids later, and
        // nothing below waits for it.
        loadConfig();

        scoreViews = new TextView[]{score10Tv, score20Tv, score50Tv, score100Tv, score200Tv};
        // selectScore indexes scoreViews, so it must run after the array is filled; the first tier
        // is chosen without checking userScore, and submitQuestion checks the amount again before
        // sending.
        selectScore(0);

        selectedMedia = new ArrayList<>();
        uploadedPaths = new HashMap<>();

        // Seeds the trailing placeholder that the grid draws as the add cell; the rest of the
        // class treats size() - 1 as the number of real pictures.
        selectedMedia.add(new LocalMedia(""));
        picGridAdapter = new PicGridAdapter();
        picGrid.setAdapter(picGridAdapter);

        imageUploader = new ImageUploader();
        uploadClient = imageUploader.createClient(getApplicationContext());
        imageUploader.setUploadCallback(new ImageUploader.UploadCallback() {
            @Override
            public void onProgress(int currentProgress) {
                // Counts are 1-based over real pictures; uploading the second of three shows
                // "(2/3)" followed by the percent.
                int cur = uploadIndex + 1;
                int total = selectedMedia.size() - 1;
                progressText.setText("正在上传图片(" + cur + "/" + total + ")" + currentProgress + "%");
            }

            @Override
            public void onSuccess(String key) {
                // submitQuestion only checks containsKey on this map, so the stored value plays no
                // part.
                uploadedPaths.put(key, key);
                ++uploadIndex;
                Log.d(TAG, "onSuccess: currentIndex=" + uploadIndex);
                // With three pictures selectedMedia has size 4: successive successes make
                // uploadIndex 1, 2, then 3, and 3 < 3 fails, so the question is submitted.
                if (uploadIndex < selectedMedia.size() - 1) {// 还有图片要上传,继续
                    uploadNextImage();
                } else {
                    // 上传完毕后，提交问题
                    submitQuestion();
                    for (int i = 0; i < uploadKeys.size(); i++) {
                        Log.d(TAG, "onProgress: " + uploadKeys.get(i));
                    }
                }
            }

            @Override
            public void onFailure() {
                // Clearing submitting and uploadKeys lets the user tap publish again and restart
                // from the first picture; keys already uploaded in this round are dropped.
                hideProgress();
                submitting = false;
                uploadKeys.clear();
                showToast("上传图片失败,请重新选择图片");
            }
        });
    }

    /**
     * Uploads the picture at uploadIndex; the next upload starts only from the success callback,
     * so uploads run one at a time. The callers only pass indexes below size() - 1, which keeps
     * the placeholder out of the uploads, and the guard returns on an empty list or an index past
     * the end.
     */
    private void uploadNextImage() {
        if (selectedMedia.isEmpty() || selectedMedia.size() <= uploadIndex) {
            return;
        }

        String path = selectedMedia.get(uploadIndex).getPath();
        // The file name is the part after the last slash, or the whole path when it has none.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        // Key layout: the path from ImageSelectorHelper.dailyDirPath for "questions/", then the
        // stored user id (a random UUID when none is stored), an underscore, the current
        // milliseconds and the file name, so picking the same file twice still yields different
        // keys unless both fall in the same millisecond.
        String key = ImageSelectorHelper.dailyDirPath("questions/") + PreferenceHelper.getString(x.app(), AppContext.KEY_USER_ID, UUID.randomUUID().toString()) + "_" + System.currentTimeMillis() + fileName;
        // Recorded before the upload starts so uploadKeys keeps the picking order; submitQuestion
        // sends only those also present in uploadedPaths.
        uploadKeys.add(key);
        imageUploader.upload(uploadClient, key, path);
        // Shows the overlay through handler, which runs on the looper of the thread that
        // constructed the activity.
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressText.setText("");
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        progressText.setText("");
    }

    // 选择分数点击
    private void selectScore(int pos) {
        // Resets every tier to the unselected style before highlighting pos, so exactly one tier
        // looks selected.
        for (int i = 0; i < scoreViews.length; i++) {
            scoreViews[i].setTextColor(getResources().getColor(R.color.gray333_text_color));
            scoreViews[i].setBackgroundResource(R.drawable.small_corner_grayf8);
        }

        scoreViews[pos].setTextColor(Color.WHITE);
        scoreViews[pos].setBackgroundResource(R.drawable.small_corner_red);
        // The amount comes from the label text, so "50" gives 50; a label that is not a plain
        // integer throws NumberFormatException.
        selectedScore = Integer.valueOf(scoreViews[pos].getText().toString());
    }

    /**
     * Parses the decrypted config JSON and acts on its error code: 0 fills userScore and both
     * grids, 10 asks for a token refresh, 1 and 9 show the server's message, and other codes are
     * ignored.
     */
    private void handleConfigResponse(String result) {
        Gson gson = new Gson();
        PublishQuestionConfig publishQuestionConfig = gson.fromJson(result,
                new TypeToken<PublishQuestionConfig>() {
                }.getType());
        switch (publishQuestionConfig.getErrorCode()) {
            case 0:
                PublishQuestionScore mAllScore = publishQuestionConfig.getmAllScore();
                if (mAllScore != null) {
                    userScore = mAllScore.getALLSCORRE();
                } else {
                    userScore = 0;
                    showNotEnoughScore();
                }

                List<PublishQuestionGrade> gradeSource = publishQuestionConfig.getGrades();
                List<PublishQuestionSubject> subjectSource = publishQuestionConfig.getSubjects();

                // Pads the list with empty entries up to the next multiple of four: with 10
                // subjects the remainder is 2, so entries are added at i = 2 and 3, giving 12;
                // with 8 the remainder is 0 and the break adds nothing.
                int subjectR = subjectSource.size() % 4;
                for (int i = subjectR; 4 - i > 0; i++) {
                    if (i == 0) {
                        break;
                    }
                    subjectSource.add(new PublishQuestionSubject());
                }

                // Same padding for grades; 5 grades have remainder 1 and gain three empty entries.
                int gradeR = gradeSource.size() % 4;
                for (int i = gradeR; 4 - i > 0; i++) {
                    if (i == 0) {
                        break;
                    }
                    gradeSource.add(new PublishQuestionGrade());
                }

                // The lists were changed in place above and the adapters keep these references.
                GradeAdapter gradeAdapter = new GradeAdapter(gradeSource);
                SubjectAdapter subjectAdapter = new SubjectAdapter(subjectSource);
                subjectGrid.setAdapter(subjectAdapter);
                gradeGrid.setAdapter(gradeAdapter);
                break;

            case 10: // token 过期
                // If the helper reports TOKEN_RELOAD_ACTION back through onTokenResult,
                // handleTokenAction calls loadConfig again.
                mHelper.refreshToken(TOKEN_RELOAD_ACTION, PublishQuestionActivity.this);
                break;

            case 1:
            case 9:
                showToast(publishQuestionConfig.getErrorInfo());
                break;

            default:
                break;
        }
    }

    /**
     * Requests the question config and caches the decrypted body; on a network error it parses the
     * cached copy under the same key, or shows the generic error message when none is found.
     */
    private void loadConfig() {
        String cTime = System.currentTimeMillis() + "";
        // The sign is the MD5 of the channel id and cTime joined by "|"; the server also receives
        // both values as separate parameters.
        String sign = MD5.md5(getResources().getString(R.string.suny_channel) + "|" + cTime);
        RequestParams params = new RequestParams("http://api.service.example/applicationuser/v2/loadQuestionConfig");
        params.addBodyParameter("channelid", getResources().getString(R.string.suny_channel));
        params.addBodyParameter("cTime", cTime);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");

        // The cache key is the MD5 of the request's string form, and the cache file is that key
        // inside the "json" cache directory.
        final String cacheKey = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        Log.d(TAG, "loadData: url=" + params.toString());
        //GET请求（请求数据）
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Only the decrypted text is cached, so the error path can parse the cached
                    // copy without decrypting it.
                    String value = BookCipher.decryptWithFallbackKey(result);
                    Log.d(TAG, "onSuccess: +" + value);
                    CacheUtils.saveCache(cacheDir, cacheKey, value);
                    handleConfigResponse(value);
                } catch (Exception e) {
                    // A decryption or parse failure is only printed; the grids stay empty and
                    // userScore stays 0.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Read from the same directory and key that onSuccess writes to.
                String oldResult = CacheUtils.readCache(cacheDir + File.separator + cacheKey);
                if (TextUtils.isEmpty(oldResult)) {
                    showToast(getResources().getString(R.string.error_message));
                } else {
                    handleConfigResponse(oldResult);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    // 待上传图片的key
    private List<String> uploadKeys = new ArrayList<>();
    /**
     * Applies the two view updates posted by uploadNextImage and submitQuestion: disabling the
     * publish button and showing the progress overlay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DISABLE_PUBLISH:
                    publishBtn.setEnabled(false);
                    break;
                case MSG_SHOW_PROGRESS:
                    showProgress();
                    break;
            }
        }
    };

    /**
     * Sends the question with the confirmed picture keys, reward, grade and subject, then handles
     * the server's answer. It runs straight from a publish tap with no pictures and from the last
     * upload success, and it clears uploadKeys so the next publish builds its list from scratch.
     */
    private void submitQuestion() {
        // Rejects a reward above the user's points, such as the pre-selected 10 while userScore is
        // still 0, and resets the progress and submitting state so the user can publish again.
        if (selectedScore > userScore) {
            showNotEnoughScore();
            hideProgress();
            submitting = false;
        } else {
            String cTime = System.currentTimeMillis() + "";
            // Signed fields in order are channel, cTime, score, grade id and subject id joined by
            // "|"; score 20, grade 3 and subject 2 give the MD5 of channel|cTime|20|3|2.
            String sign = MD5.md5(getResources().getString(R.string.suny_channel) + "|" +
                    cTime + "|" + selectedScore +
                    "|" + gradeId + "|"
                    + subjectId);
            RequestParams params = new RequestParams("http://api.service.example/applicationuser/v3/submitStudentQuestion");
            params.addBodyParameter("channelid", getResources().getString(R.string.suny_channel));
            // Blank content is sent as an empty string; otherwise the untrimmed text goes through
            // ContentUtils.encodeContent.
            params.addBodyParameter("content", !TextUtils.isEmpty(editContent.getText().toString().trim()) ? ContentUtils.encodeContent(editContent.getText().toString()) : "");
            StringBuilder builder = new StringBuilder();
            // Joins at most the first three keys with "|", stops at the first key not in
            // uploadedPaths, and removes every "questions/" from each key. Keys a and b both
            // confirmed give "a|b"; with a confirmed and b not, the loop leaves "a|", which the
            // trim below turns into "a".
            if (!uploadKeys.isEmpty()) {
                for (int i = 0; i < uploadKeys.size(); i++) {
                    if (i >= 3) {
                        break;
                    }
                    String key = uploadKeys.get(i);
                    if(!uploadedPaths.containsKey(key)) {
                        break;
                    }
                    builder.append(key.replace("questions/",""));
                    if (i == uploadKeys.size() - 1) {
                        continue;
                    } else {
                        builder.append("|");
                    }
                }
            }
            // Reached on every path that sends the request, so keys from this attempt cannot be
            // reused by a later publish.
            uploadKeys.clear();
            String imagesPath = builder.toString();
            if (imagesPath.endsWith("|")) {
                imagesPath = imagesPath.substring(0, imagesPath.length() - 1);
            }
            params.addBodyParameter("images", imagesPath);
            params.addBodyParameter("score", "" + selectedScore);
            params.addBodyParameter("grade", "" + gradeId);
            params.addBodyParameter("subject", "" + subjectId);
            params.addBodyParameter("cTime", cTime);
            params.addBodyParameter("sign", sign);
            params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
            params.addHeader("Content-Type", "application/json;charset=UTF-8");
            Log.d(TAG, "loadData: url=" + params.toString());
            // Each callback below re-enables the button and hides the overlay; onError,
            // onCancelled and onFinished also clear submitting.
            submitting = true;
            handler.sendEmptyMessage(MSG_DISABLE_PUBLISH);
            progressLayout.setVisibility(View.VISIBLE);

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        publishBtn.setEnabled(true);
                        progressLayout.setVisibility(View.GONE);
                        String value = BookCipher.decryptWithFallbackKey(result);
                        Log.d(TAG, "onSuccess: +" + value);
                        Gson gson = new Gson();
                        SubmitQuestionBase submitQuestionBase = gson.fromJson(value,
                                new TypeToken<SubmitQuestionBase>() {
                                }.getType());

                        // Code 0 means accepted, 1, 2, 3 and 9 carry a message to show, and 10
                        // asks for a token refresh, after which handleTokenAction only reloads the
                        // config and does not resend the question.
                        switch (submitQuestionBase.getErrorCode()) {
                            case 0:
                                // 发送图文消息
                                if (!allQuestion) {
                                    ChattingOperationCustomSample.sendQuestion( submitQuestionBase.getQuestion());
                                } else {
                                    // 返回添加问题结果
                                    SubmitQuesiton question = submitQuestionBase.getQuestion();
                                    CustomQuestion customQuestion = new CustomQuestion();
                                    customQuestion.setUSER_PHOTO(question.getUSER_PHOTO());
                                    // CAN_ANSWER is set to true rather than copied from the
                                    // response.
                                    customQuestion.setCAN_ANSWER(true);
                                    customQuestion.setCREATE_TIME(question.getCREATE_TIME());
                                    customQuestion.setGRADE_ID(question.getGRADE_ID());
                                    customQuestion.setGRADE_NAME(question.getGRADE_NAME());
                                    customQuestion.setID(question.getID());
                                    customQuestion.setIMAGES_LARGE(question.getIMAGES_LARGE());
                                    customQuestion.setIMAGES_SMALL(question.getIMAGES_LARGE());
                                    customQuestion.setIS_MYSELF(question.getIS_MYSELF());
                                    customQuestion.setQ_CONTENT(question.getQ_CONTENT());
                                    customQuestion.setQ_SCORE(question.getQ_SCORE());
                                    customQuestion.setQ_STATUS(question.getQ_STATUS());
                                    customQuestion.setQ_TITLE(question.getQ_TITLE());
                                    customQuestion.setREPLY_COUNT(question.getREPLY_COUNT());
                                    customQuestion.setSUBJECT_ID(question.getSUBJECT_ID());
                                    customQuestion.setSUBJECT_NAME(question.getSUBJECT_NAME());
                                    customQuestion.setUSER_ID(question.getUSER_ID());
                                    customQuestion.setUSER_NAME(question.getUSER_NAME());
                                    customQuestion.setUSER_ID(question.getUSER_ID());
                                    Intent data = new Intent();
                                    data.putExtra(EXTRA_SUBMIT_QUESTION, customQuestion);
                                    setResult(RESULT_SUBMIT_QUESTION, data);
                                    submitting = false;
                                    PublishQuestionActivity.this.finish();
                                }
                                finish();
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 9:
                                showToast(submitQuestionBase.getErrorInfo());
                                break;
                            case 10: //  token 过期
                                mHelper.refreshToken(TOKEN_RELOAD_ACTION, PublishQuestionActivity.this);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception while decrypting, parsing or handling the answer shows a
                        // generic send-failure toast.
                        e.printStackTrace();
                        showToast("发送失败！");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    publishBtn.setEnabled(true);
                    submitting = false;
                    progressLayout.setVisibility(View.GONE);
                    showToast(getResources().getString(R.string.error_upload));
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    publishBtn.setEnabled(true);
                    submitting = false;
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onFinished() {
                    // Resets the same state as onError and onCancelled, so the button and the
                    // submitting flag come back in every case that reaches it.
                    publishBtn.setEnabled(true);
                    submitting = false;
                    progressLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onTokenResult(int code) {
        // Passes the action code given to refreshToken on to handleTokenAction.
        handleTokenAction(code);
    }

    @Override
    public void onTokenFailed(int errorCode) {
    }

    @Override
    public void onTokenCleared() {
    }

    private void handleTokenAction(int type) {
        // Only TOKEN_RELOAD_ACTION has an action; other codes do nothing.
        switch (type) {
            case TOKEN_RELOAD_ACTION:
                loadConfig();
                break;
        }
    }

    /**
     * Holds a cell's image view so recycled grid cells skip findViewById.
     */
    class PicViewHolder {
        private ImageView imageView;
    }

    /**
     * Shows every entry of selectedMedia, including the trailing placeholder as the add cell; item
     * ids are the positions.
     */
    class PicGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selectedMedia.size();
        }

        @Override
        public Object getItem(int i) {
            return selectedMedia.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Each bind resizes the image to a thumbSize square, then draws the add background for the
         * last position or, for any other, the picture loaded by Glide, center-cropped and decoded
         * at thumbSize.
         */
        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final PicViewHolder picViewHolder;
            if (view == null) {
                picViewHolder = new PicViewHolder();
                view = getLayoutInflater().inflate(
                        R.layout.question_pic_grid_item, null);
                picViewHolder.imageView = (ImageView) view
                        .findViewById(R.id.pic_imageview);
                view.setTag(picViewHolder);
            } else {
                picViewHolder = (PicViewHolder) view.getTag();
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.width = thumbSize;
            layoutParams.height = thumbSize;
            picViewHolder.imageView.setLayoutParams(layoutParams);
            final String path = selectedMedia.get(i).getPath();
            if (i == selectedMedia.size() - 1) { // 最后一个add更多
                picViewHolder.imageView
                        .setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                picViewHolder.imageView.setBackgroundResource(R.drawable.add_pic_selector);
                Log.d(TAG, "getView: last=" + i);
            } else {
                Log.d(TAG, "getView: pos=" + i);
                Glide.with(viewGroup.getContext())
                        .load(selectedMedia.get(i).getPath())
                        .placeholder(R.drawable.default_img_bg)
                        .centerCrop()
                        .override(thumbSize, thumbSize).into(picViewHolder.imageView);
            }

            // The listener keeps position i; a click first asks for both storage permissions and
            // calls onPicClicked only once they are granted, while a denial does nothing.
            picViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    requestPermission(permissions, true, new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            onPicClicked(i);
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
                }
            });
            return view;
        }
    }

    /**
     * A real picture opens the preview; the add cell opens the selector unless three pictures are
     * already chosen. With two pictures, size 3: tapping position 1 previews it, and tapping
     * position 2 opens the selector with extra_already_num set to 2.
     */
    private void onPicClicked(int i) {
        if (i < selectedMedia.size() - 1) {
            List<LocalMedia> medias = new ArrayList<>();
            medias.addAll(selectedMedia);
            // The copy drops the placeholder so the preview list holds only real pictures and
            // position i still points at the tapped one.
            medias.remove(selectedMedia.size() - 1);
            ImagePreviewActivity.startPreview(this, medias, medias, 3, i);
        } else if (selectedMedia.size() >= 4) {
            showToast("最多可上传3张图片");
        } else {
            Intent intent = new Intent(this, ImageSelectorActivity.class);
            intent.putExtra("extra_already_num", selectedMedia.size() - 1);
            // Request code 3 sends the returned "outputList" to setSelectedMedia in append mode.
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Offers camera capture or a gallery pick in a dialog built from R.layout.multi_video with
     * relabeled buttons; each choice closes the dialog before starting its activity with request
     * code 3.
     */
    private void showMediaChooser() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.multi_video, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        Button cameraBtn = (Button) dialogView.findViewById(R.id.btn_start_video);
        cameraBtn.setText(getResources().getString(R.string.start_camera));

        Button localPicBtn = (Button) dialogView.findViewById(R.id.btn_local_video);
        localPicBtn.setText(getResources().getString(R.string.local_pic));
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
                startActivityForResult(intent, 3);
            }
        });

        localPicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent picIntent = new Intent(Intent.ACTION_PICK);
                picIntent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(picIntent, 3);
            }
        });

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: data=" + data);
        if (data != null) {
            // Resolves the returned Uri to a path through UriUtils2 and redraws the grid only when
            // a path was found.
            if (requestCode == 30) {
                Uri uri = data.getData();
                cropImagePath = UriUtils2.getPath(this, uri);
                if (cropImagePath != null) {
                    picGridAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 3) { //  拍照或本地相册选择图片
                ArrayList<LocalMedia> selected = (ArrayList<LocalMedia>) data.getSerializableExtra("outputList");
                setSelectedMedia(selected, false);
            } else if (resultCode == 69) {
                //这里接受裁剪后的图片uri
                cropImagePath = data.getStringExtra("crop_img_uri");
            } else if (requestCode == REQUEST_REMOVE_PICS) {
                ArrayList<CharSequence> select = data.getCharSequenceArrayListExtra("pic_paths");
                // Walks selectedMedia backwards so a removal does not shift entries still to be
                // checked; every entry with a matching path is removed, duplicates included.
                for (CharSequence sequence : select) {
                    for (int i = selectedMedia.size() - 1; i >= 0; i--) {
                        if (sequence.toString().equals(selectedMedia.get(i).getPath())) {
                            selectedMedia.remove(i);
                        }
                    }
                }
                picGridAdapter.notifyDataSetChanged();
            } else if (requestCode == ImagePreviewActivity.REQUEST_PREVIEW) {
                List<LocalMedia> selectedPic = (List<LocalMedia>) data.getSerializableExtra("outputList");
                // isDone true: the preview's list replaces the whole current selection.
                setSelectedMedia(selectedPic, true);
            }
        }
    }

    /**
     * Replaces the list when isDone is true or appends after dropping the placeholder, then adds
     * the placeholder back and redraws. Appending [b, c] to [a, ""] gives [a, b, c, ""]; replacing
     * with [b] gives [b, ""].
     */
    private void setSelectedMedia(List<LocalMedia> selected, boolean isDone) {
        if (isDone) {
            selectedMedia.clear();
        } else {
            selectedMedia.remove(selectedMedia.size() - 1);
        }
        selectedMedia.addAll(selected);
        selectedMedia.add(new LocalMedia(""));
        picGridAdapter.notifyDataSetChanged();
    }

    /**
     * Holder shared by the grade and subject cells.
     */
    class TextViewHolder {
        private TextView textView;
    }

    /**
     * Shows grade names and draws the cell at gradePosition in red; gradePosition starts at 0, so
     * the first cell looks selected before any tap while gradeId keeps 1 until a tap.
     */
    class GradeAdapter extends BaseAdapter {
        List<PublishQuestionGrade> items;

        public GradeAdapter(List<PublishQuestionGrade> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TextViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new TextViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.grid_item_publish_config, null);
                viewHolder.textView = (TextView) convertView
                        .findViewById(R.id.menu_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TextViewHolder) convertView.getTag();
            }
            final PublishQuestionGrade grade = items.get(position);
            final TextView tv = viewHolder.textView;
            tv.setText(grade.getGRADE_NAME());

            // The color is set on every bind because a recycled cell keeps the last color it had.
            if (position == gradePosition) {
                tv.setTextColor(Color.RED);
            } else {
                tv.setTextColor(getResources().getColor(R.color.gray333_text_color));
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Padding entries added in handleConfigResponse have no name, so tapping them
                    // changes nothing.
                    if (!TextUtils.isEmpty(grade.getGRADE_NAME())) {
                        gradePosition = position;
                        notifyDataSetChanged();
                        // Turns the tapped cell red at once; notifyDataSetChanged redraws the rest
                        // with the new gradePosition.
                        tv.setTextColor(Color.RED);
                        gradeName = grade.getGRADE_NAME();
                        gradeId = grade.getID();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Works like GradeAdapter for subjects, tracking subjectPosition and subjectId; the tapped
     * cell turns red when the grid redraws after notifyDataSetChanged.
     */
    class SubjectAdapter extends BaseAdapter {
        List<PublishQuestionSubject> items;

        public SubjectAdapter(List<PublishQuestionSubject> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TextViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new TextViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.grid_item_publish_config, null);
                viewHolder.textView = (TextView) convertView
                        .findViewById(R.id.menu_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TextViewHolder) convertView.getTag();
            }
            final PublishQuestionSubject subject = items.get(position);
            final TextView tv = viewHolder.textView;
            tv.setText(subject.getSUBJECT_NAME());

            if (position == subjectPosition) {
                tv.setTextColor(Color.RED);
            } else {
                tv.setTextColor(getResources().getColor(R.color.gray333_text_color));
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(subject.getSUBJECT_NAME())) {
                        subjectPosition = position;
                        notifyDataSetChanged();
                        subjectName = subject.getSUBJECT_NAME();
                        subjectId = subject.getID();

                    }
                }
            });
            return convertView;
        }
    }
}
