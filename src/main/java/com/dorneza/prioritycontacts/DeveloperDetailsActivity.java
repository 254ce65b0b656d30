/*
 * Shows a developer contact screen whose views open a social page, a store listing or an email
 * draft. onCreate inflates the layout, sets up the toolbar, binds six views through bindViews and
 * registers the activity as the click listener for each of them. onClick then picks the action by
 * comparing the clicked id against those bound views, so bindViews must run before any click
 * arrives. Each action starts an outside activity through an Intent, and the failure when no app
 * can handle it is either caught or checked for first.
 */
package com.dorneza.prioritycontacts;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DeveloperDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Paired icon and text views: the two views in each pair trigger the same action in onClick.
     */
    private ImageView facebookIcon, appCoverImage, mailIcon;
    private TextView facebookText, appNameText, mailText;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarDevDetails);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Restricting the intent to the com.android.vending package means nothing opens when that app
     * is missing; the resulting exception is only logged and the screen stays as it is.
     */
    private void openStoreLink(String url) {
        Uri uri = Uri.parse(url);
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        rateIntent.setPackage("com.android.vending");
        try {
            startActivity(rateIntent);
        } catch (Exception e) {
            Log.d("DeveloperActivity", "rating: "+ e.getMessage());
        }
    }

    /**
     * The web page link is kept unless a newer Facebook app is installed. Any failure during the
     * lookup also keeps the web link.
     */
    private String getFacebookUrl() {
        String url = "https://www.facebook.com/ExampleDeveloper/";
        try {
            PackageManager packageManager = this.getPackageManager();
            if (packageManager != null) {
                Intent intent = packageManager.getLaunchIntentForPackage("com.facebook.katana");
                if (intent != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
                    // Only newer Facebook apps open the page link directly
                    if (packageInfo.versionCode >= 3002850) {
                        url = "fb://page/000000000000000";
                    }
                }
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Opens whichever link getFacebookUrl picked with a plain ACTION_VIEW, so the system chooses
     * the handler; any failure, such as no app for the link, is only printed.
     */
    private void openFacebook() {
        try {
            String url = getFacebookUrl();
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            facebookIntent.setData(Uri.parse(url));
            startActivity(facebookIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        facebookIcon = findViewById(R.id.facebookIconID);
        facebookText = findViewById(R.id.facebookTextID);
        appNameText = findViewById(R.id.image_compressor_app_name);
        appCoverImage = findViewById(R.id.image_compressor_cover);
        mailIcon = findViewById(R.id.mail_icon);
        mailText = findViewById(R.id.mail_text);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The recipient, a
     * subject built from the app_name string and a template body travel as extras.
     */
    private void sendEmail() {
        String[] TO = {"contact@developer.example"};
        String subject = "I’d like to contact from " + getString(R.string.app_name);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
        String emailContent = "Hello ExampleApps,\n\n\n\n" +
                "Best regards\n" +
                "User Name";
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);

        // Without this check startActivity would throw when no email app is installed; in that
        // case the tap does nothing.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == facebookIcon.getId() || view.getId() == facebookText.getId()) {
            openFacebook();
        } else if (view.getId() == appNameText.getId() || view.getId() == appCoverImage.getId()) {
            String appLink = "https://play.google.com/store/apps/details?id=com.example.photocompressor";
            openStoreLink(appLink);
        } else if (view.getId() == mailIcon.getId() || view.getId() == mailText.getId()) {
            sendEmail();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_details);

        setupToolbar();
        bindViews();

        // Both views of each pair get the same listener, so tapping either the icon or its label
        // works.
        facebookText.setOnClickListener(this);
        facebookIcon.setOnClickListener(this);
        mailText.setOnClickListener(this);
        mailIcon.setOnClickListener(this);
        appCoverImage.setOnClickListener(this);
        appNameText.setOnClickListener(this);
    }
}
