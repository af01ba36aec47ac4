/*
 * Starts MainActivity as the launcher would, with no device, and checks its pages, tab line, saved
 * device type, language switch and version text. The settings file is written before the activity
 * is built, so the activity starts with those values. tearDown cancels the activity's timer so it
 * does not keep running into the next test.
 */
package com.tormevex.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormevex.service.IMService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Start, tabs, device type, language and version: MainActivity as Android's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Uses the same file name as PreferenceUtil, with 0 being MODE_PRIVATE, so this is the app's
	 * own settings file.
	 */
	SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
	MainActivity activity;

	@After
	public void tearDown() {
		activity.timer.cancel();
	}

	MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithItsPagesServiceAndSavedSettings() {
		settings.edit().putString("language", "en").putInt("deviceType", 2).commit();
		start();
		assertEquals("Home", text(R.id.id_home));
		assertEquals("Mode 1", text(R.id.Mode1));
		assertEquals("Language", text(R.id.Language));
		assertNotNull(activity.findViewById(R.id.MusicBar));
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.id_page_vp)).getAdapter().getCount());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.Spinner_device_type)).getSelectedItemPosition());
		assertEquals(2, FriendFragment.DeviceType);
		// Robolectric records the activity's startService call instead of running the service.
		Intent service = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
		assertEquals(IMService.class.getName(), service.getComponent().getClassName());
	}

	/** Taps a tab, lets the pager scroll for a second and draws the frame that shows it. */
	int tap(int tab) {
		activity.findViewById(tab).performClick();
		// Advances the main looper's clock by a second so the pager's smooth scroll can finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = activity.getWindow().getDecorView();
		// ViewPager advances its smooth scroll in computeScroll, which runs while drawing. So the
		// scroll and the pager's scroll callbacks only progress when the window is drawn.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		return ((LinearLayout.LayoutParams) activity.findViewById(R.id.id_tab_line_iv).getLayoutParams()).leftMargin;
	}

	@Test
	public void tabsShowTheirPagesAndMoveTheLine() {
		start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.id_page_vp);
		// Two tabs share the width, so on the settings tab the line's left margin is half the
		// screen: 160 on a 320-pixel-wide screen, for example.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, tap(R.id.id_set));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, tap(R.id.id_home));
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void deviceTypeIsSavedAndResetsTheConnection() {
		start();
		// Pretends to be connected so that the reset to 1 can be seen.
		MainActivity.state = 2;
		((Spinner) activity.findViewById(R.id.Spinner_device_type)).setSelection(3, true);
		// Lets the spinner's selection listener run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, FriendFragment.DeviceType);
		assertEquals(3, settings.getInt("deviceType", 0));
		assertEquals(1, MainActivity.state);
		assertEquals(R.drawable.wifi_off, shadowOf(MainActivity.mConnect.getBackground()).getCreatedFromResId());
	}

	@Test
	public void languageButtonSwitchesAndRestarts() throws InterruptedException {
		// The controller is kept so the old activity can be destroyed before the restarted one is
		// built.
		ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
		activity = old.get();
		assertEquals("首页", text(R.id.id_home));
		activity.findViewById(R.id.Language).performClick();
		assertEquals("en", settings.getString("language", null));
		assertTrue(activity.isFinishing());
		// The activity restarts itself by starting this intent. Robolectric only records it, so
		// the test builds the new activity from it.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		old.destroy();
		activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Home", text(R.id.id_home));

		// the old screen's timer ends with it: it no longer watches Wi-Fi
		old.get().InitFinish = true;
		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Gives the timer time to run before its posts are delivered; no dialog may appear.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The button toggles, so a second tap goes back to zh.
		activity.findViewById(R.id.Language).performClick();
		assertEquals("zh", settings.getString("language", null));
	}

	@Test
	public void settingsShowTheVersionName() {
		start();
		assertEquals("1.0", text(R.id.verNum));
	}
}
