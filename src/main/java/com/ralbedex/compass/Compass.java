/*
 * Shows a compass by turning the orientation sensor's azimuth into a rotation animation and a text
 * reading. Each sensor event goes through onSensorChanged, which subtracts the calibration and
 * wraps the result into [0, 360). It stores the negated value in angle, and mUpdateUi then
 * animates either the dial or both needle layouts from lastAngle to angle. onStart reloads every
 * preference each time the activity becomes visible, so changes made in Settings apply on return.
 * The sensor listener is registered in onResume and removed in onPause. The static no_anim and
 * set_fullscreen fields are shared with myAbout.
 */
package com.ralbedex.compass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class Compass extends Activity implements SensorEventListener {

	/**
	 * When true, onPause and onResume skip the custom transition. It is set before opening the
	 * about screen, exiting or going back, and myAbout.onDestroy resets it to false.
	 */
	public static boolean no_anim = false;
	/**
	 * Static so that myAbout can read it; loaded from preferences in onStart.
	 */
	static boolean set_fullscreen = true;
	private LinearLayout ParentWindow;
	private LinearLayout Face;
	private LinearLayout Strelka;
	private LinearLayout Strelka1;
	private TextView Altitude;
	private LinearLayout ad;
	private AdView adView;
	private Dialog disclaimer;
	final Handler iHandler = new Handler();
	/**
	 * Obtained in onCreate and used by the lifecycle methods to register and unregister this
	 * listener.
	 */
	private static SensorManager sm;
	/**
	 * The preference values are kept as strings and parsed in onStart with Integer.decode or
	 * Float.parseFloat.
	 */
	private String set_background = "1";
	private String set_face = "1";
	private String set_strelka = "1";
	private String set_calvalue = "0.0";
	/**
	 * True turns the Face dial while the needles stay fixed; false turns the two needle layouts
	 * while the dial stays fixed.
	 */
	private boolean set_rotate = false;
	/**
	 * True prints the reading as a three-digit whole number; false prints it with one decimal.
	 */
	private boolean set_angle = false;
	private boolean set_screen = true;
	/**
	 * Set when no orientation sensor exists; it blocks mUpdateUi and the re-registration in
	 * onResume.
	 */
	private boolean error = false;
	/**
	 * Start angle of the next rotation animation; mUpdateUi sets it to angle after each update.
	 */
	private float lastAngle = 0;
	/**
	 * Degrees subtracted from the raw azimuth, clamped to [-180, 180] in onStart.
	 */
	private float calibration = 0;
	/**
	 * Animation duration in milliseconds.
	 */
	private long interval = 10;
	private float heading = 0;
	/**
	 * Negated heading, so it lies in (-360, 0].
	 */
	private float angle = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; calling it afterwards throws.
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		try {
			// Loads and initializes AsyncTask on this thread, and ignores any failure.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

		// The ad banner is built in code and placed inside the Ad layout.
		ad = (LinearLayout) findViewById(R.id.Ad);
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		ad.addView(adView);
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
		// The listener animates the ad container with R.anim.ad when an ad loads or closes, and
		// with R.anim.ad1 when one opens or the user leaves the app; opening also vibrates for 33
		// ms.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				ad.startAnimation(AnimationUtils.loadAnimation(Compass.this,
						R.anim.ad));
			}

			@Override
			public void onAdOpened() {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(33);
				ad.startAnimation(AnimationUtils.loadAnimation(Compass.this,
						R.anim.ad1));
			}

			@Override
			public void onAdLeftApplication() {
				ad.startAnimation(AnimationUtils.loadAnimation(Compass.this,
						R.anim.ad1));

			}

			@Override
			public void onAdClosed() {
				ad.startAnimation(AnimationUtils.loadAnimation(Compass.this,
						R.anim.ad));
			}
		});
		ParentWindow = (LinearLayout) findViewById(R.id.Parent);
		Face = (LinearLayout) findViewById(R.id.Face);
		Strelka = (LinearLayout) findViewById(R.id.Strelka);
		Strelka1 = (LinearLayout) findViewById(R.id.Strelka1);
		Altitude = (TextView) findViewById(R.id.Altitude);

		// lastAngle and angle are both still 0 here, so these animations only place the needles at
		// zero.
		Animation anim = new RotateAnimation(lastAngle, angle,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		Animation anim1 = new RotateAnimation(lastAngle, angle,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setDuration(interval);
		anim.setInterpolator(this, android.R.anim.overshoot_interpolator);
		// Fill-after keeps the view at its final rotation; without it the view would snap back to
		// its layout orientation once the animation ends.
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		anim1.setDuration(interval);
		anim1.setInterpolator(this, android.R.anim.overshoot_interpolator);
		anim1.setFillEnabled(true);
		anim1.setFillAfter(true);
		Strelka.startAnimation(anim);
		Strelka1.startAnimation(anim1);

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// For TYPE_ORIENTATION, values[0] is the azimuth in degrees; the first sensor listed is
		// used.
		List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ORIENTATION);
		// With no sensor, a toast is shown and error stops all later updates.
		if (sensors.isEmpty()) {
			Show_Toast(getApplicationContext(), "Sorry, your device doesn't have a compass sensor", Toast.LENGTH_LONG);
			error = true;
		} else
			sm.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);

		// Pressing the D-pad center key on the dial opens the options menu; returning false lets
		// the event continue to other handlers.
		Face.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
					settings(Face);
				}
				return false;
			}
		});
		Show_Disclaimer();
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onStart() {
		// Everything below runs on every start, so returning from Settings reapplies the current
		// values.
		super.onStart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		set_fullscreen = prefs.getBoolean("set_fullscreen", true);
		set_background = prefs.getString("set_background", "1");
		set_calvalue = prefs.getString("set_calvalue", "0.0");
		set_rotate = prefs.getBoolean("set_rotate", false);
		set_strelka = prefs.getString("set_strelka", "1");
		set_screen = prefs.getBoolean("set_screen", true);
		set_angle = prefs.getBoolean("set_angle", false);
		set_face = prefs.getString("set_face", "1");

		ParentWindow.setKeepScreenOn(set_screen);

		try {
			// An unparsable value keeps the previous calibration, which starts at 0.
			calibration = Float.parseFloat(set_calvalue);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Example: a stored "200" becomes 180 and "-250" becomes -180.
		if (calibration < -180)
			calibration = -180;
		if (calibration > 180)
			calibration = 180;

		try {
			// Values 1 to 18 pick a background; any other number leaves it unchanged, and an
			// unparsable string is ignored.
			switch (Integer.decode(set_background)) {
			case 1:
				ParentWindow.setBackgroundResource(R.drawable.background);
				break;
			case 2:
				ParentWindow.setBackgroundResource(R.drawable.background1);
				break;
			case 3:
				ParentWindow.setBackgroundResource(R.drawable.background2);
				break;
			case 4:
				ParentWindow.setBackgroundResource(R.drawable.background3);
				break;
			case 5:
				ParentWindow.setBackgroundResource(R.drawable.background4);
				break;
			case 6:
				ParentWindow.setBackgroundResource(R.drawable.background5);
				break;
			case 7:
				ParentWindow.setBackgroundResource(R.drawable.background6);
				break;
			case 8:
				ParentWindow.setBackgroundResource(R.drawable.background7);
				break;
			case 9:
				ParentWindow.setBackgroundResource(R.drawable.background8);
				break;
			case 10:
				ParentWindow.setBackgroundResource(R.drawable.background9);
				break;
			case 11:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_1__);
				break;
			case 12:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_2__);
				break;
			case 13:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_3__);
				break;
			case 14:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_4__);
				break;
			case 15:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_5__);
				break;
			case 16:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_6__);
				break;
			case 17:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_7__);
				break;
			case 18:
				ParentWindow.setBackgroundResource(R.drawable.back_pattern);
				break;
			}
		} catch (NumberFormatException nfe) {

		}
		try {
			// Only 1 or 2 change the dial image; other values keep the current one.
			switch (Integer.decode(set_face)) {
			case 1:
				Face.setBackgroundResource(R.drawable.face);
				break;
			case 2:
				Face.setBackgroundResource(R.drawable.face1);
				break;
			}
		} catch (NumberFormatException nfe) {

		}
		try {
			// Each style swaps both needle images together.
			switch (Integer.decode(set_strelka)) {
			case 1:
				Strelka.setBackgroundResource(R.drawable.strelka_);
				Strelka1.setBackgroundResource(R.drawable.strelka1_);
				break;
			case 2:
				Strelka.setBackgroundResource(R.drawable.strelka);
				Strelka1.setBackgroundResource(R.drawable.strelka1);
				break;
			}
		} catch (NumberFormatException nfe) {

		}

		// The element that stays fixed in the chosen mode is reset to 0 degrees, which clears any
		// rotation left from the other mode.
		if (set_rotate) {
			Animation anim = new RotateAnimation(0, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			Animation anim1 = new RotateAnimation(0, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(interval);
			anim.setInterpolator(this, android.R.anim.overshoot_interpolator);
			anim.setFillEnabled(true);
			anim.setFillAfter(true);
			anim1.setDuration(interval);
			anim1.setInterpolator(this, android.R.anim.overshoot_interpolator);
			anim1.setFillEnabled(true);
			anim1.setFillAfter(true);
			Strelka.startAnimation(anim);
			Strelka1.startAnimation(anim1);
		} else {
			Animation anim = new RotateAnimation(0, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(interval);
			anim.setInterpolator(this, android.R.anim.overshoot_interpolator);
			anim.setFillEnabled(true);
			anim.setFillAfter(true);
			Face.startAnimation(anim);
		}

		// Redraws the current reading at once, without waiting for the next sensor event.
		mUpdateUi();

		// Runs only above API 18, where the immersive sticky flag that iUpdate sets exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			if (set_fullscreen) {
				// iUpdate re-applies the flags every second while set_fullscreen stays true, until onStop.
				iHandler.post(iUpdate);
			} else {
				// With fullscreen turned off, the repeating runnable is stopped and only the
				// fullscreen flag is applied.
				iHandler.removeCallbacks(iUpdate);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
		}
	}

	@Override
	public void onPause() {
		// Sensor updates stop while the activity is paused, and the ad banner is paused with it.
		if (!no_anim)
			overridePendingTransition(R.anim.sv_app_enter, R.anim.sv_app_exit);
		if (adView != null)
			adView.pause();
		sm.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		if (!no_anim)
		overridePendingTransition(R.anim.sv_app_enter, R.anim.sv_app_exit);
		if (adView != null)
			adView.resume();
		// Skipped on error, because the sensor list is empty and get(0) would throw.
		if (!error)
			sm.registerListener(this, sm.getSensorList(Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_FASTEST);
		super.onResume();
	}

	@Override
	public void onStop() {
		// Ends the one-second immersive loop of iUpdate.
		iHandler.removeCallbacks(iUpdate);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		sm.unregisterListener(this);
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings keeps the transitions; about and exit set no_anim so that onPause skips them.
		switch (item.getItemId()) {
		case R.id.settings:
			no_anim = false;
			startActivity(new Intent(getBaseContext(), Settings.class));
			return true;
		case R.id.about:
			no_anim = true;
			startActivity(new Intent(getBaseContext(), myAbout.class));
			return true;
		case R.id.exit:
			no_anim = true;
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens larger than LARGE, the size is reported as LARGE only while
		// super.openOptionsMenu runs. The assignment replaces all screenLayout bits, so the full
		// original value is restored afterwards.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
	
	@Override
	public void onBackPressed() {
		no_anim = true;
		super.onBackPressed();
	}

	/**
	 * Called by the D-pad handler on the dial.
	 */
	public void settings(View view) {
		openOptionsMenu();
	}

	public void about(View view) {
		no_anim = true;
		startActivity(new Intent(getBaseContext(), myAbout.class));
	}

	@SuppressLint("InflateParams")
	public static void Show_Toast(Context context, String text, int Duration) {
		Toast toast = new Toast(context);
		toast.setView(LayoutInflater.from(context).inflate(R.layout.toast_dialog, null));
		toast.setDuration(Duration);
		((TextView) toast.getView().findViewById(R.id.dialog_toast_text)).setText(text);
		toast.show();

	}

	/**
	 * Shows the disclaimer only while "firstTime" is true, which is its default. Yes stores false
	 * with a synchronous commit. No closes the activity without storing anything, so the dialog
	 * appears again on the next launch. Resetting in Settings clears this key as well.
	 */
	private void Show_Disclaimer() {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean firstTime = mPreferences.getBoolean("firstTime", true);
		if (firstTime) {
			// The content view is set in the dialog's onStart, which runs inside show(); the
			// buttons can only be found after show() returns.
			disclaimer = new Dialog(this) {
				@Override
				public void onStart() {
					super.onStart();
					getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.box_disclaimer);
				}
			};
			disclaimer.show();
			// add Ok button
			((Button) disclaimer.findViewById(R.id.dialog_box_yes)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor Ed = prefs.edit();
					Ed.putBoolean("firstTime", false);
					Ed.commit();
					disclaimer.dismiss();
				}
			});
			// add No button
			((Button) disclaimer.findViewById(R.id.dialog_box_no)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					disclaimer.dismiss();
					Compass.this.finish();
				}
			});
		}
	}

	/**
	 * Sets the hide-navigation, fullscreen and immersive sticky flags, then reposts itself after
	 * 1000 ms while set_fullscreen is true. onStop removes it, and so does onStart when the
	 * setting is off.
	 */
	private final Runnable iUpdate = new Runnable() {
		@Override
		@SuppressLint({ "NewApi", "InlinedApi" })
		public void run() {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			if (set_fullscreen) {
				iHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Picks one of eight 45-degree sectors from the heading -angle, animates from lastAngle to
	 * angle, and prints the reading.
	 */
	private void mUpdateUi() {
		if (!error) {
			String headingName = "normal";
			// -angle is the heading, and each name covers a 45-degree sector centered on its
			// direction. Example: a heading of 100 falls in [67.5, 112.5), so it reads East; 340
			// reads North again.
			if ((-angle >= 0) && (-angle < 22.5))
				headingName = "North";
			if ((-angle >= 22.5) && (-angle < 67.5))
				headingName = "Northeast";
			if ((-angle >= 67.5) && (-angle < 112.5))
				headingName = "East";
			if ((-angle >= 112.5) && (-angle < 157.5))
				headingName = "Southeast";
			if ((-angle >= 157.5) && (-angle < 202.5))
				headingName = "South";
			if ((-angle >= 202.5) && (-angle < 247.5))
				headingName = "Southwest";
			if ((-angle >= 247.5) && (-angle < 292.5))
				headingName = "West";
			if ((-angle >= 292.5) && (-angle < 337.5))
				headingName = "Northwest";
			if (-angle >= 337.5)
				headingName = "North";

			// The dial turns from lastAngle to angle and the needles are left as they are.
			if (set_rotate) {

				Animation anim = new RotateAnimation(lastAngle, angle,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(interval);
				anim.setInterpolator(this,
						android.R.anim.overshoot_interpolator);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				Face.startAnimation(anim);
				// Example for -angle = 7.6: "%03d" of Math.round gives "008", while "%.1f" gives
				// "7.6".
				if (set_angle) {
					Altitude.setText("Angle: "
							+ String.format("%03d", Math.round(-angle))
							+ "\u00b0 \nHeading: " + headingName);
				} else {
					Altitude.setText("Angle: "
							+ String.format("%.1f", -angle)
							+ "\u00b0 \nHeading: " + headingName);
				}
			} else {
				// Both needle layouts get identical animations, so they turn together.
				Animation anim = new RotateAnimation(lastAngle, angle,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				Animation anim1 = new RotateAnimation(lastAngle, angle,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(interval);
				anim.setInterpolator(this,
						android.R.anim.overshoot_interpolator);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				anim1.setDuration(interval);
				anim1.setInterpolator(this,
						android.R.anim.overshoot_interpolator);
				anim1.setFillEnabled(true);
				anim1.setFillAfter(true);
				Strelka.startAnimation(anim);
				Strelka1.startAnimation(anim1);
				if (set_angle) {
					Altitude.setText("Angle: "
							+ String.format("%03d", Math.round(-angle))
							+ "\u00b0 \nHeading: " + headingName);
				} else {
					Altitude.setText("Angle: "
							+ String.format("%.1f", -angle)
							+ "\u00b0 \nHeading: " + headingName);
				}
			}
			// The next animation starts from here. When the heading wraps from 359 to 0, angle
			// goes from -359 to 0, and that animation covers the 359-degree span.
			lastAngle = angle;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// get the angle around the z-axis rotated
		heading = event.values[0] - calibration;
		if (heading < 0)
			heading += 360;
		if (heading >= 360)
			heading -= 360;

		// Negated so the dial or needles turn opposite to the device, and north on the display
		// keeps pointing north.
		angle = -heading;
		mUpdateUi();
	}

}
