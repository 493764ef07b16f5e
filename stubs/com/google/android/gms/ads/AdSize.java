// Stand-in for the Google Mobile Ads banner size: only the size Compass asks for.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Holds no width or height, unlike the real BANNER.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
