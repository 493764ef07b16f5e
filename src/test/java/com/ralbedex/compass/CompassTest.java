/*
 * Robolectric tests that run the Compass activity through its lifecycle and feed it fake
 * orientation-sensor readings. They check the heading text, the needle and face rotation, the
 * system UI flags, the ad view's lifecycle and the transition animations. start builds the
 * controller and adds the sensor, read sends one event and returns the shown text, and readWith
 * saves a preference and then cycles the activity from pause to resume before the next reading.
 * Preferences and the two Compass statics outlive an activity, so each test resets the statics and
 * sets the preferences it needs.
 */
package com.ralbedex.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
	private ActivityController<Compass> controller;
	private Compass compass;
	private ShadowSensorManager sensors;
	/**
	 * One sensor instance is shared: start registers it and read addresses every event to it.
	 */
	private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

	/**
	 * Compass.no_anim and Compass.set_fullscreen are statics that outlive an activity and a test,
	 * so each test starts with them false and true.
	 */
	@Before
	public void resetStatics() {
		Compass.no_anim = false;
		Compass.set_fullscreen = true;
	}

	/**
	 * Only Boolean and String values are handled; any other type fails the String cast. commit
	 * writes synchronously, so the value is already stored when the next activity start or restart
	 * happens.
	 */
	static void set(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	/** Starts Compass as Android does, with an orientation sensor when asked. */
	private Compass start(boolean withSensor) {
		// The sensor is added before setup runs the activity through create, start and resume, so
		// it is present from the first lifecycle call.
		controller = Robolectric.buildActivity(Compass.class);
		sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
		if (withSensor)
			sensors.addSensor(orientation);
		compass = controller.setup().get();
		return compass;
	}

	private String read(float value) {
		// The first value is the azimuth in degrees and the other two are zero.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation,
				new float[] { value, 0, 0 }).build());
		return ((TextView) compass.findViewById(R.id.Altitude)).getText().toString();
	}

	private float turn(int id) {
		// Reads the end angle of the view's current rotation through its private mToDegrees field.
		// This fails if the view has no animation.
		return (Float) ReflectionHelpers.getField(compass.findViewById(id).getAnimation(), "mToDegrees");
	}

	private int background(int id) {
		// Gives 0 when the drawable was not created from a resource;
		// eachLookSettingShowsItsOwnDrawable drops those.
		return shadowOf(compass.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void startsWithMainScreenSensorAndAd() {
		start(true);
		for (int id : new int[] { R.id.Parent, R.id.Face, R.id.Strelka, R.id.Strelka1, R.id.Altitude })
			assertNotNull(compass.findViewById(id));
		// The listener must be unregistered on pause and registered again on resume.
		assertTrue(sensors.hasListener(compass));
		controller.pause();
		assertFalse(sensors.hasListener(compass));
		controller.resume();
		assertTrue(sensors.hasListener(compass));
		// The AdView is created in code and added as the first child of the Ad container.
		assertTrue(((ViewGroup) compass.findViewById(R.id.Ad)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void withoutSensorToastShowsAndNoReadingFollows() {
		start(false);
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("Sorry, your device doesn't have a compass sensor",
				((TextView) toast.findViewById(R.id.dialog_toast_text)).getText().toString());
		// Because no sensor exists, no event can arrive and the reading view stays empty.
		assertEquals("", ((TextView) compass.findViewById(R.id.Altitude)).getText().toString());
	}

	@Test
	public void needlesTurnAndReadingShowsOneDecimal() {
		start(true);
		// 90 is printed with one decimal and falls in East, the sector from 67.5 up to 112.5.
		assertEquals("Angle: 90.0\u00b0 \nHeading: East", read(90));
		// The needles turn opposite to the heading, 90 to -90, while the face stays still unless
		// set_rotate is on.
		assertEquals(-90f, turn(R.id.Strelka), 0.001);
		assertEquals(-90f, turn(R.id.Strelka1), 0.001);
		assertEquals(0f, turn(R.id.Face), 0.001);
		// With set_angle on, the angle is printed as a zero-padded whole number, so 90 becomes
		// 090.
		assertEquals("Angle: 090\u00b0 \nHeading: East", readWith("set_angle", true, 90));
	}

	@Test
	public void faceTurnsWhenRotateIsSet() {
		set("set_rotate", true);
		start(true);
		assertEquals("Angle: 7.6\u00b0 \nHeading: North", read(7.6f));
		assertEquals(-7.6f, turn(R.id.Face), 0.001);
		assertEquals(0f, turn(R.id.Strelka), 0.001);
		// 7.6 is rounded rather than cut: it shows as 008, not 007.
		assertEquals("Angle: 008\u00b0 \nHeading: North", readWith("set_angle", true, 7.6f));
	}

	private String readWith(String key, Object value, float reading) {
		set(key, value);
		controller.pause().stop().restart().resume();
		return read(reading);
	}

	@Test
	public void sectorEdges() {
		start(true);
		String[] sectors = { "North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest" };
		for (int i = 0; i < 8; i++) {
			// Each sector starts at 22.5 + 45i, so 22.5 is the first Northeast value and 22.4 the
			// last North one. For i = 7, 337.5 wraps through (i + 1) % 8 to North.
			assertTrue(read(22.5f + 45 * i).endsWith("Heading: " + sectors[(i + 1) % 8]));
			assertTrue(read(22.4f + 45 * i).endsWith("Heading: " + sectors[i]));
		}
		assertTrue(read(359.9f).endsWith("North"));
	}

	@Test
	public void calibrationIsTakenOffClampedAndIgnoredWhenUnparsable() {
		set("set_calvalue", "20");
		start(true);
		// The calibration is subtracted and the result is wrapped: 10 - 20 = -10, which is shown
		// as 350.
		assertEquals("Angle: 350.0\u00b0 \nHeading: North", read(10));
		// 500 is clamped: 200 - c = 20 gives c = 180, the upper limit.
		assertEquals("Angle: 20.0\u00b0 \nHeading: North", readWith("set_calvalue", "500", 200));
		// -500 is clamped to -180: 100 + 180 = 280, which is West.
		assertEquals("Angle: 280.0\u00b0 \nHeading: West", readWith("set_calvalue", "-500", 100));
		// An unparsable value keeps the last calibration.
		assertEquals("Angle: 280.0\u00b0 \nHeading: West", readWith("set_calvalue", "abc", 100));
		// 300 + 180 = 480, which wraps to 120 (Southeast), so the -180 kept from before still
		// applies.
		assertEquals("Angle: 120.0\u00b0 \nHeading: Southeast", read(300));
	}

	@Test
	public void eachLookSettingShowsItsOwnDrawable() {
		start(true);
		// The set fails the count if two settings share a drawable: 18 backgrounds plus 2 faces
		// and 2 images each for Strelka and Strelka1 make 24 distinct ids.
		Set<Integer> seen = new HashSet<>();
		for (int i = 1; i <= 18; i++) {
			set("set_background", String.valueOf(i));
			controller.pause().stop().restart().resume();
			seen.add(background(R.id.Parent));
		}
		for (int i = 1; i <= 2; i++) {
			set("set_face", String.valueOf(i));
			set("set_strelka", String.valueOf(i));
			controller.pause().stop().restart().resume();
			seen.add(background(R.id.Face));
			seen.add(background(R.id.Strelka));
			seen.add(background(R.id.Strelka1));
		}
		// Removes the 0 that background gives for views whose drawable came from no resource.
		seen.remove(0);
		assertEquals(24, seen.size());
	}

	@Test
	public void screenStaysOnAndFullscreenFlagsFollowTheSetting() {
		start(true);
		View decor = compass.getWindow().getDecorView();
		assertTrue(compass.findViewById(R.id.Parent).getKeepScreenOn());
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// Clearing the flags and then idling the looper for a second shows that Compass puts
		// immersive sticky back by itself.
		decor.setSystemUiVisibility(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

		set("set_fullscreen", false);
		set("set_screen", false);
		controller.pause().stop();
		// iUpdate is posted as a what-0 message; none is left once the activity has stopped.
		assertFalse(compass.iHandler.hasMessages(0));
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// With fullscreen off, only the FULLSCREEN flag remains after the delay, and
		// keep-screen-on follows set_screen.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
		assertFalse(compass.findViewById(R.id.Parent).getKeepScreenOn());
	}

	@Test
	public void adFollowsTheActivityAndItsListenerAnimates() {
		start(true);
		AdView adView = (AdView) ((ViewGroup) compass.findViewById(R.id.Ad)).getChildAt(0);
		controller.pause();
		// The stub AdView only records pause, resume and destroy in fields, which are read here to
		// show that Compass passes its lifecycle on.
		assertTrue((Boolean) ReflectionHelpers.getField(adView, "paused"));
		controller.resume();
		assertFalse((Boolean) ReflectionHelpers.getField(adView, "paused"));

		AdListener listener = ReflectionHelpers.getField(adView, "adListener");
		// The stub never calls its listener, so the test calls the callbacks directly.
		listener.onAdLoaded();
		assertNotNull(compass.findViewById(R.id.Ad).getAnimation());
		listener.onAdOpened();
		// Opening the ad vibrates for 33 ms.
		assertEquals(33, shadowOf((Vibrator) compass.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		controller.pause().stop().destroy();
		assertTrue((Boolean) ReflectionHelpers.getField(adView, "destroyed"));
	}

	@Test
	public void transitionsPlayUnlessNoAnimIsSet() {
		Compass.no_anim = true;
		start(true);
		// With no_anim set at start, the enter transition is not sv_app_enter.
		assertNotEquals(R.anim.sv_app_enter, shadowOf(compass).getPendingTransitionEnterAnimationResourceId());
		// Creating and destroying myAbout clears no_anim, after which pausing Compass plays
		// sv_app_enter and sv_app_exit. A back press sets no_anim again.
		Robolectric.buildActivity(myAbout.class).setup().destroy();
		assertFalse(Compass.no_anim);
		controller.pause();
		assertEquals(R.anim.sv_app_enter, shadowOf(compass).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.sv_app_exit, shadowOf(compass).getPendingTransitionExitAnimationResourceId());
		compass.onBackPressed();
		assertTrue(Compass.no_anim);
	}
}
