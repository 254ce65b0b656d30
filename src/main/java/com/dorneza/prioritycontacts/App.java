/*
 * Sets up process-wide state when the app starts: it turns on AppCompat vector-drawable support
 * for resources, creates the high-importance notification channel on API 26 and above, and
 * initializes the Audience Network ad SDK before any activity loads a banner.
 */
package com.dorneza.prioritycontacts;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import com.facebook.ads.AudienceNetworkAds;

public class App extends Application {

    static {
        // Runs in a static initializer so the setting is in place before any activity inflates a
        // layout that references a vector drawable.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel2();
        AudienceNetworkAds.initialize(getApplicationContext());
        AudienceNetworkAds.isInAdsProcess(getApplicationContext());
    }

    private void createNotificationChannel2() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A high-importance channel lets notifications posted to this id appear as heads-up
            // notifications. Creating a channel again with an existing id does not change the
            // importance the user has already set for it.
            NotificationChannel channel = new NotificationChannel("priorityContactServiceT", "Priority Contact Service", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
