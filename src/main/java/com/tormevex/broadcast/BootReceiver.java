/*
 * Starts IMService for every broadcast delivered to this receiver, whatever the intent's action or
 * extras.
 */
package com.tormevex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormevex.service.IMService;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, IMService.class));
	}
}
