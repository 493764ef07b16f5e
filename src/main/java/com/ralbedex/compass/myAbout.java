/*
 * Shows the about screen with a dialog-style window animation. If Compass.set_fullscreen is true
 * on API 19 and up, it applies the immersive flags once. Closing it plays an exit animation on
 * those versions, and destroying it resets Compass.no_anim so the compass transitions come back.
 */
package com.ralbedex.compass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class myAbout extends Activity {
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			if (Compass.set_fullscreen)
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Compass.no_anim= false;
	}
	
	@Override
	public void finish() {
		super.finish();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
			overridePendingTransition(R.anim.sv_none, R.anim.sv_dialog_exit);
	}

	public void close(View view) {
		finish();
	}

	public void other(View view) {
		try {
			// Opens a store search; if it fails, for example with no app able to handle the link,
			// the error is printed and the screen still closes.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Publisher\"")));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
