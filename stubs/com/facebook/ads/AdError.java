// Stand-in for Audience Network's AdError: what AdView reports when it has no ad.
package com.facebook.ads;

public class AdError {
}
