/* Stand-in for Audience Network's AdError (only named in a listener signature). */
package com.facebook.ads;

public class AdError {
}
