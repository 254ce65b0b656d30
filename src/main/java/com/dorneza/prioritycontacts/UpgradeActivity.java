/*
 * In-app purchase screen offering a lite and a premium SKU through the Play Billing library. A buy
 * button calls launchPurchase, which connects, queries the SKU's details and opens the billing
 * flow. The result arrives in onPurchasesUpdated, which verifies the first purchase's JSON and
 * signature with SignatureVerifier. A valid purchase is acknowledged and recorded as a membership
 * flag in the PC_PURCHASE preferences by savePurchase, which also refreshes the member text.
 * Billing failures go to handleError. When started with a true BACK extra, the screen immediately
 * starts a premium purchase and closes once a purchase is saved.
 */
package com.dorneza.prioritycontacts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity implements PurchasesUpdatedListener, View.OnClickListener {
    private Button liteBuyButton, premiumBuyButton;
    private TextView memberText, contactUsText;
    private BillingClient billingClient;
    /**
     * Set from the BACK extra in onCreate; when true, savePurchase finishes the activity after
     * recording a purchase.
     */
    private boolean backRequested = false;
    private SharedPreferences purchasePrefs;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only logs the outcome; the membership flag is saved whether or not acknowledgement succeeds.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w("UpgradeActivity", "onAcknowledgePurchaseResponse: Code - "+billingResult.getResponseCode());
            } else {
                Log.d("UpgradeActivity", "onAcknowledgePurchaseResponse: everything good!");
            }
        }
    };

    /**
     * Acknowledges only purchases in the PURCHASED state that are not yet acknowledged, so pending
     * purchases are left alone here.
     */
    private void acknowledgePurchase(Purchase purchase) {
        boolean acknowledged = purchase.isAcknowledged();
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!acknowledged) {
                AcknowledgePurchaseParams.Builder acknowledgeParams =
                        AcknowledgePurchaseParams.newBuilder();
                acknowledgeParams.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams ackParams =
                        acknowledgeParams.build();
                billingClient.acknowledgePurchase(ackParams, acknowledgeListener);
            }
        }
    }
    /**
     * Maps a billing response code to a user message. DEVELOPER_ERROR also shows a toast, and any
     * unlisted code, USER_CANCELED included, gets the generic message.
     */
    private void handleError(int billingResponseCode) {
        String errorMsg ;
        if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            errorMsg = "Check Your Network Connection";
        } else if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            errorMsg = "Timeout, Try again later";
        } else if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            errorMsg = "Sorry! Try again right now.";
        } else if (billingResponseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            Toast.makeText(UpgradeActivity.this, "Unexpected Error Occur", Toast.LENGTH_SHORT).show();
            errorMsg = "Something wrong with app, contact with developer";
        } else {
            errorMsg = "An Unknown Error Occur, you can check internet connection";
        }
        // A cancelled purchase sheet is silent; for example USER_CANCELED only reaches the log
        // line below.
        if(billingResponseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            Snackbar.make(findViewById(R.id.main_scroll_view), errorMsg, Snackbar.LENGTH_LONG).show();
        }
        Log.d("UpgradeActivity", "errorHandle: "+billingResponseCode);
    }

    private void bindViews(){
        liteBuyButton = findViewById(R.id.lite_buy_btn);
        premiumBuyButton = findViewById(R.id.premium_buy_btn);
        memberText = findViewById(R.id.member_text);
        contactUsText = findViewById(R.id.contact_us_text);
        purchasePrefs = getSharedPreferences("PC_PURCHASE",MODE_PRIVATE);
    }

    /**
     * Premium wins over lite when both flags are set, and it hides the lite button; this method
     * never makes that button visible again.
     */
    private void updateMemberText() {
        boolean isPremium = purchasePrefs.getBoolean("IS_PREMIUM", false);
        boolean isLitePremium = purchasePrefs.getBoolean("IS_PREMIUM_LITE", false);
        String memberType;
        if(isPremium){
            memberType = "premium";
            liteBuyButton.setVisibility(View.GONE);
        }else if(isLitePremium){
            memberType = "premium lite";
        }else{
            memberType = "free";
        }

        memberText.setText(getString(R.string.your_are_dash_member, memberType));
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to email apps, and the resolveActivity
     * check skips startActivity when no such app exists, which avoids ActivityNotFoundException.
     */
    private void sendContactEmail(){
        String[] emails = {"contact@examplesoft.example"};
        String subject="I’d like to contact from "+getString(R.string.app_name);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello ExampleSoft,\n\n\n\nBest regards\nUser Name");
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * Any SKU other than "pc_premium" sets the lite flag; for example "pc_lite_premium" stores
     * IS_PREMIUM_LITE=true. Flags are only ever set to true here.
     */
    private void savePurchase(String sku){
        SharedPreferences.Editor editor = purchasePrefs.edit();
        String lite = "IS_PREMIUM_LITE";
        if(sku.equals("pc_premium")){
            lite = "IS_PREMIUM";
        }
        editor.putBoolean(lite, true);
        editor.apply();
        updateMemberText();
        if(backRequested) finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarUpgrade);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Turns an IOException from key decoding into a logged false, so callers deal with a single
     * boolean.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        boolean result;
        try {
            result = SignatureVerifier.isValidPurchase(signedData, signature);
        } catch (IOException e) {
            Log.e("UpgradeActivity", "Got an exception trying to validate a purchase: " + e);
            result = false;
        }
        return result;
    }

    /**
     * Opens a new billing connection on each call and queries details only after setup returns OK.
     * The single SKU is queried as an INAPP product, and only the first detail returned is used.
     */
    public void launchPurchase(String sku) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(sku);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType(BillingClient.SkuType.INAPP);
                    SkuDetailsParams baseSkuDetailsParams = params.build();
                    billingClient.querySkuDetailsAsync(baseSkuDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            int billingResponseCode = billingResult.getResponseCode();
                            // An OK response with an empty list also goes to handleError; code OK
                            // is unlisted there, so the user sees the generic message.
                            if (billingResponseCode == BillingClient.BillingResponseCode.OK &&
                                    skuDetailsList.size()>0) {
                                BillingFlowParams flowParams = BillingFlowParams
                                                .newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();
                                // Returns as soon as the flow is launched; the purchase outcome
                                // arrives later in onPurchasesUpdated, since this activity is the
                                // client's listener.
                                BillingResult responseCode =
                                        billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
                                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.d("UpgradeActivity", "onSkuDetailsResponse: billingResponseCode");
                                }
                            } else {
                                handleError(billingResponseCode);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(UpgradeActivity.this, "Service Disconnected, Try after a moment!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles only the first purchase in the list. Its signature is checked before anything is
     * acknowledged or saved, and an invalid one shows the security message and stores nothing.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult, List<Purchase> purchases) {
        int billingResponseCode = billingResult.getResponseCode();
        if (billingResponseCode == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size()>0) {
            Log.d("UpgradeActivity", "onPurchasesUpdated:  "+purchases.get(0).getOriginalJson());
            boolean validPurchase = verifyPurchase(purchases.get(0).getOriginalJson(), purchases.get(0).getSignature());
            if(!validPurchase){
                Snackbar.make(findViewById(R.id.main_scroll_view), R.string.security_issue_not_valid, Snackbar.LENGTH_LONG).show();
            }else{
                acknowledgePurchase(purchases.get(0));
                // SKUs are matched exactly; a verified purchase with any other SKU is acknowledged
                // but not saved.
                if(purchases.get(0).getSku().equals("pc_premium")){
                    Snackbar.make(findViewById(R.id.main_scroll_view), "Congratulation! at Premium membership", Snackbar.LENGTH_LONG).show();
                    savePurchase("pc_premium");
                }else if(purchases.get(0).getSku().equals("pc_lite_premium")){
                    Snackbar.make(findViewById(R.id.main_scroll_view), "Congratulation! at Premium Lite membership", Snackbar.LENGTH_LONG).show();
                    savePurchase("pc_lite_premium");
                }
            }
        } else {
            handleError(billingResponseCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        setupToolbar();
        bindViews();
        // The client reports purchase results to this activity, and pending purchases are enabled,
        // which acknowledgePurchase then skips until they reach PURCHASED.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        updateMemberText();
        liteBuyButton.setOnClickListener(this);
        premiumBuyButton.setOnClickListener(this);
        contactUsText.setOnClickListener(this);
        // performClick runs after the listeners are attached, so a BACK launch goes straight into
        // launchPurchase("pc_premium").
        if(getIntent() != null){
            backRequested = getIntent().getBooleanExtra("BACK", false);
            if(backRequested){
                premiumBuyButton.performClick();
            }
        }
    }

    /**
     * Matches the view's id against each button; the contact text opens email, and any other view
     * does nothing.
     */
    @Override
    public void onClick(View view) {
        String sku;
        if (liteBuyButton.getId() == view.getId()) {
            sku = "pc_lite_premium";
        } else if (premiumBuyButton.getId() == view.getId()) {
            sku = "pc_premium";
        } else {
            if(view.getId()== contactUsText.getId()){
                sendContactEmail();
            }
            return;
        }
        launchPurchase(sku);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the toolbar's up arrow like the back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
