/* Stand-in for AdMob's InitializationStatus (the project reads nothing from it). */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
