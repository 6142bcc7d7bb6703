// Stand-in of an ad service's request: not the real ad library; nothing is fetched over a network.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
