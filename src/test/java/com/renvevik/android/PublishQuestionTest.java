package com.renvevik.android;

import android.widget.GridView;

import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.PublishQuestionActivity;
import com.renvevik.android.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PublishQuestionTest extends AppTestCase {

    static PublishQuestionActivity open() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(PublishQuestionActivity.class).setup().visible().get();
    }

    static GridView grid(PublishQuestionActivity activity, int id) {
        return (GridView) activity.findViewById(id);
    }

    @Test
    public void aLostSessionIsRenewedWithTheTokenAndTheConfigLoadsAgain() {
        PreferenceHelper.put(app, AppContext.TOKEN_KEY, "token-1001");
        PublishQuestionActivity activity = open();
        waitFor("the config", () -> grid(activity, R.id.question_grade_grid).getAdapter() != null);
        assertTrue(server.requests.contains("/applicationuser/v2/tokenAsync"));
        // five grades fill two rows of four, three subjects one
        assertEquals(8, grid(activity, R.id.question_grade_grid).getAdapter().getCount());
        assertEquals(4, grid(activity, R.id.question_subject_grid).getAdapter().getCount());
    }
}
