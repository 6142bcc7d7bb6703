// Stand-in of an ad service's listener: not the real ad library, only the members that Bomda calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
