package com.dorneza.prioritycontacts.utils;

/**
 * How many priority contacts each plan may store, and the Play licence key that purchases are
 * verified against.
 */
public class ContactLimits {
    public static final Integer FREE_CONTACT_LIMIT = 5;
    public static final Integer PREMIUM_LITE_CONTACT_LIMIT = 10;
    public static final Integer PREMIUM_CONTACT_LIMIT = 100;

    /**
     * The app's base64 licence key is not part of this source; the empty placeholder makes every
     * purchase fail SignatureVerifier.
     */
    public static String getPublicKey() {
        return "";
    }
}
