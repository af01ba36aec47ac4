package com.tormevex.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void starts() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("TAB " + ((TextView) a.findViewById(R.id.id_home)).getText() + " app " + a.getApplicationContext().getString(R.string.home) + " act " + a.getString(R.string.home)+ " lang " + ((TextView) a.findViewById(R.id.Language)).getText());
		a.findViewById(R.id.Language).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		System.out.println("NEXT " + next + " finishing " + a.isFinishing());
		MainActivity b = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("TAB2 " + ((TextView) b.findViewById(R.id.id_home)).getText() + " app " + b.getApplicationContext().getString(R.string.home) + " act " + b.getString(R.string.home)+ " lang " + ((TextView) b.findViewById(R.id.Language)).getText());
	}
}
