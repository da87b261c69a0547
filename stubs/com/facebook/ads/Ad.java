/* Stand-in for Audience Network's Ad (the project reads nothing from it). */
package com.facebook.ads;

public interface Ad {
}
