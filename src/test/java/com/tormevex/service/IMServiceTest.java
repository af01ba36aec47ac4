/*
 * Runs IMService alone. DeviceStandIn acts as the text server that NetTransportWorker connects to.
 * The service's broadcasts are read from the shadow application, and its notifications from the
 * shadow notification manager.
 */
package com.tormevex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tormevex.trans.Communication;
import com.tormevex.trans.NetTransportWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	DeviceStandIn server;
	IMService service;

	@After
	public void tearDown() throws Exception {
		if (server != null) server.close();
		if (service != null) service.timer.cancel();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Allows at most 500 rounds of 20 ms, about 10 seconds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	String broadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Returns the message extra of the latest broadcast, or null before any.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1).getStringExtra("message");
	}

	@Test
	public void serverTextIsBroadcastAndStartChecksIn() throws Exception {
		server = new DeviceStandIn(0, null);
		service = Robolectric.buildService(IMService.class).create().get();
		// Opens the connection to DeviceStandIn; state 2 together with a client on the server
		// means it is up.
		Communication.newInstance().reconnect();
		waitUntil(() -> NetTransportWorker.state == 2 && !server.clients.isEmpty());
		server.send("hello");
		// The line arrives with its newline kept.
		waitUntil(() -> "hello\n".equals(broadcast()));
		assertEquals(IMService.messageTag, shadowOf(app).getBroadcastIntents().get(0).getAction());

		server.send("start");
		// start is answered with a session ID line through MessageWorker.start_check_in. It is not
		// itself broadcast, so the broadcast count stays at the one from hello.
		waitUntil(() -> server.heard.stream().anyMatch(h -> h.matches("text: \\d+")));
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void notifiesOnlyWhileOffline() throws Exception {
		service = Robolectric.buildService(IMService.class).create().get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While a network is available, no notification appears within 1.5 seconds.
		Thread.sleep(1500);
		assertEquals(0, shadowOf(nm).size());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network a notification appears, and its number must grow past 2, which
		// takes several repeats.
		waitUntil(() -> shadowOf(nm).getNotification(IMService.messageId) != null && IMService.notification.number > 2);
	}

	@Test
	public void bootStartsService() {
		// Delivered to the app's receivers, one of which must start IMService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
