package com.dorneza.prioritycontacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import app.view.GuideView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private final SharedPreferences userSettings = RuntimeEnvironment.getApplication()
            .getSharedPreferences("USER_SETTING_SP", Context.MODE_PRIVATE);

    private static Activity open(Class<? extends Activity> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.permission_granted), false);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private static GuideView guide(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GuideView) return (GuideView) decor.getChildAt(i);
        }
        return null;
    }

    private static void assertTitle(GuideView guide, String title) {
        ArrayList<View> found = new ArrayList<>();
        guide.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    private static void tap(Activity activity) {
        GuideView guide = guide(activity);
        long now = SystemClock.uptimeMillis();
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsGuidesShowOnceAndChainManualAddIntoSearch() {
        Activity first = open(ContactsActivity.class);
        assertTitle(guide(first), "Add Contacts");
        tap(first);
        assertNull(guide(first));
        assertFalse(userSettings.getBoolean("DONE_USER_INTRO", true));
        assertTrue(userSettings.getBoolean("EXTRA_USER_INTRO", true));
        first.finish();

        Activity second = open(ContactsActivity.class);
        assertTitle(guide(second), "Add Contact Manually");
        tap(second);
        assertTitle(guide(second), "Search");
        assertTrue(userSettings.getBoolean("EXTRA_USER_INTRO", true));
        tap(second);
        assertNull(guide(second));
        assertFalse(userSettings.getBoolean("EXTRA_USER_INTRO", true));
        second.finish();

        assertNull(guide(open(ContactsActivity.class)));
    }

    @Test
    public void scheduleGuideShowsOnce() {
        Activity first = open(ScheduleActivity.class);
        assertNotNull(guide(first));
        tap(first);
        assertNull(guide(first));
        assertFalse(userSettings.getBoolean("SCHEDULE_ACTIVATION_INTRO", true));
        first.finish();
        assertNull(guide(open(ScheduleActivity.class)));
    }
}
