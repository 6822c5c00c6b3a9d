/*
 * Follows the first launch from the start screen through the slide guide to the message screen. It
 * checks that the guide's finished flag, stored through ConfigAdapter under show_guide, decides
 * where later launches go. The second test checks that the dots and the start button track the
 * current page and that the pages rebuild after the activity is recreated. The third test inflates
 * every layout resource once.
 */
package com.bravatro.thanks.touch;

import static com.bravatro.thanks.touch.TestSupport.assertStarted;
import static com.bravatro.thanks.touch.TestSupport.idle;
import static com.bravatro.thanks.touch.TestSupport.idleFor;
import static com.bravatro.thanks.touch.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravatro.thanks.touch.activity.SlideGuideActivity;
import com.bravatro.thanks.touch.activity.StartActivity;
import com.bravatro.thanks.touch.activity.ThanksMsgActivity;
import com.bravatro.thanks.touch.db.ConfigAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void guideRunsUntilFinishedThenStartGoesToMessageScreen() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The start screen moves on only after idle time; with the guide unfinished it opens the
        // guide and finishes itself.
        idleFor(1000);
        Intent next = nextStarted();
        assertStarted(SlideGuideActivity.class, next);
        assertTrue(start.isFinishing());

        SlideGuideActivity guide = Robolectric.buildActivity(SlideGuideActivity.class, next).setup().get();
        View startButton = guide.findViewById(R.id.layout_start);
        assertEquals(View.GONE, startButton.getVisibility());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        // There are four pages, and the start button stays hidden until the last one, index 3,
        // where the page dots are hidden instead.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        idle();
        assertEquals(View.VISIBLE, startButton.getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.linear_layout_dot).getVisibility());

        // Pressing start stores show_guide as true, opens the message screen and closes the guide,
        // so the second launch below skips the guide.
        assertTrue(startButton.performClick());
        assertTrue(ConfigAdapter.getBoolean(guide, "show_guide"));
        assertStarted(ThanksMsgActivity.class, nextStarted());
        assertTrue(guide.isFinishing());

        Robolectric.setupActivity(StartActivity.class);
        idleFor(1000);
        assertStarted(ThanksMsgActivity.class, nextStarted());
    }

    @Test
    public void guideDotsFollowThePageAndComeBackFromTheLastPageAndPagesSurviveRecreation() {
        ActivityController<SlideGuideActivity> controller = Robolectric.buildActivity(SlideGuideActivity.class).setup();
        SlideGuideActivity guide = controller.get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        idle();
        pager.setCurrentItem(1);
        idle();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.linear_layout_dot).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.layout_start).getVisibility());
        // Going back from the last page without pressing start leaves show_guide false.
        assertFalse(ConfigAdapter.getBoolean(guide, "show_guide"));

        // After recreation every rebuilt page must still have its text bound.
        controller.recreate();
        idle();
        pager = (ViewPager) controller.get().findViewById(R.id.pager);
        assertTrue(pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertTrue(((TextView) pager.getChildAt(i).findViewById(R.id.text_view_text1)).length() > 0);
        }
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Every field of R.layout is a static layout id, so getInt(null) reads it. Inflating with
        // a FrameLayout parent but no attach lets the root layout params resolve, and the field
        // name labels any failure.
        for (Field field : R.layout.class.getFields()) {
            View view = inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
            assertTrue(field.getName(), view != null);
        }
    }
}
