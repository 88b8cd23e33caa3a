/*
 * Tests the extension screens. The idiom-game menu and level buttons must start the right activity
 * with the right extras, and the screen each one leads to must show the matching title. Back must
 * finish the screen it is on. The share helper must build the download link, add a stored share
 * code to it, and show that link in a dialog that offers the sharing platforms.
 */
package com.renvevik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.renvevik.android.activity.ExpandActivity;
import com.renvevik.android.activity.ExpandDetailActivity;
import com.renvevik.android.activity.IdiomLevel;
import com.renvevik.android.activity.IdomGuess;
import com.renvevik.android.utils.ApiEndpoints;
import com.renvevik.android.utils.PreferenceHelper;
import com.renvevik.android.utils.ShareHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExpandTest extends AppTestCase {

    /**
     * Builds and sets up the given screen from the intent and returns the text of its idiom_title
     * view. This lets a test check which title a started intent leads to.
     */
    static String shown(Intent intent, Class<? extends android.app.Activity> screen) {
        return ((TextView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.idiom_title)).getText().toString();
    }

    @Test
    public void theMenusOpenTheGameInItsModeAndTheLevelsAndBackFinishes() {
        ExpandActivity menu = Robolectric.buildActivity(ExpandActivity.class).setup().get();
        // The starts and modes arrays are parallel. start_begin must pass game_type 0 and show the
        // entry-mode title, and start_advanced must pass game_type 1 and show the advanced title.
        int[] starts = {R.id.start_begin, R.id.start_advanced};
        String[] modes = {"成语猜猜看：入门", "成语猜猜看：进阶"};
        for (int i = 0; i < starts.length; i++) {
            tap(menu.findViewById(starts[i]));
            Intent game = shadowOf(menu).getNextStartedActivity();
            assertEquals(IdomGuess.class.getName(), game.getComponent().getClassName());
            assertEquals(i, game.getIntExtra("game_type", -1));
            assertEquals(modes[i], shown(game, IdomGuess.class));
        }
        ExpandDetailActivity detail = Robolectric.buildActivity(ExpandDetailActivity.class).setup().get();
        int[] levels = {R.id.level_begin, R.id.level_interme, R.id.level_advanced};
        String[] names = {"初级", "中级", "高级"};
        // Both the menu and the detail screen carry the same three level buttons. The level extra
        // counts from 1, so level_interme gives level 2 and the title "第 2 关：中级".
        for (android.app.Activity screen : new android.app.Activity[]{menu, detail}) {
            for (int i = 0; i < levels.length; i++) {
                tap(screen.findViewById(levels[i]));
                Intent level = shadowOf(screen).getNextStartedActivity();
                assertEquals(IdiomLevel.class.getName(), level.getComponent().getClassName());
                assertEquals(i + 1, level.getIntExtra("level", 0));
                assertEquals(names[i], level.getStringExtra("chengyu_difficulty_level"));
                assertEquals("第 " + (i + 1) + " 关：" + names[i], shown(level, IdiomLevel.class));
            }
            // Back is tapped last on each screen because it finishes that activity.
            tap(screen.findViewById(R.id.back));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theDownloadLinkCarriesTheShareCodeAndTheShareDialogShowsItWithThePlatforms() {
        // With no share code stored, the link has no query string. After A7K2 is stored under
        // sharedCodeKey, the link gains ?code=A7K2.
        assertEquals("http://app.books.example/app/ZJ00001/download", ShareHelper.buildDownloadUrl(app));
        PreferenceHelper.put(app, ApiEndpoints.sharedCodeKey, "A7K2");
        String url = ShareHelper.buildDownloadUrl(app);
        assertEquals("http://app.books.example/app/ZJ00001/download?code=A7K2", url);

        ExpandActivity screen = Robolectric.buildActivity(ExpandActivity.class).setup().get();
        ShareHelper.showShareDialog(screen, "一起来点读", url, "");
        // The latest dialog is the one showShareDialog just built. Its custom view is a TextView
        // holding the app name and the link on two lines, and its list has six platform rows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("一起来点读", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.app_name) + "\n" + url, ((TextView) shadowOf(dialog).getView()).getText().toString());
        ListView platforms = dialog.getListView();
        assertEquals(6, platforms.getAdapter().getCount());
    }
}
