/*
 * Boots MainActivity under Robolectric with native graphics, then builds and starts the IMService
 * that the activity asked for. It lets the main looper run all posted work, draws the activity's
 * whole window into a bitmap and saves it as a PNG. The service has to be started by hand because
 * Robolectric only records the activity's startService call.
 */
package com.tormevex.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tormevex.service.IMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start under Robolectric, the app's host here: what Android's launcher and system do, and no
 * more. Run it with mvn test -Dtest=Start; it writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
		Robolectric.buildService(IMService.class, service).create().startCommand(0, 1);
		// Runs what the activity and service posted to the main thread, so the drawing shows their
		// results.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
