/* Stand-in for Audience Network's AdError (handed to a listener's onError). */
package com.facebook.ads;

public class AdError {
}
