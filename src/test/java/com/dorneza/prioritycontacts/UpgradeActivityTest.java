/*
 * Exercises the upgrade screen against the billing client classes on the classpath, whose
 * launchBillingFlow answers every buy with SERVICE_UNAVAILABLE. One test follows that error and
 * then feeds in a purchase the app must reject, checking that no premium flag is written and the
 * plan stays free; the other checks that the contact link opens a mail app.
 */
package com.dorneza.prioritycontacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private static boolean shows(UpgradeActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text views whose text contains the given text, ignoring
        // case, and looks only in the activity's own window.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void buyEndsInErrorAndUnverifiedPurchaseIsNotStored() throws Exception {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        TextView plan = activity.findViewById(R.id.member_text);
        assertTrue(plan.getText().toString().contains("free"));

        activity.findViewById(R.id.premium_buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, "Check Your Network Connection"));
        // The failed buy leaves the PC_PURCHASE preferences file with no keys at all.
        assertTrue(activity.getSharedPreferences("PC_PURCHASE", Context.MODE_PRIVATE).getAll().isEmpty());

        Purchase purchase = new Purchase("{\"productId\":\"pc_premium\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
        // Calls the listener directly, as the billing library would after a completed purchase;
        // the test expects the app's signature check to reject this purchase.
        activity.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, activity.getString(R.string.security_issue_not_valid)));
        assertFalse(activity.getSharedPreferences("PC_PURCHASE", Context.MODE_PRIVATE).getBoolean("IS_PREMIUM", false));
        assertFalse(activity.getSharedPreferences("PC_PURCHASE", Context.MODE_PRIVATE).getBoolean("IS_PREMIUM_LITE", false));
        assertTrue(plan.getText().toString().contains("free"));
    }

    @Test
    public void contactLinkStartsMail() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // Installed after setup but before the click, so the mail intent resolves when the link is
        // tapped.
        Screens.installMailApp();

        activity.findViewById(R.id.contact_us_text).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals(Uri.parse("mailto:"), started.getData());
    }
}
