/*
 * Robolectric tests of the screens reached from Compass: how the options menu opens, where its
 * items and the About button lead, the defaults and reset in Settings, myAbout's two buttons, and
 * the first-run disclaimer. click finds a view by its text, and openMenu finds the menu list among
 * the windows the window manager holds, since the menu is not in the activity's own tree.
 * Preferences persist within a test, so in the disclaimer test the Yes answer changes what the
 * next activity start shows.
 */
package com.ralbedex.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * This is the store the tests read after Settings and the disclaimer write to it.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void resetStatics() {
		Compass.no_anim = false;
		Compass.set_fullscreen = true;
	}

	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches text by case-insensitive containment. The first match in tree
		// order is clicked, and when nothing matches, get(0) throws.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The open options menu: the list in the panel window that it adds. */
	private static ListView openMenu(Activity activity) {
		// The menu is in its own panel window: the first window whose first child is a ListView is
		// taken, and null means no menu is open.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
			if (((ViewGroup) window).getChildAt(0) instanceof ListView)
				return (ListView) ((ViewGroup) window).getChildAt(0);
		return null;
	}

	private static String titles(ListView menu) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			s.append(menu.getAdapter().getItem(i)).append(' ');
		return s.toString().trim();
	}

	@Test
	public void menuOpensFromButtonMenuKeyAndDpad() {
		Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
		// Each way of opening is tried on a new activity, so a menu left open by the previous one
		// cannot satisfy the check.
		click(compass, "Menu");
		assertEquals("Settings About Exit", titles(openMenu(compass)));

		compass = Robolectric.buildActivity(Compass.class).setup().get();
		compass.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		compass.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals("Settings About Exit", titles(openMenu(compass)));

		compass = Robolectric.buildActivity(Compass.class).setup().get();
		compass.findViewById(R.id.Face).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals("Settings About Exit", titles(openMenu(compass)));
	}

	@Test
	public void menuItemsReachTheirScreens() {
		String[] screens = { Settings.class.getName(), myAbout.class.getName() };
		for (int i = 0; i < 3; i++) {
			Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
			click(compass, "Menu");
			ListView menu = openMenu(compass);
			// Position 0 opens Settings, 1 opens myAbout and 2 finishes Compass. no_anim ends
			// false after Settings and true after the other two (i > 0).
			menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
			if (i < 2)
				assertEquals(screens[i], shadowOf(compass).getNextStartedActivity().getComponent().getClassName());
			else
				assertTrue(compass.isFinishing());
			assertEquals(i > 0, Compass.no_anim);
		}

		Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
		click(compass, "About");
		assertEquals(myAbout.class.getName(), shadowOf(compass).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsHoldEveryKeyWithCompassDefaultsAndResetRestoresThem() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// With readAgain true, every key in settings.xml is written with its default. The TreeMap
		// sorts the keys so the string comparison is stable.
		PreferenceManager.setDefaultValues(settings, R.xml.settings, true);
		assertEquals("{set_angle=false, set_background=1, set_calvalue=0.0, set_face=1, set_fullscreen=true, "
				+ "set_rotate=false, set_screen=true, set_strelka=1}",
				new TreeMap<>(prefs.getAll()).toString());

		// A changed setting and the firstTime flag together show that reset clears everything, not
		// only the keys in settings.xml.
		prefs.edit().putString("set_background", "5").putBoolean("firstTime", false).commit();
		ListView list = settings.getListView();
		// The last entry in the list is the reset item.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		assertTrue(prefs.getAll().isEmpty());
		assertEquals("Default settings loaded", ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.dialog_toast_text)).getText().toString());
		assertTrue(settings.isFinishing());

		Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
		// After the reset Compass uses the default background, and with firstTime gone it shows
		// the disclaimer again.
		assertEquals(R.drawable.background,
				shadowOf(compass.findViewById(R.id.Parent).getBackground()).getCreatedFromResId());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutClosesByBothButtons() {
		myAbout about = Robolectric.buildActivity(myAbout.class).setup().get();
		assertTrue((about.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		click(about, "Close");
		assertTrue(about.isFinishing());
		// Close finishes with the sv_dialog_exit transition.
		assertEquals(R.anim.sv_dialog_exit, shadowOf(about).getPendingTransitionExitAnimationResourceId());

		about = Robolectric.buildActivity(myAbout.class).setup().get();
		click(about, "More apps");
		Intent store = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertTrue(about.isFinishing());

		// With checkActivities on, starting an intent that no activity resolves throws, yet
		// myAbout still finishes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about = Robolectric.buildActivity(myAbout.class).setup().get();
		click(about, "More apps");
		assertTrue(about.isFinishing());
	}

	@Test
	public void disclaimerShowsUntilYesAndNoClosesTheApp() {
		Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		// No dismisses the disclaimer and finishes Compass.
		box.findViewById(R.id.dialog_box_no).performClick();
		assertFalse(box.isShowing());
		assertTrue(compass.isFinishing());

		Robolectric.buildActivity(Compass.class).setup();
		box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		// Yes dismisses it and stores firstTime as false.
		box.findViewById(R.id.dialog_box_yes).performClick();
		assertFalse(box.isShowing());
		assertFalse(prefs.getBoolean("firstTime", true));

		Robolectric.buildActivity(Compass.class).setup();
		// The third start opens no new dialog, so the latest is still the one from before.
		assertSame(box, ShadowDialog.getLatestDialog());
	}
}
