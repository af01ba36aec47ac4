package com.tormevex.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormevex.service.IMService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	DeviceStandIn device;
	MainActivity activity;

	@After
	public void tearDown() throws Exception {
		if (device != null) device.close();
		if (activity != null) activity.timer.cancel();
	}

	MainActivity start(int type) {
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("deviceType", type).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(IMService.class, shadowOf((Application) activity.getApplicationContext()).getNextStartedService()).create();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	int bar(int id) { return ((SeekBar) activity.findViewById(id)).getProgress(); }

	@Test
	public void connects() throws Exception {
		device = new DeviceStandIn(1, null);
		start(1).findViewById(R.id.Connect).performClick();
		long t = System.currentTimeMillis();
		waitUntil(() -> "联机成功".equals(dialog()));
		System.out.println("took " + (System.currentTimeMillis() - t) + " music " + bar(R.id.MusicBar) + " max " + bar(R.id.MaxMusicBar) + " delay " + bar(R.id.DelayBar) + " heard " + device.heard);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		System.out.println("heard " + device.heard);
	}
}
