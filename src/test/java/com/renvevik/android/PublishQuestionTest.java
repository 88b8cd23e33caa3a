/*
 * Robolectric tests of the question-publishing screen. open sets up the launcher and then
 * PublishQuestionActivity; the adapter on the grade grid marks the loaded config. picture writes a
 * file and registers it in DeviceMedia so the selector lists it; choosePictures answers the
 * selector's request directly; publish fills the description and taps the button. The tests check
 * what the fake server stored, the user's score, the toasts shown, and whether the question went
 * to ChattingOperationCustomSample.sentQuestions or came back as the activity result.
 */
package com.renvevik.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvevik.android.activity.ImagePreviewActivity;
import com.renvevik.android.activity.ImageSelectorActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.PublishQuestionActivity;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.utils.PreferenceHelper;
import com.taobao.openimui.entity.CustomQuestion;
import com.taobao.openimui.sample.ChattingOperationCustomSample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishQuestionTest extends AppTestCase {

    /**
     * Storage permissions are granted before every test, so the screen and the selector can read
     * the device's pictures.
     */
    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * With allQuestion true, the published question comes back as the activity result and is not
     * sent to the chat, as forTheQuestionListTheStoredQuestionComesBackAsTheResult checks.
     */
    static PublishQuestionActivity open(boolean allQuestion) {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PublishQuestionActivity.class)
                .putExtra(PublishQuestionActivity.EXTRA_ALL_QUESTION, allQuestion);
        // visible() attaches the activity to a window so the grids lay out their cells; tapCell
        // reads those child views.
        PublishQuestionActivity activity = Robolectric.buildActivity(PublishQuestionActivity.class, intent).setup().visible().get();
        waitFor("the config", () -> grid(activity, R.id.question_grade_grid).getAdapter() != null);
        return activity;
    }

    static GridView grid(Activity activity, int id) {
        return (GridView) activity.findViewById(id);
    }

    /** Taps a grid's cell, or the picture in it. */
    static void tapCell(Activity activity, int grid, int position) {
        // Waits until at least position + 1 cells exist, because a GridView has children only once
        // it has laid them out; position counts visible children, not adapter items.
        waitFor("the cells", () -> grid(activity, grid).getChildCount() > position);
        View cell = grid(activity, grid).getChildAt(position);
        // A cell that holds a pic_imageview gets the tap on that image; any other cell gets it on
        // the cell itself.
        View picture = cell.findViewById(R.id.pic_imageview);
        (picture != null ? picture : cell).performClick();
    }

    /** A picture on the device, listed in its media store. */
    String picture(String name) throws IOException {
        // Each file lies in the app's files directory and holds "picture " plus its name; the
        // upload test later compares these bytes with the file on the server.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), ("picture " + name).getBytes());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Adding the path to DeviceMedia.inserted is what makes the picture show up in the
        // selector's grid.
        DeviceMedia.inserted.add(values);
        return file.getAbsolutePath();
    }

    /** Picks pictures as the selector answers: from the grid's last cell. */
    static void choosePictures(PublishQuestionActivity activity, String... paths) {
        // The picture grid's last cell is the add cell; with nothing chosen it is the only cell,
        // which is why tapping cell 0 in the upload test also opens the selector.
        tapCell(activity, R.id.question_pic_grid, grid(activity, R.id.question_pic_grid).getAdapter().getCount() - 1);
        ArrayList<LocalMedia> chosen = new ArrayList<>();
        for (String path : paths) {
            chosen.add(new LocalMedia(path));
        }
        // Answers the pending selector request with an outputList of LocalMedia, the same result
        // the selector returns, without building ImageSelectorActivity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("outputList", chosen));
    }

    static void publish(PublishQuestionActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_content)).setText(text);
        tap(activity.findViewById(R.id.publish_btn));
    }

    @Test
    public void aLostSessionIsRenewedWithTheTokenAndTheConfigLoadsAgain() {
        // The stored token lets the screen renew its session before the config loads.
        PreferenceHelper.put(app, AppContext.TOKEN_KEY, "token-1001");
        PublishQuestionActivity activity = open(false);
        assertTrue(server.requests.contains("/applicationuser/v2/tokenAsync"));
        // five grades fill two rows of four, three subjects one
        assertEquals(8, grid(activity, R.id.question_grade_grid).getAdapter().getCount());
        assertEquals(4, grid(activity, R.id.question_subject_grid).getAdapter().getCount());
    }

    @Test
    public void picturesChosenInTheSelectorAreUploadedAndTheQuestionGoesToTheChat() throws IOException {
        loggedIn();
        String first = picture("first.jpg");
        String second = picture("second.jpg");
        PublishQuestionActivity activity = open(false);
        // No picture is chosen yet, so cell 0 is the add cell and opens the selector.
        tapCell(activity, R.id.question_pic_grid, 0);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The selector is told that no picture has been chosen yet.
        assertEquals(0, asked.intent.getIntExtra("extra_already_num", -1));

        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, asked.intent).setup().visible().get();
        GridView images = grid(selector, R.id.image_grid);
        // Exactly the two files registered above are listed.
        waitFor("the device's pictures", () -> images.getChildCount() == 2);
        images.performItemClick(images.getChildAt(0), 0, 0);
        images.performItemClick(images.getChildAt(1), 1, 1);
        tap(selector.findViewById(R.id.btn_done));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // The count of 3 is the two chosen pictures plus the add cell.
        assertEquals(3, grid(activity, R.id.question_pic_grid).getAdapter().getCount());

        // Grade cell 2 and subject cell 1 are the sources of the GRADE_NAME and SUBJECT_NAME
        // checked below.
        tapCell(activity, R.id.question_grade_grid, 2);
        tapCell(activity, R.id.question_subject_grid, 1);
        publish(activity, "三角形的面积怎么算？");
        // Sending to the chat is the last step, so once the question is there the upload and the
        // submit are done.
        waitFor("the question sent", () -> ChattingOperationCustomSample.sentQuestions.size() == 1);

        JsonObject stored = server.questions.get(0);
        assertEquals("三角形的面积怎么算？", stored.get("Q_CONTENT").getAsString());
        assertEquals("三年级", stored.get("GRADE_NAME").getAsString());
        assertEquals("数学", stored.get("SUBJECT_NAME").getAsString());
        // No score was tapped, and the stored question carries 10.
        assertEquals(10, stored.get("Q_SCORE").getAsInt());
        // IMAGES_LARGE joins the upload keys with "|" in the chosen order; each key ends with the
        // file's name, and the file under questions/ in the server's upload directory holds the
        // bytes that picture() wrote.
        String[] keys = stored.get("IMAGES_LARGE").getAsString().split("\\|");
        assertEquals(2, keys.length);
        assertTrue(keys[0].endsWith("first.jpg") && keys[1].endsWith("second.jpg"));
        assertEquals("picture first.jpg", new String(Files.readAllBytes(new File(server.uploadDir, "questions/" + keys[0]).toPath())));
        assertEquals(50, server.user("USER_ID", "1001").get("score").getAsInt());
        // The chat message carries the ID that the server gave the stored question.
        assertEquals(stored.get("ID").getAsInt(), ChattingOperationCustomSample.sentQuestions.get(0).getID());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureTakenOutInThePreviewOrTheRemoveScreenLeavesTheGrid() throws IOException {
        loggedIn();
        String first = picture("first.jpg");
        String second = picture("second.jpg");
        PublishQuestionActivity activity = open(false);
        // The picture grid now holds first, second and the add cell.
        choosePictures(activity, first, second);
        // Cell 1 is the second picture, so the preview opens on it and shows 2/2.
        tapCell(activity, R.id.question_pic_grid, 1);
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePreviewActivity.REQUEST_PREVIEW, preview.requestCode);

        ImagePreviewActivity screen = Robolectric.buildActivity(ImagePreviewActivity.class, preview.intent).setup().get();
        assertEquals("2/2", ((TextView) screen.findViewById(R.id.preview_index)).getText().toString());
        // preview_select takes the shown picture out of the choice before done is tapped.
        tap(screen.findViewById(R.id.preview_select));
        tap(screen.findViewById(R.id.btn_done));
        // isDone marks that the preview ended with done, not with back.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isDone", false));
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The count of 2 is first plus the add cell; second has left the grid.
        assertEquals(2, grid(activity, R.id.question_pic_grid).getAdapter().getCount());
        assertEquals(first, ((LocalMedia) grid(activity, R.id.question_pic_grid).getAdapter().getItem(0)).getPath());

        ArrayList<CharSequence> removed = new ArrayList<>();
        removed.add(first);
        // The remove screen's answer is fed to onActivityResult directly as a list of paths;
        // removing first leaves only the add cell.
        shadowOf(activity).callOnActivityResult(PublishQuestionActivity.REQUEST_REMOVE_PICS, Activity.RESULT_OK,
                new Intent().putCharSequenceArrayListExtra("pic_paths", removed));
        assertEquals(1, grid(activity, R.id.question_pic_grid).getAdapter().getCount());
    }

    @Test
    public void forTheQuestionListTheStoredQuestionComesBackAsTheResult() {
        loggedIn();
        PublishQuestionActivity activity = open(true);
        publish(activity, "为什么天是蓝的？");
        waitFor("the result", activity::isFinishing);
        // The question the server stored comes back in the result, and nothing goes to the chat.
        assertEquals(PublishQuestionActivity.RESULT_SUBMIT_QUESTION, shadowOf(activity).getResultCode());
        CustomQuestion question = (CustomQuestion) shadowOf(activity).getResultIntent()
                .getSerializableExtra(PublishQuestionActivity.EXTRA_SUBMIT_QUESTION);
        assertEquals("为什么天是蓝的？", question.getQ_CONTENT());
        assertEquals(server.questions.get(0).get("ID").getAsInt(), question.getID());
        assertTrue(ChattingOperationCustomSample.sentQuestions.isEmpty());
    }

    @Test
    public void aScoreTheUserCannotPayIsRefusedOnScreenAndByTheServer() {
        loggedIn();
        PublishQuestionActivity activity = open(false);
        // Choosing 100 points is refused on the spot with a toast, since the user's score is too
        // low for it.
        tap(activity.findViewById(R.id.score100_tv));
        assertEquals("积分不足，快去赚取积分吧！", ShadowToast.getTextOfLatestToast());

        // The server's score drops to 5 only after the screen has loaded its own figure, so this
        // screen's check passes and the server refuses the question instead: nothing is stored and
        // the screen stays open.
        server.user("USER_ID", "1001").addProperty("score", 5);
        publish(activity, "能便宜点吗？");
        waitFor("the refusal", () -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.questions.isEmpty());
        assertFalse(activity.isFinishing());

        // with 5 loaded as the user's score the question is refused on screen, and may be published again
        PublishQuestionActivity poorer = open(false);
        int shown = ShadowToast.shownToastCount();
        publish(poorer, "能便宜点吗？");
        publish(poorer, "能便宜点吗？");
        // Each publish shows its own toast, so a first refusal does not block a second attempt.
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertEquals("积分不足，快去赚取积分吧！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyDescriptionSendsNothingAndAFailedUploadAllowsPublishingAgain() {
        loggedIn();
        PublishQuestionActivity activity = open(false);
        // A description made only of spaces counts as empty.
        publish(activity, "  ");
        assertEquals("问题描述不能为空", ShadowToast.getTextOfLatestToast());

        // This path was never written, so the picture's upload fails.
        choosePictures(activity, app.getFilesDir() + "/gone.jpg");
        publish(activity, "图片丢了");
        waitFor("the failure", () -> "上传图片失败,请重新选择图片".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed upload the question is never submitted.
        assertFalse(server.requests.contains("/applicationuser/v3/submitStudentQuestion"));
        // publishing is allowed again: the upload is tried once more and fails the same way
        publish(activity, "图片丢了");
        // The three toasts are the empty-description one and the two upload failures.
        waitFor("the second failure", () -> ShadowToast.shownToastCount() == 3);
    }
}
