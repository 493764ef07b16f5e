// Stand-in for the Google Mobile Ads banner view, which no registry here serves: an empty view
// that keeps its listener and its paused and destroyed state, and serves no ad, so the listener is
// never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;
	private boolean paused = false;
	private boolean destroyed = false;

	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No ad is served, so the banner takes no room.
		setMeasuredDimension(0, 0);
	}

	/**
	 * Ignores the size; the real view keeps it to lay out the banner.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Sends no request; the real view fetches an ad and reports the result through the listener.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * These only set flags for the tests to read; in the real view they pause, resume and release
	 * the ad.
	 */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		destroyed = true;
	}
}
