/*
 * Runs MainActivity against a DeviceStandIn on port 25000 over real sockets, so the app's network
 * threads run for real while the test pumps the main looper. start saves the device type before
 * building the activity and its service, and connect adds the device and taps Connect. Checks read
 * the frame names that the device records in heard. Static fields such as MainActivity.state,
 * socket and SendEnable outlive a test, so tearDown closes the device and socket and cancels the
 * timer.
 */
package com.tormevex.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.tormevex.service.IMService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import stubs.DeviceStandIn;

/**
 * Connect, password, disconnect, recall, save, the bars, the Wi-Fi watch and sending, against the
 * device stand-in, through MainActivity as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	DeviceStandIn device;
	MainActivity activity;

	@After
	public void tearDown() throws Exception {
		Thread.sleep(300); // the delay and repeat bars' later frames
		if (device != null) device.close();
		if (MainActivity.socket != null) MainActivity.socket.close();
		activity.timer.cancel();
	}

	void start(int type) {
		// Written before the activity is built, so the activity starts with this type, as
		// MainActivityTest checks.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("deviceType", type).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(IMService.class, shadowOf((Application) activity.getApplicationContext()).getNextStartedService()).create();
		idle();
	}

	void connect(int type, String password) throws Exception {
		device = new DeviceStandIn(type, password);
		start(type);
		click(R.id.Connect);
		if (password == null) {
			waitUntil(() -> "联机成功".equals(dialog()));
			waitUntil(() -> device.heard.size() == 4); // the delay and repeat bars' later frames
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Allows at most 1000 rounds of 20 ms, about 20 seconds, before the final assertion fails.
		// Each round first runs what the network threads posted to the main thread.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null both when no dialog has been shown and when the latest one has no message, such as
		// the password dialog, which has a title and a text field.
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	SeekBar bar(int id) {
		return (SeekBar) activity.findViewById(id);
	}

	int background(int id) {
		// The drawable resource the background was created from, so states are compared by
		// resource id rather than by pixels.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	void heard(String frame) throws InterruptedException {
		waitUntil(() -> device.heard.contains(frame));
	}

	@Test
	public void connectLoadsTheBarsWithoutSendingThemBack() throws Exception {
		connect(1, null);
		assertEquals(2, MainActivity.state);
		assertEquals(R.drawable.wifi_on, background(R.id.Connect));
		// Each value is one that DeviceStandIn places for type 1: music 50 at base+7, delay 200,
		// max music 90, standby effect 10.
		assertEquals(50, bar(R.id.MusicBar).getProgress());
		assertEquals(200, bar(R.id.DelayBar).getProgress());
		assertEquals(90, bar(R.id.MaxMusicBar).getProgress());
		assertEquals(10, bar(R.id.StEffBar).getProgress());
		assertEquals("device info", device.heard.get(0));
		assertEquals("parameters", device.heard.get(1));
		assertFalse(device.heard.contains("music 50"));
	}

	@Test
	public void connectErrors() throws Exception {
		start(1);
		click(R.id.Connect);
		waitUntil(() -> "联机失败：Wi-Fi未打开或无法连接设备".equals(dialog()));
		assertEquals(R.drawable.wifi_off, background(R.id.Connect));

		device = new DeviceStandIn(1, null);
		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		ShadowAlertDialog.reset();
		click(R.id.Connect);
		waitUntil(() -> "联机失败：Wi-Fi未打开或无法连接设备".equals(dialog()));
		// With Wi-Fi off the app gives up before opening a socket: state stays 1 and the device
		// hears nothing.
		assertEquals(1, MainActivity.state);
		assertTrue(device.heard.isEmpty());
		device.close();
		device = null;

		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// A server on the device's port that reads the first request, waits a second and answers
		// eight zero bytes, which the app must reject as a wrong answer.
		try (ServerSocket wrong = new ServerSocket()) {
			wrong.setReuseAddress(true);
			wrong.bind(new InetSocketAddress(DeviceStandIn.PORT));
			new Thread(() -> {
				try (Socket s = wrong.accept(); OutputStream out = s.getOutputStream()) {
					s.getInputStream().read(new byte[8]);
					Thread.sleep(1000);
					out.write(new byte[8]);
					while (s.getInputStream().read() >= 0); // the app closes first
				} catch (Exception e) {
				}
			}).start();
			ShadowAlertDialog.reset();
			click(R.id.Connect);
			assertNull(dialog()); // the screen is not held while the device takes a second to answer
			waitUntil(() -> "联机失败：设备应答不正确".equals(dialog()));
		}
		assertEquals(0, MainActivity.state);
	}

	/**
	 * Types the key into the latest dialog's text field and presses the given button. The reset
	 * lets the next dialog() call see only dialogs shown afterwards.
	 */
	void enterKey(String key, int button) throws InterruptedException {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "请输入密码".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(key);
		d.getButton(button).performClick();
		ShadowAlertDialog.reset();
		idle();
	}

	@Test
	public void lockedDeviceAsksForItsKey() throws Exception {
		// Type 2, locked with 123456. DeviceStandIn stores the key two digits to a byte, first
		// digit in the low nibble: 0x21, 0x43, 0x65 at base+2 to base+4.
		connect(2, "123456");
		enterKey("121018", DialogInterface.BUTTON_POSITIVE); // no built-in code opens a device
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		enterKey("", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, MainActivity.state);
		assertEquals(0, bar(R.id.MusicBar).getProgress());

		click(R.id.Connect);
		enterKey("123456", DialogInterface.BUTTON_POSITIVE);
		assertEquals("联机成功", dialog());
		assertEquals(2, MainActivity.state);
		assertEquals(50, bar(R.id.MusicBar).getProgress());
	}

	@Test
	public void disconnect() throws Exception {
		connect(1, null);
		click(R.id.Connect);
		heard("disconnect");
		assertEquals("脱机成功", dialog());
		assertEquals(R.drawable.wifi_off, background(R.id.Connect));
		assertEquals(1, MainActivity.state);
	}

	@Test
	public void saveMode() throws Exception {
		connect(1, null);
		activity.findViewById(R.id.Mode3).performLongClick();
		assertEquals("确定保存到模式 3?", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("保存模式 3 成功", dialog());
		assertEquals(R.drawable.bg_alibuybutton_pressed, background(R.id.Mode3));
		assertEquals(R.drawable.bg_alibuybutton_default, background(R.id.Mode1));
		heard("save mode 3, second frame");
		// The second save frame must come right after the first, with no other frame between them.
		assertEquals(device.heard.indexOf("save mode 3") + 1, device.heard.indexOf("save mode 3, second frame"));
	}

	@Test
	public void recallModeReconnectsAndReloads() throws Exception {
		connect(1, null);
		// Saves mode 2 with music at 50, then lowers music to 49 so the recall has something to
		// undo.
		activity.findViewById(R.id.Mode2).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(R.id.MusicSub);
		heard("music 49");

		// Clears the earlier dialogs so the ones checked below come from the recall and the
		// reconnect it causes.
		ShadowAlertDialog.reset();
		click(R.id.Mode2);
		heard("recall mode 2");
		assertEquals("调用模式 2 成功", dialog());
		assertEquals(R.drawable.bg_alibuybutton_pressed, background(R.id.Mode2));
		waitUntil(() -> "联机成功".equals(dialog()));
		assertEquals(50, bar(R.id.MusicBar).getProgress());
	}

	@Test
	public void homeBarsSendTheirFramesCappedByTheMaxima() throws Exception {
		connect(1, null);
		// Each button steps by one from the loaded value, 50 to 51 and 60 to 59. A bar set above
		// its maximum is cut to it: 95 becomes 80, the max mic level.
		click(R.id.MusicAdd);
		heard("music 51");
		click(R.id.EchoVolumSub);
		heard("echo volume 59");
		bar(R.id.MicBar).setProgress(95);
		heard("mic 80");
		assertEquals(80, bar(R.id.MicBar).getProgress());

		click(R.id.DelayAdd);
		click(R.id.MusicAdd); // before the delay's second frame, which must stay a delay frame
		// Waits until music 52 sits right before the last delay second frame, so the order heard
		// is delay 201, music 52, delay second frame.
		waitUntil(() -> device.heard.indexOf("music 52") + 1 == device.heard.lastIndexOf("delay, second frame"));
		assertEquals(device.heard.indexOf("delay 201") + 1, device.heard.indexOf("music 52"));
		assertFalse(device.heard.contains("unknown"));
		// 201 is 0x00C9: the high byte 0 goes out in f[4] and 0xC9 in f[5], which DeviceStandIn
		// stores at data[delay].
		assertEquals(201, device.data[device.delay] & 0xff);
	}

	@Test
	public void settingsBarsSendTheirFramesStandbyCappedByMax() throws Exception {
		connect(1, null);
		// Likewise: max music goes from 90 to 89 and standby mic from 20 to 21, and standby effect
		// set to 75 is cut to max effect 70.
		click(R.id.MaxMusicSub);
		heard("max music 89");
		click(R.id.StMicAdd);
		heard("standby mic 21");
		bar(R.id.StEffBar).setProgress(75);
		heard("standby effect 70");
		assertEquals(70, bar(R.id.StEffBar).getProgress());
	}

	@Test
	public void wifiLostWhileConnected() throws Exception {
		connect(1, null);
		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		waitUntil(() -> "Wi-Fi已断开，已脱机".equals(dialog()));
		assertEquals(1, MainActivity.state);
		assertEquals(R.drawable.wifi_off, background(R.id.Connect));
	}

	@Test
	public void addPacketSendsTheFrameAsItStoodAtTheCall() throws Exception {
		connect(1, null);
		// SendData is the shared frame that addPacket snapshots. Bytes 2 and 3 make it a reverb
		// frame for DeviceStandIn, and byte 5 is its value.
		byte[] frame = ChatFragment.SendData;
		frame[2] = 7;
		frame[3] = (byte) 0xbe;
		frame[5] = 6;
		IMService.addPacket((byte) 0);
		// Changed right after the call, so hearing reverb 6 shows the frame was copied at the
		// call.
		frame[5] = 7;
		heard("reverb 6");
		MainActivity.SendEnable = false;
		IMService.addPacket((byte) 0);
		MainActivity.SendEnable = true;
		IMService.addPacket((byte) 0);
		heard("reverb 7");
		// Exactly one reverb 7 shows that the call made while sending was off queued nothing.
		assertEquals(1, device.heard.stream().filter("reverb 7"::equals).count());
	}

	@Test
	public void eachDeviceTypeReadsItsOwnOffsets() throws Exception {
		start(0);
		for (int type = 0; type < 4; type++) {
			FriendFragment.DeviceType = type;
			device = new DeviceStandIn(type, "314159");
			// Puts the block where the app keeps received data, so CheckKey runs without a
			// connection. The device is closed at once to free the port for the next one.
			System.arraycopy(device.data, 0, MainActivity.Rxbuffer, 0, device.data.length);
			device.close();
			activity.CheckKey();
			// 314159 is stored as 0x13, 0x14, 0x95, and CheckKey must read back the same six
			// digits from this type's offsets.
			assertEquals("314159", activity.AdminKey);

			device = new DeviceStandIn(type, null);
			System.arraycopy(device.data, 0, MainActivity.Rxbuffer, 0, device.data.length);
			device.close();
			activity.CheckKey();
			int[] ids = {R.id.MusicBar, R.id.MicBar, R.id.EffBar, R.id.DelayBar, R.id.RepeatBar, R.id.EchoVolumBar, R.id.RevBar,
					R.id.RevVolumBar, R.id.MaxMusicBar, R.id.MaxMicBar, R.id.MaxEffBar, R.id.StMusicBar, R.id.StMicBar, R.id.StEffBar};
			// The levels are the same for every type, so each type must read them from its own
			// offsets.
			int[] want = {50, 40, 35, 200, 45, 60, 4, 55, 90, 80, 70, 30, 20, 10};
			for (int i = 0; i < ids.length; i++)
				assertEquals("type " + type + " bar " + i, want[i], bar(ids[i]).getProgress());
		}
		device = null;
	}
}
