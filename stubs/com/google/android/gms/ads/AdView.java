// Stand-in of an ad service's banner: not the real ad library. A plain grey box of the banner's size
// once an ad is "loaded"; nothing is fetched or shown over a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/**
	 * This stub only greys the view; the real one fetches an ad.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		setVisibility(View.GONE);
	}
}
