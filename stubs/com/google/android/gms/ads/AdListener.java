// Stand-in for Google Mobile Ads' AdListener: told by the AdView stand-in when its ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
