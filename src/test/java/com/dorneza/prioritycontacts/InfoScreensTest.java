/*
 * Opens the spam filter, FAQ and developer screens as built activities and checks their behaviour.
 * open() runs each activity through setup and drains the main looper, so queued posts have run
 * before any assertion. The spam filter test reopens the screen to show that the switch and the
 * block choice are stored. The developer test clicks each link and checks the intent it starts,
 * including when an old version of the social app is installed.
 */
package com.dorneza.prioritycontacts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Spam filter, FAQ and developer page. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * A fresh activity instance each call. Reopening reads whatever the previous instance stored.
     */
    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void spamFilterSwitchAndBlockChoiceAreKept() {
        SpamFilterActivity activity = open(SpamFilterActivity.class);
        Switch onOff = activity.findViewById(R.id.on_of_switch);
        // Off by default, with the action group gone.
        assertFalse(onOff.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.spam_action_group).getVisibility());

        ((View) onOff.getParent()).performClick();
        assertTrue(onOff.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spam_action_group).getVisibility());
        activity.findViewById(R.id.block_radio_btn).performClick();
        activity.finish();

        // A new instance must restore both the switch and the block radio button from storage.
        // With filtering on, the deactivated text stays gone.
        SpamFilterActivity reopened = open(SpamFilterActivity.class);
        assertTrue(((Switch) reopened.findViewById(R.id.on_of_switch)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.block_radio_btn)).isChecked());
        assertEquals(View.GONE, reopened.findViewById(R.id.deactivated_text).getVisibility());
    }

    @Test
    public void faqOpensOneQuestionAtATime() {
        ExpandableListView list = open(FaqActivity.class).findViewById(R.id.exListView);
        // Expanding group 1 collapses group 0, so only one answer is open at a time.
        list.expandGroup(0);
        list.expandGroup(1);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
    }

    @Test
    public void developerLinksStartTheirIntents() {
        // A mail app is installed before the page opens, for the mail icon's SENDTO intent.
        Screens.installMailApp();
        DeveloperDetailsActivity activity = open(DeveloperDetailsActivity.class);

        // Each click starts one activity, taken from the shadow's queue in the same order. The
        // branches check the action and target per link.
        for (int id : new int[]{R.id.facebookIconID, R.id.image_compressor_cover, R.id.mail_icon}) {
            activity.findViewById(id).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            Uri data = started.getData();
            if (id == R.id.facebookIconID) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertTrue(data.toString().startsWith("https://www.facebook.com/"));
            } else if (id == R.id.mail_icon) {
                assertEquals(Intent.ACTION_SENDTO, started.getAction());
                assertEquals("mailto", data.getScheme());
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                // Store links name the store app's package and point at play.google.com.
                assertEquals("com.android.vending", started.getPackage());
                assertEquals("play.google.com", data.getHost());
            }
        }

        // A Facebook app too old for page links gets the web page as well.
        PackageInfo facebook = new PackageInfo();
        // An installed package with this version code and a launcher activity. Clicking the link
        // still starts an intent whose data is the web page URL.
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002849;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        Screens.installApp(facebook.packageName, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(facebook.packageName));
        activity.findViewById(R.id.facebookIconID).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
    }
}
