/*
 * Runs as an Android service that creates the shared Communication and registers itself as its
 * receiver. Text that reaches the handler either starts the check-in, when it is exactly
 * "start\n", or is broadcast with action messageTag and extra "message". A timer checks
 * connectivity once a second and posts a notification under messageId while no network is
 * available. The static addPacket depends on onCreate having set communication.
 */
package com.tormevex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tormevex.im.R;
import com.tormevex.trans.Communication;

import java.util.Timer;
import java.util.TimerTask;

public class IMService extends Service{
	Timer timer=new Timer();
	static Communication communication;
	/** The action string used to broadcast received messages. */
	public static String messageTag="com.tormevex.im.CYEJIMActivity";
	/**
	 *The Notification ID, used when notifying the notification bar.
	 */
	public static int messageId=10000;
	/**For network status,true:Network available；false:Network not available. */
	boolean isconnected;
	public static Notification notification;
	private NotificationManager mNM;
	

	public void onCreate(){
		// newInstance returns the existing instance if one exists, so a recreated service reuses
		// the same worker threads and only re-registers itself as receiver.
		communication=Communication.newInstance();
		communication.setReceiver(this);	
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 	
		notification = new Notification(R.drawable.ic_launcher, "",   
                System.currentTimeMillis());
		notification.number=1;
		// First run after 1000 ms, then every 1000 ms on the Timer's own thread rather than the
		// main thread.
		timer.schedule(timerTask, 1000, 1000);
	}
	
	public static void addPacket(byte cs)
	{
		communication.addPacket(cs);
	}
	
	public Handler handler = new Handler(){
		public void handleMessage(Message msg){
			String str = msg.obj.toString();
			// Only the exact text "start\n" triggers check-in; every other chunk, including one
			// split across reads, is broadcast as is.
			if(str.equals("start\n")){
				start_check_in();
			}else {
				Intent intent=new Intent(IMService.messageTag);
				intent.putExtra("message", str);
				sendBroadcast(intent);
			}
		}
	};
	
	protected void start_check_in()
	{
		communication.start_check_in();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public boolean checkNetwork(){
		boolean isNetavailable;
		ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
    	
		// A null result means there is no default network, which counts as unavailable.
		if(con.getActiveNetworkInfo() == null){
			isNetavailable = false;
		}
		else{
			isNetavailable = con.getActiveNetworkInfo().isAvailable();
		}
		return isNetavailable;
	}
	
	/**
	 * Shows the notification under messageId.
	 */
	private void showNotification(String statusInfo,String messageContent){
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0); 

    	notification.when = System.currentTimeMillis(); 
    	// Scrolling text shown in the status bar
    	notification.tickerText = statusInfo;
    	// Description of Notification
    	notification.setLatestEventInfo(this, "test", messageContent, null); 
    	// Set contentIntent
    	notification.contentIntent = contentIntent; 
    	// Millisecond durations alternating off and on: wait 100, vibrate 250, wait 100, vibrate
    	// 500.
    	notification.vibrate = new long[]{100, 250, 100, 500};//Set vibration
    	messageNotificationAdd(messageId,notification);
    }
	
	public void messageNotificationAdd(int notificationNo, Notification notification){
			  try{
			  mNM.notify(notificationNo, notification);
			  }catch(Exception e)
			  {
				  e.printStackTrace();
			  }			
			   // The count rises after each attempt, even when notify threw, and the Notification
			   // object is shared, so the badge number keeps growing across posts.
			   notification.number+=1;
	     }

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		// Removes the offline notification posted under messageId.
		mNM.cancel(messageId);
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	public TimerTask timerTask=new TimerTask() {
		
		@Override
		public void run() {
			isconnected=checkNetwork();
			if(isconnected==false)
			{
				// While offline this repeats every second under the same id, updating a single
				// notification.
				showNotification("", "");
			}
		}
	};
	
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
